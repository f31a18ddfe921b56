/*
 * Speaks a tapped range of a spannable text through the fragment's text-to-speech engine, then
 * underlines that range on the next redraw. onClick pauses playback and sets manualPausing so the
 * pager won't resume it. It then speaks the range, sets clicked and posts a runnable that
 * invalidates the view; updateDrawState consumes the flag.
 */
package com.ralnoro.otherShow

import android.speech.tts.TextToSpeech
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.ralnoro.weshow.study.R
import java.util.HashMap
import kotlin.jvm.internal.Ref

class ClickableSpanText(val fragment: OtherFragment, private val text: Ref.ObjectRef<*>, private val begin:Int, private val end:Int) : ClickableSpan() {

    var clicked = false

    override fun onClick(view: View?) {

        // The ref must hold a SpannableString at click time or this cast throws; begin and end
        // index into it.
        val s = (text.element as SpannableString).subSequence(begin, end).toString()

        fragment.pauseAllIfAvailable()

        fragment.manualPausing = true

        @Suppress("DEPRECATION")
        val params = HashMap<String,String>()
        params[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = s
        // QUEUE_FLUSH drops queued speech, so a new tap replaces the previous one.
        fragment.tts!!.speak(s, TextToSpeech.QUEUE_FLUSH, params)

        val ds = TextPaint()
        clicked = true

        fragment.activity?.runOnUiThread(ClickableSpanRunnable(this, ds, view))
    }

    override fun updateDrawState(ds: TextPaint?) {
        super.updateDrawState(ds)
        if (clicked)
        {
            ds!!.isUnderlineText = true
            clicked = false // reset when click
        }
        else
            ds!!.isUnderlineText = false

        ds.color =  fragment.resources.getColor(R.color.font_white)
    }


}
