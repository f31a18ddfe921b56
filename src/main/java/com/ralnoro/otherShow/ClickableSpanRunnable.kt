package com.ralnoro.otherShow

import android.text.TextPaint
import android.view.View

internal class ClickableSpanRunnable(private val span: ClickableSpanText, private val ds:TextPaint, private val view: View?) :
    Runnable {


    /**
     * This runs on the UI thread. invalidate redraws the text so the span's state takes effect;
     * the span's clicked flag is left for that redraw to consume.
     */
    override fun run() {


        if (view != null)
            view.invalidate()

    }

}
