// Stand-in for WheelPicker (com.aigestudio.wheelpicker), not the real one: a vertical wheel of text
// items. It shows visibleItemCount rows with the current item in the middle row (drawn in the
// selected text colour); a vertical drag turns the wheel and, on release, it rests on the item
// nearest the middle, which becomes the current item.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {
    private final List<String> data = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int visibleItemCount = 5;
    private int itemTextColor = 0xFF888888;
    private int selectedItemTextColor = 0xFF000000;
    private int currentItemPosition;
    /** How far the wheel is turned past the current item while dragged, in px (down is positive). */
    private float dragOffset;
    private float lastY;

    public WheelPicker(Context context) {
        this(context, null);
    }

    /**
     * The AttributeSet is handed only to View; none of the wheel's XML attributes are read here,
     * while the library's WheelPicker takes its data, colours and item count from them.
     */
    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(24 * getResources().getDisplayMetrics().density);
    }

    public void setData(List<?> items) {
        data.clear();
        for (Object o : items) data.add(String.valueOf(o));
        currentItemPosition = Math.max(0, Math.min(currentItemPosition, data.size() - 1));
        dragOffset = 0;
        requestLayout();
        invalidate();
    }

    public void setSelectedItemPosition(int position) {
        currentItemPosition = Math.max(0, Math.min(position, data.size() - 1));
        dragOffset = 0;
        invalidate();
    }

    public int getCurrentItemPosition() {
        return currentItemPosition;
    }

    public void setVisibleItemCount(int count) {
        visibleItemCount = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    public void setSelectedItemTextColor(int color) {
        selectedItemTextColor = color;
        invalidate();
    }

    public void setItemTextColor(int color) {
        itemTextColor = color;
        invalidate();
    }

    /** Text size in px. */
    public void setItemTextSize(int size) {
        paint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    private float itemHeight() {
        return paint.getFontSpacing() * 1.5f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        for (String s : data) textWidth = Math.max(textWidth, paint.measureText(s));
        int w = (int) Math.ceil(textWidth) + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(itemHeight() * visibleItemCount) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float baseline = -(paint.ascent() + paint.descent()) / 2f;
        int half = visibleItemCount / 2 + 1;
        for (int i = currentItemPosition - half; i <= currentItemPosition + half; i++) {
            if (i < 0 || i >= data.size()) continue;
            float y = centerY + (i - currentItemPosition) * itemHeight + dragOffset;
            boolean middle = Math.abs(y - centerY) < itemHeight / 2f;
            paint.setColor(middle ? selectedItemTextColor : itemTextColor);
            canvas.drawText(data.get(i), centerX, y + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                // Keep the wheel between its first and last item.
                float itemHeight = itemHeight();
                dragOffset = Math.min(dragOffset, currentItemPosition * itemHeight);
                dragOffset = Math.max(dragOffset, -(data.size() - 1 - currentItemPosition) * itemHeight);
                invalidate();
                return true;
            // On release the wheel jumps straight to the nearest item, with no fling and no
            // item-selected listener; the library's wheel keeps scrolling with the release speed
            // and reports the item once it settles.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int moved = Math.round(dragOffset / itemHeight());
                setSelectedItemPosition(currentItemPosition - moved);
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
