/*
 * Binds one Music record to a row of the music selector list and wires its two buttons back to the
 * owning MusicSelector. The play button toggles preview playback through the selector's shared
 * btnPlaying and audioPlayer, so at most one row's button is tracked as playing at a time. The use
 * button returns the chosen id, together with the selector's photos list, as the activity result.
 */
package com.ralnoro.music

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ralnoro.domain.Music
import com.ralnoro.weshow.study.R
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class MusicItem(val father: MusicSelector, val music: Music): Item<ViewHolder>() {
    private val TAG = "MusicItem"
    override fun bind(viewHolder: ViewHolder, position: Int) {
        val v = viewHolder.itemView
        v.findViewById<TextView>(R.id.name).text = this.music.name
        // Elvis binds looser than plus, so the author is shown when it is non-null, and only
        // otherwise a space followed by the singer; the genre line below works the same way with
        // the album.
        v.findViewById<TextView>(R.id.singer).text = this.music.author ?: " " + music.singer
        v.findViewById<TextView>(R.id.genre).text = this.music.genre ?: " " + music.album

        // There are three cases: with nothing tracked, this row starts playing; tapping the
        // tracked row stops it; tapping another row stops the old one, resets its icon and starts
        // this one.
        v.findViewById<ImageView>(R.id.playIt).setOnClickListener { view ->
            if (father.btnPlaying == null){
                (view as ImageView).setImageDrawable(father.resources.getDrawable(R.drawable.music_play))
                father.btnPlaying = view
                father.playMusic(music.id!!)
            }else if (father.btnPlaying == view){
                (view as ImageView).setImageDrawable(father.resources.getDrawable(R.drawable.music_pause))
                // Any exception from stop, including a null player after onPause released it, is
                // only logged, so the icon and btnPlaying are still reset.
                try {
                    father.audioPlayer!!.stop()
                }catch (e:Exception){
                    Log.d(TAG, e.toString())
                }
                father.btnPlaying = null
            }else if (father.btnPlaying != view){
                (father.btnPlaying as ImageView).setImageDrawable(father.resources.getDrawable(R.drawable.music_pause))
                try {
                    father.audioPlayer!!.stop()
                }catch (e:Exception){
                    Log.d(TAG, e.toString())
                }
                father.btnPlaying = null
                (view as ImageView).setImageDrawable(father.resources.getDrawable(R.drawable.music_play))
                father.playMusic(music.id!!)
                father.btnPlaying = view
            }
        }

        v.findViewById<Button>(R.id.useIt).setOnClickListener {
            father.intent.putExtra("musicId", music.id)
            father.intent.putStringArrayListExtra("photos", father.photos)
            father.setResult(Activity.RESULT_OK, father.intent)
            father.finish()
        }


    }

    override fun getLayout() = R.layout.music_selector_line
}
