/*
 * Toggles speech of the video intro: while TTS is speaking a click stops it; otherwise playback is
 * paused, a manual pause is flagged, and the intro (empty if null) replaces queued speech under id
 * "videoIntro".
 */
package com.ralnoro.main

import android.speech.tts.TextToSpeech
import android.view.View

internal class PlayFragmentSpeakButtonClickListener(
        internal val task: PlayFragmentLoadSpeakButtonTask): View.OnClickListener  {
    override fun onClick(v: View?) {


        if (this.task.fragment.tts!!.isSpeaking) {
            this.task.fragment.tts!!.stop()
        }
        else {
            this.task.fragment.pauseAllIfAvailable()
            this.task.fragment.manualPausing = true
            val map = HashMap<String, String>()
            map["utteranceId"] = "videoIntro"
            @Suppress("DEPRECATION")
            this.task.fragment.tts!!.speak(this.task.fragment.video!!.intro ?: ""
                    , TextToSpeech.QUEUE_FLUSH, map)
        }
    }
}
