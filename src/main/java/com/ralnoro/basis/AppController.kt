/*
 * Holds process-wide app state and shared media tools: per-menu video lists with their scroll
 * positions and loading flags, the FFmpeg wrapper, and the OSS storage client. onCreate sets the
 * static instance, session, model and starting menu, then loads the FFmpeg binary and builds the
 * OSS client on a background thread, so both may still be missing when the media methods run.
 * loadVideos fetches a page over the network and passes it to addToStore, which fills the list for
 * that menu and broadcasts a local Intent whose action is the menu name; readers then use getStore
 * and videosInStore with the same menu strings. For sharing, getLogoVideo renders a logo clip
 * sized to the user's video, and concatVideoWithLogo joins that clip in front of the video; the
 * handler objects passed to ffmpeg.execute receive each command's outcome.
 */
package com.ralnoro.basis

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider
import com.alibaba.sdk.android.oss.model.GetObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException
import com.google.gson.Gson
import com.ralnoro.aliyun.MyOSSAuthCredentialsProvider
import com.ralnoro.domain.User
import com.ralnoro.domain.Video
import com.ralnoro.main.MainActivity
import com.ralnoro.main.MyViewPager
import com.ralnoro.weshow.study.R
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.PrintWriter

class AppController :Application(){

    val TAG = "AppController"

    companion object {
        /**
         * Set only in onCreate, so getInstance throws UninitializedPropertyAccessException if
         * called before the Application is created.
         */
        private lateinit var instance: AppController

        fun getInstance() = instance
    }

    lateinit var model: MainViewModel
    lateinit var session: SessionManager
    lateinit var whatPhoto: String
    /**
     * Set to "Browse" in onCreate; it picks which position field getMyPosition and setMyPosition
     * read and write.
     */
    lateinit var currentMenu: String
    /**
     * The lists are keyed by the strings "Browse", "Message", "Audit", "Profile" and
     * "MessageList"; any other menu string is ignored by add, remove and clear, and gives null or
     * 0 on reads.
     */
    var browseStore =  mutableListOf<Video>()
    var messageStore = mutableListOf<Video>()
    var auditStore =  mutableListOf<Video>()
    var profileVideoStore = mutableListOf<Video>()
    var messageListVideoStore = mutableListOf<Video>()
    /**
     * Positions exist only for "Browse", "Message", "Audit" and "Other", so "Profile" and
     * "MessageList" keep no scroll position, and "Other" has no list of its own.
     */
    var browsePosition = 0
    var messagePosition = 0
    var auditPosition = 0
    var otherPosition = 0
    var gotoActivityClass: Class<*>? = null
    var currentUser: User? = null
    /**
     * Each flag is set when loadVideos starts a request for its menu and cleared on every outcome
     * of that request, so a second call for the same menu returns at once instead of requesting
     * again.
     */
    var loadingVideosBrowse = false
    var loadingVideosMessage = false
    var loadingVideosAudit = false
    /**
     * Set by downloadVideoWithLogo when a download starts; while it is true, further calls show a
     * toast and return.
     */
    var downloadingVideo = false
    var checkVersion = false
    var ffmpeg: FFmpeg? = null
    /**
     * Becomes true only in the loadBinary success callback; every FFmpeg method here refuses work
     * until it is true.
     */
    var ffmpegLoaded = false
    var credentialProvider: OSSAuthCredentialsProvider? = null
    var ossClient: OSSClient? = null
    /**
     * Read by the Browse branch of addToStore to refresh the pager; while it is null, the list
     * changes but no refresh runs.
     */
    var mainActivity: MainActivity? = null

    /**
     * Builds the client once and reuses it; calling it again is a no-op while ossClient is set.
     * Credentials come from a provider pointed at the STS server URL, with 15000 ms connection and
     * socket timeouts, at most 5 concurrent requests and 2 retries per failure.
     */
    fun initOssClient() {
        // 如果还没有建立，就先建立
        if (ossClient == null) {
            credentialProvider = MyOSSAuthCredentialsProvider(GV.sts_server_url)
            val conf = ClientConfiguration()
            conf.connectionTimeout = 15 * 1000// 连接超时，15秒
            conf.socketTimeout = 15 * 1000// Socket超时，15秒
            conf.maxConcurrentRequest = 5// 最大并发请求数，5个
            conf.maxErrorRetry = 2// 失败后最大重试次数，2次
            ossClient = OSSClient(applicationContext, GV.oss_endpoint, credentialProvider, conf)
        }
    }


