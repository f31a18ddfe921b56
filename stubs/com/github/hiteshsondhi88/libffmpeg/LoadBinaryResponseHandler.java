// Stand-in for FFmpeg Android Java (com.github.hiteshsondhi88.libffmpeg), not the real one:
// told whether loadBinary found an ffmpeg it can run.
package com.github.hiteshsondhi88.libffmpeg;

public abstract class LoadBinaryResponseHandler {
    public abstract void onStart();

    public abstract void onFailure();

    public abstract void onSuccess();

    public abstract void onFinish();
}
