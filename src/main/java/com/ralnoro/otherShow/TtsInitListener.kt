/*
 * Configures the fragment's text-to-speech engine once it reports successful initialization: US
 * English, normal pitch and a slightly slow speech rate of 0.9. It then registers a progress
 * listener that keeps the speak button's label in step with playback. The label reads "pause" when
 * an utterance starts and "read" after it finishes, fails or is stopped. Starting speech also
 * calls pauseAllIfAvailable on the fragment. If initialization fails, nothing is configured.
 */
package com.ralnoro.otherShow

import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale

class TtsInitListener(val fragment: OtherFragment): TextToSpeech.OnInitListener{
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS){
            //首先得设置语种
            fragment.tts!!.language = Locale.US
            fragment.tts!!.setPitch(1f)// 设置音调，值越大声音越尖（女生），值越小则变成男声,1.0是常规
            fragment.tts!!.setSpeechRate(0.9f)
            Log.i(fragment.TAG,"tts initializePlayFragmentsDone")
            fragment.tts!!.setOnUtteranceProgressListener(object : UtteranceProgressListener() {

                override fun onStart(utteranceId: String?) {

                    // Label changes are posted to the UI thread because these callbacks are not
                    // guaranteed to run on it. pauseAllIfAvailable, by contrast, runs on the
                    // callback's own thread.
                    fragment.activity?.runOnUiThread{
                        fragment.speakButtonView?.setText("pause")
                    }
                    fragment.pauseAllIfAvailable()
                }

                override fun onDone(utteranceId: String?) {
                    fragment.activity?.runOnUiThread{
                        fragment.speakButtonView?.setText("read")
                    }
                }

                override fun onError(utteranceId: String?) {

                    fragment.activity?.runOnUiThread{
                        fragment.speakButtonView?.setText("read")
                    }
                }

                override fun onStop(utteranceId: String?, interrupted: Boolean) {
                    super.onStop(utteranceId, interrupted)

                    fragment.activity?.runOnUiThread{
                        fragment.speakButtonView?.setText("read")
                    }
                }
            })
        }
    }
}