    /**
     * Returns the saved position for the current menu; for example, with currentMenu "Audit" it
     * returns auditPosition, and any unknown menu gives 0.
     */
    fun getMyPosition(): Int {
        if (currentMenu == "Browse") {
            return browsePosition
        } else if (currentMenu == "Message") {
            return messagePosition
        } else if (currentMenu == "Audit") {
            return auditPosition
        } else if (currentMenu == "Other") {
            return otherPosition
        } else {
            return 0
        }
    }

    /**
     * Stores the position under the current menu; for a menu without a position field the value is
     * dropped.
     */
    fun setMyPosition(position: Int) {
        if (currentMenu == "Browse") {
            browsePosition = position
        } else if (currentMenu == "Message") {
            messagePosition = position
        } else if (currentMenu == "Audit") {
            auditPosition = position
        } else if (currentMenu == "Other") {
            otherPosition = position
        }
    }

    /**
     * Appends one video to the list for the menu and always broadcasts, even for a menu string
     * that matches no list.
     */
    fun addToStore(video: Video, menu: String) {
        Log.d(TAG, "kkkk addToStore $menu enter, add 1 videos")
        if (menu == "Browse") {
            browseStore.add(video)
        } else if (menu == "Message") {
            messageStore.add(video)
        } else if (menu == "Audit") {
            auditStore.add(video)
        } else if (menu == "Profile") {
            profileVideoStore.add(video)
        } else if (menu == "MessageList") {
            messageListVideoStore.add(video)
        }
        // The Intent action is the menu name itself, so receivers must register for that exact
        // string.
        val intent = Intent(menu)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        Log.w(TAG, "kkkk addToStore LocalBroadcastManager send " + menu)
    }

    /**
     * An empty array returns before any change or broadcast. "Browse" replaces the whole list,
     * while every other menu appends.
     */
    fun addToStore(videos: Array<Video>, menu: String) {
        Log.d(TAG, "kkkk addToStore $menu enter, add ${videos.size} videos")
        if (videos.size == 0) {
            Log.d(TAG, "kkkk addToStore $menu quit coz ${videos.size} videos")
            return
        }
        if (menu == "Browse") {
            // 立刻更新 ui
            // the pager counts the store whenever it lays out, and it is built on the UI thread: change the store
            // there, with the refresh once the pager is there
            Handler(Looper.getMainLooper()).post {
                // Replacing the list means a Browse list of 10 that receives 5 videos holds
                // exactly those 5 afterwards. post returns at once, so the broadcast below is sent
                // before this block runs on the main thread.
                browseStore.clear()
                browseStore.addAll(videos)
                val activity = mainActivity
                // The pager refresh runs only when the activity, its vertical pager view and its
                // slider adapter all exist; otherwise only the list changes.
                if (activity != null && activity.findViewById<MyViewPager>(R.id.vertical_viewpager) != null
                    && activity.sliderAdapter != null) {
                    AddToStoreRunnable(activity).run()
                }
            }
        } else if (menu == "Message") {
            messageStore.addAll(videos)
        } else if (menu == "Audit") {
            auditStore.addAll(videos)
        } else if (menu == "Profile") {
            profileVideoStore.addAll(videos)
        } else if (menu == "MessageList") {
            messageListVideoStore.addAll(videos)
        }
        val intent = Intent(menu)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        Log.w(TAG, "kkkk addToStore LocalBroadcastManager send " + menu)

    }

    /**
     * Removes the first element equal to the video by Video's equals, and sends no broadcast, so
     * views must be refreshed separately.
     */
    fun removeFromStore(video: Video, menu: String) {
        if (menu == "Browse") {
            browseStore.remove(video)
        } else if (menu == "Message") {
            messageStore.remove(video)
        } else if (menu == "Audit") {
            auditStore.remove(video)
        } else if (menu == "Profile") {
            profileVideoStore.remove(video)
        } else if (menu == "MessageList") {
            messageListVideoStore.remove(video)
        }
    }



