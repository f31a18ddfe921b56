// Stand-in for FFmpeg Android Java (com.github.hiteshsondhi88.libffmpeg), not the real one:
// thrown by execute while an earlier command still runs.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
