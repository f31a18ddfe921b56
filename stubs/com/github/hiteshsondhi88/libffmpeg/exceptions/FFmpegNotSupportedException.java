// Stand-in for FFmpeg Android Java (com.github.hiteshsondhi88.libffmpeg), not the real one:
// the failure loadBinary declares for a machine that cannot run ffmpeg at all.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
