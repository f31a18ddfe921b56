// Stand-in for FFmpeg Android Java (com.github.hiteshsondhi88.libffmpeg), not the real one:
// an FFmpegExecuteResponseHandler whose subclasses override only the events they need; by default
// an event is ignored.
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler implements FFmpegExecuteResponseHandler {
    @Override
    public void onSuccess(String message) {
        // ignored by default
    }

    @Override
    public void onProgress(String message) {
        // ignored by default
    }

    @Override
    public void onFailure(String message) {
        // ignored by default
    }

    @Override
    public void onStart() {
        // ignored by default
    }

    @Override
    public void onFinish() {
        // ignored by default
    }
}
