package com.ralnoro.otherShow

import android.speech.tts.TextToSpeech
import android.view.View
import java.util.HashMap

internal class SpeakButtonClickListener(private val parent: LoadSpeakButtonRunnable) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        // A tap while speech is playing stops it; otherwise it pauses playback and reads the
        // intro.
        if (parent.fragment.tts!!.isSpeaking) {
            parent.fragment.tts!!.stop()
        } else {
            parent.fragment.pauseAllIfAvailable()
            // Marks the pause as manual.
            parent.fragment.manualPausing = true
            val ttsParams = HashMap<String, String>()
            ttsParams[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = "videoIntro"
            // QUEUE_FLUSH drops any queued speech, and a null intro is spoken as an empty string.
            parent.fragment.tts!!.speak(if (parent.fragment.video!!.intro == null) "" else parent.fragment.video!!.intro, TextToSpeech.QUEUE_FLUSH, ttsParams)
        }
    }

}