    /**
     * Returns the video at position in the menu's list, or null when the list is too short or the
     * menu is unknown; for example, a list of 3 and position 3 gives null.
     */
    fun getStore(position: Int, menu: String): Video? {
        if (menu == "Browse") {
            Log.d(TAG, "kkkk getStore $menu ${position} videos size ${browseStore.size}")
            if (browseStore.size > position) {
                return browseStore[position]
            }
        } else if (menu == "Message") {
            Log.d(TAG, "kkkk getStore $menu ${position} videos size ${messageStore.size}")
            if (messageStore.size > position) {
                return messageStore[position]
            }
        } else if (menu == "Audit") {
            Log.d(TAG, "kkkk getStore $menu ${position} videos size ${auditStore.size}")
            if (auditStore.size > position) {
                return auditStore[position]
            }
        } else if (menu == "Profile") {
            Log.d(TAG, "kkkk getStore $menu ${position} videos size ${profileVideoStore.size}")
            if (profileVideoStore.size > position) {
                return profileVideoStore[position]
            }
        } else if (menu == "MessageList") {
            Log.d(TAG, "kkkk getStore $menu ${position} videos size ${messageListVideoStore.size}")
            if (messageListVideoStore.size > position) {
                return messageListVideoStore[position]
            }
        }
        Log.d(TAG, "kkkk getStore $menu ${position} not found video")
        return null
    }


    /**
     * Counts the videos in the menu's list; an unknown menu gives 0.
     */
    fun videosInStore(menu: String): Int {
        if (menu == "Browse") {
            return browseStore.size
        } else if (menu == "Message") {
            return messageStore.size
        } else if (menu == "Audit") {
            return auditStore.size
        } else if (menu == "Profile") {
            return profileVideoStore.size
        } else if (menu == "MessageList") {
            return messageListVideoStore.size
        } else {
            return 0
        }
    }

    /**
     * Empties the menu's list without a broadcast.
     */
    fun clearStore(menu: String) {
        if (menu == "Browse") {
            browseStore.clear()
        } else if (menu == "Message") {
            messageStore.clear()
        } else if (menu == "Audit") {
            auditStore.clear()
        } else if (menu == "Profile") {
            profileVideoStore.clear()
        } else if (menu == "MessageList") {
            messageListVideoStore.clear()
        }
    }

