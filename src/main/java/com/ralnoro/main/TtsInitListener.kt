/*
 * Once the text-to-speech engine reports a successful setup, sets US English, normal pitch and a
 * slightly slower rate, and attaches the progress listener. On failure nothing is configured.
 */
package com.ralnoro.main

import android.speech.tts.TextToSpeech
import java.util.Locale

class TtsInitListener( val fragment: PlayFragment) :
    TextToSpeech.OnInitListener {
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            fragment.tts!!.setLanguage(Locale.US)
            fragment.tts!!.setPitch(1f)

            fragment.tts!!.setSpeechRate(0.9f)
            fragment.tts!!.setOnUtteranceProgressListener(
                TtsProgressListener(this)
            )
        }
    }

}
