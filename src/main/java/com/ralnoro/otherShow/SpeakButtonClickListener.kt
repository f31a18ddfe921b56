/*
 * Toggles reading the video intro aloud: a tap while speaking stops speech, otherwise playback is
 * paused, manualPausing is set and the intro is spoken.
 */
package com.ralnoro.otherShow

import android.speech.tts.TextToSpeech
import android.view.View
import java.util.HashMap

internal class SpeakButtonClickListener(private val runnable: LoadSpeakButtonRunnable) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        if (runnable.fragment.tts!!.isSpeaking) {
            runnable.fragment.tts!!.stop()
        } else {
            runnable.fragment.pauseAllIfAvailable()
            runnable.fragment.manualPausing = true
            val ttsParams = HashMap<String, String>()
            ttsParams[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = "videoIntro"
            // QUEUE_FLUSH drops any pending speech, and a null intro is spoken as an empty string.
            runnable.fragment.tts!!.speak(if (runnable.fragment.video!!.intro == null) "" else runnable.fragment.video!!.intro, TextToSpeech.QUEUE_FLUSH, ttsParams)
        }
    }

}