    /**
     * instance is assigned first so that anything reaching getInstance during the rest of startup
     * finds it.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        checkVersion = true
        session = SessionManager(this)
        model = MainViewModel()
        currentMenu = "Browse"

        // FFmpeg loading and OSS client setup run off the main thread, one after the other. Until
        // they finish, ffmpeg or ossClient may be null, and the methods below check for that.
        var r = object : Runnable {
            override fun run() {
                ffmpegInit()
                initOssClient()
            }
        }
        Thread(r).start()
    }

    /**
     * Only "Browse", "Message" and "Audit" have a loading flag, so repeated calls for "Profile" or
     * "MessageList" each start a request. Each callback path below clears the flag, whether the
     * request fails, the parsing throws, the status is missing, the status is fail or the status
     * is success.
     */
    fun loadVideos(menu: String) {
        if (menu == "Browse") {
            if (loadingVideosBrowse == true) {
                // already loading
                Log.d(TAG, "kkkk loadVideos $menu, quit coz already loading")
                return
            } else {
                loadingVideosBrowse = true
                Log.d(TAG, "kkkk loadVideos $menu, loading ...")
            }
        } else if (menu == "Message") {
            if (loadingVideosMessage == true) {
                // already loading
                Log.d(TAG, "kkkk loadVideos $menu, quit coz already loading")
                return
            } else {
                loadingVideosMessage = true
                Log.d(TAG, "kkkk loadVideos $menu, loading ...")
            }
        } else if (menu == "Audit") {
            if (loadingVideosAudit == true) {
                Log.d(TAG, "kkkk loadVideos $menu, quit coz already loading")
                return
            } else {
                loadingVideosAudit = true
                Log.d(TAG, "kkkk loadVideos $menu, loading ...")
            }
        }
        // OkHttp runs these callbacks on a background thread, so addToStore is called off the main
        // thread. This is why its Browse branch posts its list change to the main looper.
        NetCall.getInstance()
            .loadVideos(menu, object : okhttp3.Callback {

                override fun onFailure(call: okhttp3.Call?, e: IOException?) {
                    Log.e(TAG, e.toString())
                    if (menu == "Browse") {
                        loadingVideosBrowse = false
                    }
                    if (menu == "Message") {
                        loadingVideosMessage = false
                    }
                    if (menu == "Audit") {
                        loadingVideosAudit = false
                    }
                }

                override fun onResponse(call: okhttp3.Call?, response: okhttp3.Response?) {
                    var json: String? = null
                    // Date fields in the reply are parsed with the pattern year-month-day
                    // hour:minute.
                    val gson: Gson =
                        Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                    var replyData: ReplyData?
                    try {
                        // The response body can be read only once, so the string is kept in json
                        // for the error log below.
                        json = response?.body()?.string()
                        replyData = gson.fromJson<ReplyData>(json, ReplyData::class.java)
                    } catch (e: Exception) {
                        Log.e(TAG, "fromJson " + e.toString())
                        Log.e(TAG, json.toString())
                        if (menu == "Browse") {
                            loadingVideosBrowse = false
                        }
                        if (menu == "Message") {
                            loadingVideosMessage = false
                        }
                        if (menu == "Audit") {
                            loadingVideosAudit = false
                        }
                        return
                    }
                    if (replyData == null || replyData.status == null) {
                        // no data or an unknown status: nothing to add, the menu may load again
                        if (menu == "Browse") {
                            loadingVideosBrowse = false
                        }
                        if (menu == "Message") {
                            loadingVideosMessage = false
                        }
                        if (menu == "Audit") {
                            loadingVideosAudit = false
                        }
                    } else if (replyData.status == ReplyData.Status.fail) {
                        // A fail status is expected to carry a message; a null message throws
                        // here, before the flag is cleared.
                        Log.w(TAG, replyData.message!!)
                        Log.w("kkkk", "loadVideos fail")
                        if (menu == "Browse") {
                            loadingVideosBrowse = false
                        }
                        if (menu == "Message") {
                            loadingVideosMessage = false
                        }
                        if (menu == "Audit") {
                            loadingVideosAudit = false
                        }
                    } else if (replyData.status == ReplyData.Status.success) {
                        Log.w("kkkk", "loadVideos success")

                        val videos: Array<Video>? = replyData.videos
                        // 可以加上是否获取到数据，如果数组长度为0，那么给予提示no more videos
                        addToStore(videos!!, menu)
                        if (menu == "Browse") {
                            loadingVideosBrowse = false
                        }
                        if (menu == "Message") {
                            loadingVideosMessage = false
                        }
                        if (menu == "Audit") {
                            loadingVideosAudit = false
                        }
                    }
                }

            })
    }

    /**
     * loadBinary completes asynchronously; only onSuccess sets ffmpegLoaded. A failure just logs
     * and leaves the flag false, so the next logo or download call runs this method again.
     */
    fun ffmpegInit() {
        ffmpeg = FFmpeg.getInstance(this)
        try {
            ffmpeg!!.loadBinary(object : LoadBinaryResponseHandler() {

                override fun onStart() {}

                override fun onFailure() {
                    Log.d(TAG, "ffmpeg init failure")
                }

                override fun onSuccess() {
                    ffmpegLoaded = true
                }

                override fun onFinish() {}
            })
        } catch (e: FFmpegNotSupportedException) {
            // Handle if FFmpeg is not supported by device
            Log.d(TAG, "ffmpeg init exception" + e.toString())
        }
    }


