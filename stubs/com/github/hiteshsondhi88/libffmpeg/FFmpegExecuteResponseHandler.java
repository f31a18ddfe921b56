// Stand-in for FFmpeg Android Java (com.github.hiteshsondhi88.libffmpeg), not the real one:
// told of the start, each output line, the outcome (with the whole output) and the end of a command.
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegExecuteResponseHandler {
    void onSuccess(String message);

    void onProgress(String message);

    void onFailure(String message);

    void onStart();

    void onFinish();
}
