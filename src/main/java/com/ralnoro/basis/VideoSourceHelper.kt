/*
 * Builds ExoPlayer media sources from URI strings through one shared instance made from the first
 * Context given to getInstance. The init block feeds a bandwidth meter into a default data source
 * factory, then wraps that factory for HLS and for a disk cache; both getters wrap their source so
 * playback repeats.
 */
package com.ralnoro.basis

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import java.io.File
import java.util.Random

class VideoSourceHelper  private constructor(context: Context){

    /**
     * Callers reach the instance as VideoSourceHelper.getInstance(context); once it exists, later
     * contexts are ignored.
     */
    companion object : SingletonHolder<VideoSourceHelper, Context>(::VideoSourceHelper)

    private val TAG = "JobShowMyViewModel"
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, computed as Int before widening; least recently used
     * content is evicted past that size.
     */
    val evictor = LeastRecentlyUsedCacheEvictor((50 * 1024 * 1024).toLong())
    /**
     * SimpleCache locks its folder, so a second instance on the same cacheDir/media in one process
     * fails; the singleton keeps it to one.
     */
    val simpleCache = SimpleCache(File(context.cacheDir, "media"), evictor)
    var context: Context? = context
    val dataSourceFactory: DefaultDataSourceFactory
    var trackSelector: TrackSelector
    val hlsDataSourceFactory: DefaultHlsDataSourceFactory
    val cacheDataSourceFactory: CacheDataSourceFactory

    init {
        val bandwidthMeter = DefaultBandwidthMeter()
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        // The data sources report to this bandwidth meter; since ExoPlayer 2.14 adaptive selection
        // takes its estimate from the player's own meter, so the factory gets none.
        trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)

        dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, "yourApplicationName"), bandwidthMeter)
        hlsDataSourceFactory = DefaultHlsDataSourceFactory(dataSourceFactory)
        cacheDataSourceFactory = CacheDataSourceFactory(simpleCache, dataSourceFactory)
    }


    fun getHlsSource(uriString: String): MediaSource {
        val uri = Uri.parse(uriString)

        // LoopingMediaSource with no count repeats the stream indefinitely.
        return LoopingMediaSource(HlsMediaSource.Factory(hlsDataSourceFactory).createMediaSource(uri))
    }


    fun getPreviewSource(uriString: String): MediaSource {
        val uri = Uri.parse(uriString)
        return LoopingMediaSource(ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri))
    }



        /**
         * Both ends are inclusive: for 3..5 the bound is (5 + 1) - 3 = 3, so nextInt gives 0..2
         * and the result is 3..5; an empty range gives a bound of zero or less and nextInt throws.
         */
        fun ClosedRange<Int>.random() =
                Random().nextInt((endInclusive + 1) - start) +  start

}
