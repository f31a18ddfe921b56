package com.ralnoro.main

import android.text.TextPaint
import android.view.View

/**
 * Applies the span's draw state to the given paint, then redraws the clicked view if there is one.
 */
internal class PlayFragmentClickableSpanClickTask(
        private val span: PlayFragmentClickableSpan,
        private val paint: TextPaint,
        private val view: View?): Runnable {
    override fun run() {
        this.span.updateDrawState(this.paint)
        // That paint is not drawn, so the click is marked again for the view's own redraw.
        this.span.clicked = true
        if (view != null) {
            this.view.invalidate()
        }
    }
}