    /**
     * Returns true as soon as the process is started, not after it finishes or succeeds; its
     * output and exit code are not read.
     */
    fun linuxCommand(command: String): Boolean {
        try {
            Runtime.getRuntime().exec(command)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }
    /**
     * Copies the asset into the app's external files directory on first use; later calls return
     * the existing copy without comparing contents. The buffer is sized from available() and
     * filled with a single read. Any exception returns null.
     */
    fun getAssetFile(filename: String): File? {
        val externalDir = getExternalFilesDir(null)
        val file = File(externalDir, filename)
        Log.d(TAG, file.absolutePath)
        if (!file.exists()) {
            try {
                // Read data from assets.
                val inputStream = assets.open(filename)
                val length = inputStream.available()
                Log.d(TAG, "size is $length")
                val buffer = ByteArray(length)
                inputStream.read(buffer)
                inputStream.close()
                // Create copy file in storage.
                val outStream = FileOutputStream(file)
                outStream.write(buffer)
                outStream.close()
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                return null
            }

        }
        return file
    }


    /**
     * Requires an existing video file and a loaded, idle FFmpeg. It reads the video's width and
     * height and names the logo clip after the user and that size; for example, user 7 with a
     * 720x1280 video gives logo_u7_w720_h1280_v2.mp4. An existing clip is reused unless overwrite
     * is true. Otherwise the asset logo clip is re-rendered with the invite code drawn on it, and
     * LogoExecuteHandler receives the result.
     */
    fun getLogoVideo(video: Video, videoFile: File, overwrite: Boolean, activity: Activity) {
        if (!videoFile.exists()) {
            Toast.makeText(this, "no video, do not know size", Toast.LENGTH_LONG).show()
            Log.d(TAG, "ffmpeg logo " + "getLogoVideo no video to get size ")
            return
        }
        // This chain returns only when a command is already running; the null and not-loaded cases
        // fall through to the next check, which restarts loading and asks the user to retry.
        if (ffmpeg == null) {

        } else if (ffmpegLoaded == false) {

        } else if (ffmpeg!!.isFFmpegCommandRunning) {
            Toast.makeText(this, "wait previous download to finish", Toast.LENGTH_LONG).show()
            Log.d(TAG, "ffmpeg logo " + "getLogoVideo ffmpeg running still ")
            return
        } else {
            // ffmpeg is not null and not working
        }
        if (ffmpeg == null || ffmpegLoaded == false) {
            ffmpegInit()
            Toast.makeText(this, "wait 10 seconds and try again", Toast.LENGTH_LONG).show()
            Log.d(TAG, "ffmpeg logo " + "getLogoVideo ffmpeg not loaded ")
            return
        }
        val videoLocalPath = videoFile.absolutePath
        // 读取视频尺寸
        val retriever = MediaMetadataRetriever()
        val width: Int
        val height: Int
        try {
            retriever.setDataSource(videoLocalPath)
            // extractMetadata can give null for a file without video size, and Integer.valueOf
            // then throws into the catch below.
            width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
            height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
        } catch (e: Exception) {
            // unreadable file or no size in it: the share fails and may be tried again
            Log.d(TAG, "ffmpeg logo " + "getLogoVideo no size " + e.toString())
            activity.runOnUiThread(LogoFailureRunnable(activity))
            return
        } finally {
            // The retriever is released on both the success path and the failure path.
            retriever.release()
        }
        val myLogoVideoFile = File(getExternalFilesDir(null), "logo_u" + video.user!!.id+"_w"+width+"_h"+height+"_v2.mp4")
        val myLogoVideoPath = myLogoVideoFile.absolutePath
        if (myLogoVideoFile.exists()) {
            if (overwrite == false) {
                concatVideoWithLogo(video.id!!, videoLocalPath, myLogoVideoPath, activity)
                return
            } else {
                myLogoVideoFile.delete()
            }
        }
        val file = getAssetFile("logo_v12.mp4")
        val inputLogoVideoPath = file?.absolutePath
        val font = getAssetFile("hanyixiaomai.ttf")
        var fontPath: String? = null
        if (font != null) {
            fontPath = font.absolutePath
        }
        val drawCmd = "drawtext=fontcolor=black:fontsize=70:fontfile="+fontPath+":text=邀请码："+video.user!!.invitecode+":x=300:y=1250"
        // 根据用户视频尺寸修改水印尺寸
        val scaleCmd = "scale=" + width + ":" + height + ":force_original_aspect_ratio=increase,crop=" + width + ":" + height
        var myCommand = "-i " + inputLogoVideoPath + " -vf " + drawCmd + "," + scaleCmd + " -y " + myLogoVideoPath
        Log.d(TAG, "ffmpeg logo " + myCommand)

        try {
            // Arguments are made by splitting on single spaces, so the paths, the font path and
            // the invite code must hold no space to stay one argument each.
            var cmd = myCommand.split(" ").toTypedArray()
            ffmpeg!!.execute(cmd, LogoExecuteHandler(this, activity, video, videoLocalPath, myLogoVideoPath))
        } catch (e: Exception) {
            // Handle if FFmpeg is not supported by device
            Log.d(TAG, "ffmpeg logo " + "exception " + e.toString())
            activity.runOnUiThread(LogoFailureRunnable(activity))

            // A command left running would make every later call stop at the
            // isFFmpegCommandRunning check, so it is killed here.
            if (ffmpeg!!.isFFmpegCommandRunning) {
                ffmpeg!!.killRunningProcesses()
            }

        }

    }

    /**
     * Without a client, the call only logs. Otherwise the upload runs asynchronously, with
     * progress reported to UploadProgressCallback and the result to UploadCompletedCallback.
     */
    fun uploadToAliyunOss(objectKey: String, filePath: String, activity: Activity) {

        if (ossClient == null) {
            Log.d(TAG, "uploadToAliyunOss quit coz no ossClient initialized")
        }else {
            val put = PutObjectRequest("my-hangzhou", objectKey, filePath)
            // 异步上传时可以设置进度回调
            put.progressCallback =  UploadProgressCallback()
            ossClient!!.asyncPutObject(put, UploadCompletedCallback(activity))
        }

    }




    /**
     * Uses the same FFmpeg readiness checks as getLogoVideo. The input is the HLS playlist for the
     * video on the CDN; for example, id 42 reads playlist42/play.m3u8 under the videos path. The
     * output always goes to the same video_temp.mp4, deleted first, so only one such job can run
     * at a time.
     */
    fun generateVideoWithLogo(video: Video, activity: Activity) {

        if (ffmpeg == null) {

        } else if (ffmpegLoaded == false) {

        } else if (ffmpeg!!.isFFmpegCommandRunning) {
            Toast.makeText(this, "wait cold download to finish", Toast.LENGTH_LONG).show()
            return
        } else {
            // ffmpeg is not null and not working
        }
        if (ffmpeg == null || ffmpegLoaded == false) {
            ffmpegInit()
            Toast.makeText(this, "wait 10 seconds and try again", Toast.LENGTH_LONG).show()
            return
        }
        Toast.makeText(this, "cold download, patient, watch videos", Toast.LENGTH_LONG).show()
        val videoUrl = "${GV.cdn_url}${GV.videos_path}/playlist${video.id}/play.m3u8"
        val myLogoVideoFile = File(getExternalFilesDir(null), "video_temp.mp4")
        if (myLogoVideoFile.exists()) {
            myLogoVideoFile.delete()
        }
        val myLogoVideoPath = myLogoVideoFile.absolutePath
        val inputFont = getAssetFile("hanyixiaomai.ttf")
        val fontPath = inputFont?.absolutePath
        // The invite code is appended after the fixed caption; a video without a user yields the
        // text "null".
        val drawCmd = "drawtext=fontcolor=white:fontsize=20:fontfile=" + fontPath + ":text=" + "\u5C0F\u67AB\u53F6APP\u9080\u8BF7\u7801\uFF1A" + video.user?.invitecode + ":x=10:y=10"
        val myCommand = "-i " + videoUrl + " -vf " + drawCmd + " -y " + myLogoVideoPath
        Log.d(TAG, "ffmpeg download " + myCommand)
        Log.d(TAG, "generateVideoWithLogo 55555")
        try {
            var cmd = myCommand.split(" ").toTypedArray()
            ffmpeg!!.execute(cmd, DownloadExecuteHandler(this, activity, video, myLogoVideoFile))
        } catch (e: Exception) {
            // Handle if FFmpeg is not supported by device
            Log.d(TAG, "ffmpeg download " + "exception " + e.toString())
            activity.runOnUiThread(DownloadFailureRunnable(activity))

            if (ffmpeg!!.isFFmpegCommandRunning) {
                ffmpeg!!.killRunningProcesses()
            }

        }

    }

    /**
     * Logo clip and video are written to a concat list in that order, so the result starts with
     * the logo. "-safe 0" allows the absolute paths in the list, and "-c copy" joins the streams
     * without re-encoding, so both inputs need matching stream parameters.
     */
    fun concatVideoWithLogo(videoId: Int, videoPath: String, myLogoVideoPath: String, activity: Activity) {
        val fileList = File(getExternalFilesDir(null), "filelist")
        if (fileList.exists()) {
            fileList.delete()
        }
        PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(fileList), "utf-8"))).use({ out ->
            out.println("file '" + myLogoVideoPath + "'")
            out.println("file '" + videoPath + "'")
        })
        // The result goes to a brand-named folder on shared external storage as
        // video_<id>_logo.mp4, replacing any earlier file with that name.
        val directory = File(Environment.getExternalStorageDirectory(), GV.brandName+"/")
        if (!directory.exists()) {
            directory.mkdirs()
        }
        val finalVideoFile = File(directory.absolutePath+"/video_"+videoId+"_logo.mp4")
        if (finalVideoFile.exists()) {
            finalVideoFile.delete()
        }
        val finalVideoPath = finalVideoFile.absolutePath
        val myCommand = "-f concat -safe 0 -i " + fileList.absolutePath + " -c copy -y " + finalVideoPath
        Log.d(TAG, "ffmpeg concat " + myCommand)
        try {
            var cmd = myCommand.split(" ").toTypedArray()
            // ffmpeg is not null-checked here; this is reached from getLogoVideo after its
            // readiness checks.
            ffmpeg!!.execute(cmd, ConcatExecuteHandler(this, activity, finalVideoFile, fileList, videoPath, videoId))
        } catch (e: Exception) {
            // Handle if FFmpeg is not supported by device
            Log.d(TAG, "ffmpeg concat " + "exception " + e.toString())
            activity.runOnUiThread(ConcatFailureRunnable(activity))

            if (ffmpeg!!.isFFmpegCommandRunning) {
                ffmpeg!!.killRunningProcesses()
            }

        }

    }

    /**
     * The object key follows the same video_<id>_logo.mp4 naming as concatVideoWithLogo, inside
     * the playlist folder for that id. downloadingVideo is set before the asynchronous request;
     * here it is cleared only when no OSS client exists.
     */
    fun downloadVideoWithLogo(video: Video, activity: Activity) {
        if (downloadingVideo == true) {
            Toast.makeText(activity, "Be patient, watch other videos...", Toast.LENGTH_LONG).show()
            return
        } else {
            downloadingVideo = true
            Toast.makeText(activity, "downlading...", Toast.LENGTH_LONG).show()
        }
        if (ossClient == null) {
            Toast.makeText(activity, "something wrong, kill you app and start again", Toast.LENGTH_LONG).show()
            downloadingVideo = false
        } else {
            val objectKey = GV.app_path + GV.videos_path + "/playlist" + video.id + "/video_" + video.id + "_logo.mp4"
            val get = GetObjectRequest("my-hangzhou", objectKey)
            ossClient!!.asyncGetObject(get, DownloadCompletedCallback(this, activity, video))
        }
    }


    /**
     * Builds MediaStore column values for a video file without inserting them. TITLE and
     * DISPLAY_NAME both use the file name, the three date columns all take the same timestamp, and
     * the MIME type is fixed at "video/3gp" whatever the file holds.
     */
    fun getVideoContentValues(
        context: Context,
        videoFile: File,
        takenTimestamp: Long
    ): ContentValues {
        val values = ContentValues()

        values.put(MediaStore.Video.Media.TITLE, videoFile.getName())
        values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName())
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/3gp")
        values.put(MediaStore.Video.Media.DATE_TAKEN, takenTimestamp)

        values.put(MediaStore.Video.Media.DATE_MODIFIED, takenTimestamp)
        values.put(MediaStore.Video.Media.DATE_ADDED, takenTimestamp)

        val absolutePath = videoFile.absolutePath
        values.put(MediaStore.Video.Media.DATA, absolutePath)
        values.put(MediaStore.Video.Media.SIZE, videoFile.length())

        return values
    }


}
