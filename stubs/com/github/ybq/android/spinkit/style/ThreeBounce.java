// Stand-in for Android-SpinKit (com.github.ybq.android.spinkit.style.ThreeBounce), not the real
// one: an indeterminate progress drawable of three dots in a row that grow and shrink one after
// the other. A ProgressBar starts and stops it, as it does any Animatable drawable.
package com.github.ybq.android.spinkit.style;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

public class ThreeBounce extends Drawable implements Animatable {
    private static final long CYCLE_MS = 1400;
    /** Each dot starts its cycle this far (in parts of a cycle) after the one before it. */
    private static final float DELAY = 0.16f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private float phase;

    public ThreeBounce() {
        paint.setColor(0xFFFFFFFF);
        animator.setDuration(CYCLE_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidateSelf();
        });
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float cell = Math.min(b.width() / 3f, b.height());
        float radius = cell / 2f * 0.9f;
        float top = b.centerY();
        float left = b.centerX() - cell;
        for (int i = 0; i < 3; i++) {
            float s = bounce(phase - i * DELAY);
            canvas.drawCircle(left + i * cell, top, radius * s, paint);
        }
    }

    /** Scale of a dot at cycle fraction t: grows from 0 to 1 in the first 40%, back to 0 by 80%. */
    private static float bounce(float t) {
        t = t - (float) Math.floor(t);
        if (t < 0.4f) return t / 0.4f;
        if (t < 0.8f) return (0.8f - t) / 0.4f;
        return 0f;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        if (!animator.isStarted()) animator.start();
    }

    @Override
    public void stop() {
        animator.cancel();
        phase = 0f;
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }
}
