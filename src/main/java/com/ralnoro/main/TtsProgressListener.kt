/*
 * Keeps the fragment's speak button label in step with speech, showing pause while an utterance
 * plays and read once it is done, stopped or failed. The engine may call these methods off the
 * main thread, so each label change is posted through the activity's runOnUiThread.
 */
package com.ralnoro.main

import android.speech.tts.UtteranceProgressListener

class TtsProgressListener(val owner: TtsInitListener) :
    UtteranceProgressListener() {
    override fun onDone(utteranceId: String?) {
        owner.fragment.activity?.runOnUiThread {
            owner.fragment.speakButtonView?.text = "read"
        }
    }

    override fun onStart(utteranceId: String?) {
        owner.fragment.activity?.runOnUiThread {
            owner.fragment.speakButtonView?.text = "pause"
        }

        // stop other playing video
        owner.fragment.pauseAllIfAvailable()
    }

    override fun onStop(utteranceId: String?, interrupted: Boolean) {
        super.onStop(utteranceId, interrupted)
        owner.fragment.activity?.runOnUiThread {
            owner.fragment.speakButtonView?.text = "read"
        }
    }

    override fun onError(utteranceId: String?) {
        owner.fragment.activity?.runOnUiThread {
            owner.fragment.speakButtonView?.text = "read"
        }
    }
}
