/*
 * Makes a range of the fragment's spannable text clickable: a click pauses playback, flags a
 * manual pause, and speaks that range with the fragment's TextToSpeech, replacing queued speech.
 * It then sets clicked and posts a task to the UI thread that redraws the widget, and
 * updateDrawState clears the flag once it has underlined, so the underline shows for a single
 * draw.
 */
package com.ralnoro.main

import android.speech.tts.TextToSpeech
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.ralnoro.weshow.study.R
import kotlin.jvm.internal.Ref

class PlayFragmentClickableSpan(
        internal val fragment: PlayFragment,
        val text: Ref.ObjectRef<Any?>,
        val begin: Int,
        val end: Int): ClickableSpan()  {

    var clicked: Boolean = false

    override fun onClick(widget: View?) {
        // text.element must hold a SpannableString, and begin..end must lie within it.
        val s = (this.text.element as SpannableString).subSequence(this.begin, this.end).toString()
        this.fragment.pauseAllIfAvailable()
        this.fragment.manualPausing = true
        val map = HashMap<String, String>()
        // The spoken text itself serves as the utterance id.
        map["utteranceId"] = s
        @Suppress("DEPRECATION")
        this.fragment.tts!!.speak(s, TextToSpeech.QUEUE_FLUSH, map)
        val paint = TextPaint()
        this.clicked = true
        fragment.activity?.runOnUiThread(PlayFragmentClickableSpanClickTask(this, paint, widget))
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        if (clicked) {
            ds.isUnderlineText = true
            clicked = false
        } else {
            ds.isUnderlineText = false
        }
        ds.color = fragment.resources.getColor(R.color.font_white)
    }
}
