/*
 * Shows a form for a video's intro, two categories, channel, checkboxes and product code, and
 * sends it through NetCall when the save button is pressed. It also turns picked photos or a
 * recorded video into files inside a folder named "video" plus the video id, under the app's
 * external files dir. Each file in that folder is then pushed to the OSS bucket. The processing
 * steps use video!!.id, so they only work once the video exists with an id. The last successful
 * upload calls readyVideo and switches the save button into its quit mode. The fields uploading,
 * timer, action, totalUploads and uploadFailed are shared between these steps and their callbacks,
 * and every end state resets them the same way.
 */
package com.ralnoro.videoSettings

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.aigestudio.wheelpicker.WheelPicker
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.ralnoro.basis.AppController
import com.ralnoro.basis.ButtonAction
import com.ralnoro.basis.GV
import com.ralnoro.basis.ImageHelp
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.SessionManager
import com.ralnoro.basis.showMessage
import com.ralnoro.domain.SysValue
import com.ralnoro.domain.User
import com.ralnoro.domain.Video
import com.ralnoro.main.MainActivity
import com.ralnoro.message.QuizPrize
import com.ralnoro.shop.NewOrEditProduct
import com.ralnoro.weshow.study.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Timer

import okhttp3.Callback

/**
 * After onCreate, UI changes made from SDK or ffmpeg callbacks go through runOnUiThread, and the
 * upload counters are changed under a lock on the activity, because OSS callbacks run off the main
 * thread.
 */
class VideoSettings : Activity() {
    val TAG = "VideoSettings"

    /**
     * Null when the intent has no "video" extra; then the quiz and sale buttons refuse to open,
     * and "0" is sent as the id.
     */
    var video: Video? = null

    /**
     * Read by wheel picker position on save; for appCode 1001 a position past the end blocks the
     * save, e.g. size 0 and position 0 gives 0 < 1 and the click returns.
     */
    var allChannels = arrayOf<SysValue>()
    /**
     * Set to false at every end state, whether failure or finish.
     */
    var uploading: Boolean = false
    /**
     * Cancelled, if set, at each end state before the button changes.
     */
    var timer: Timer? = null
    /**
     * Decides what the save button does: successQuit returns RESULT_OK, failQuit returns
     * RESULT_CANCELED, and any other value performs the save request.
     */
    var action: ButtonAction = ButtonAction.blank
    /**
     * Request code for the product screen, matched in onActivityResult.
     */
    val SALE_SETTINGS = 1
    val ac: AppController = AppController.getInstance()
    val session: SessionManager = ac.session
    val model: MainViewModel = ac.model
    var uploadVideoFilePath: String? = null
    /**
     * When not null, the video is saved as picture media and the list size is sent as the resource
     * count.
     */
    var photos: ArrayList<String>? = null
    var secondsUpload = 60
    /**
     * Collects every OSS task that uploadToAliyunOss starts.
     */
    var tasks: MutableList<OSSAsyncTask<PutObjectResult>> = ArrayList()
    lateinit var wheelPicker: WheelPicker
    /**
     * Starts at the number of files in the folder being uploaded and is counted down by each OSS
     * callback.
     */
    var totalUploads: Int = 0
    /**
     * Once set by any failed upload it stays true, so the finish state can no longer be reached.
     */
    var uploadFailed: Boolean = false
    var ffmpeg: FFmpeg? = null
    /**
     * Becomes true only in the loadBinary success handler; processVideo checks it and refuses to
     * run while it is false.
     */
    var ffmpegLoaded: Boolean = false
    var newOrUpdateVideoCallback: Callback? = null
    var u: User? = null
    var uploadCallback: Callback? = null
    /**
     * Defaults to 0 when the extra is missing, and is sent as a string on save.
     */
    var musicId: Int = 0

    /**
     * Passed to readyVideo once all files of the folder have uploaded.
     */
    var readyVideoCallback: ReadyVideoCallback = ReadyVideoCallback(this)


    /**
     * Reads the intent extras first, because the click handlers and the save request use them. It
     * then sets up views according to the user's rights and starts loading ffmpeg. The save and
     * upload callbacks are created before getVideoSettings and the save click, which passes
     * newOrUpdateVideoCallback.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.video_settings)
        wheelPicker = findViewById(R.id.wheelPicker)

        video = intent.getParcelableExtra<Video>("video")
        uploading = intent.getBooleanExtra("uploading", false)
        uploadVideoFilePath = intent.getStringExtra("uploadVideoFilePath")
        photos = intent.getStringArrayListExtra("photos")
        musicId = intent.getIntExtra("musicId", 0);


        if (GV.appCode == "1001") {

            var upload_notice = ""
            // This local shadows the field u, which is only assigned further down.
            var u: User? = ac.currentUser

            // Compared to true, so a null user or a null flag counts as missing.
            if (u?.headPhoto != true) {
                if (upload_notice == "") {
                    upload_notice += "Notice:"
                }
                upload_notice += " Please set a headphoto."
            }

            // The email is read from the wechat field and must contain both "." and "@"; a null
            // user fails both tests.
            if (u?.wechat?.contains(".") != true || (u?.wechat?.contains("@") != true)) {
                if (upload_notice == "") {
                    upload_notice += "Notice:"
                }
                upload_notice += " Please set a correct email."
            }

            if (upload_notice != "") {
                upload_notice += " Otherwise you may not earn bonus"
            }

            var upload_notice_view = findViewById<TextView>(R.id.upload_notice);
            upload_notice_view.text = (upload_notice)
        }

        // The channel row is hidden, and the save click then sends the fixed channel "study"
        // instead of reading the picker.
        if (GV.appCode == "2001") {
            var channel_line = findViewById<LinearLayout>(R.id.channel_line);
            channel_line.visibility = View.GONE;

        }


        // Back leaves with RESULT_CANCELED and returns the incoming intent unchanged.
        findViewById<ImageView>(R.id.iv_left).setOnClickListener {
            setResult(Activity.RESULT_CANCELED, intent)
            finish()
        }


        findViewById<TextView>(R.id.txtPrizedQuiz).setOnClickListener {
            if (video == null) {
                showMessage("please save video first")
                return@setOnClickListener
            }

            var intent = Intent(this, QuizPrize::class.java)
            // The id is sent as a string; a video without an id throws here.
            intent.putExtra("videoId", video!!.id!!.toString())
            startActivity(intent)
        }

        findViewById<TextView>(R.id.txtSaleSettings).setOnClickListener {
            if (video == null) {
                showMessage("please save video first")
                return@setOnClickListener
            }

            var intent = Intent(this, NewOrEditProduct::class.java)
            // The product screen's answer returns through onActivityResult under SALE_SETTINGS.
            intent.putExtra("video", video as Parcelable)

            startActivityForResult(intent, SALE_SETTINGS)
        }


        // Only toggles visibility; the checked state itself is read again on save and sent as
        // openVideoSettings.
        findViewById<CheckBox>(R.id.checkBoxOpen).setOnClickListener() {
            var checkBox = findViewById<CheckBox>(R.id.checkBoxOpen)

            if (checkBox.isChecked) {
                findViewById<LinearLayout>(R.id.block_settings).visibility = View.VISIBLE
                Log.i(TAG, "check settings visible")
            } else {
                findViewById<LinearLayout>(R.id.block_settings).visibility = View.GONE
                Log.i(TAG, "check settings gone")
            }
        }

        // Each row is shown only when rights contains the key; a null user or null rights hides
        // all three rows.
        u = ac.currentUser
        if (u?.rights?.contains("prize") == true) {
            findViewById<TextView>(R.id.txtPrizedQuiz).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.txtPrizedQuiz).visibility = View.GONE
        }

        if (u?.rights?.contains("inSell") == true) {
            findViewById<TextView>(R.id.txtSaleSettings).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.txtSaleSettings).visibility = View.GONE
        }

        // The same right decides on save whether the product code field is read.
        if (u?.rights?.contains("outSell") == true) {
            findViewById<LinearLayout>(R.id.out_sell_line).visibility = View.VISIBLE

            findViewById<View>(R.id.out_sell_line_break).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.out_sell_line).visibility = View.GONE

            findViewById<View>(R.id.out_sell_line_break).visibility = View.GONE
        }

        // Loading reports through a handler, and processVideo checks ffmpegLoaded before running
        // any command.
        ffmpegInit()
        newOrUpdateVideoCallback = SaveVideoSettingsCallback(this)
        uploadCallback = UploadCallback(this)


        getVideoSettings()
        setSaveButtonOnClick()
    }

    /**
     * If the device throws FFmpegNotSupportedException, it is only logged and ffmpegLoaded stays
     * false, so a later processVideo ends in failQuit with " 1".
     */
    fun ffmpegInit() {
        ffmpeg = FFmpeg.getInstance(this@VideoSettings)

        try {

            ffmpeg!!.loadBinary(object : LoadBinaryResponseHandler() {
                override fun onStart() {
                }

                override fun onFailure() {
                    Log.d(TAG, "ffmpeg init failure");
                }

                override fun onSuccess() {
                    ffmpegLoaded = true;
                }

                override fun onFinish() {
                }
            })
        } catch (e: FFmpegNotSupportedException) {
            Log.d(TAG, "ffmpeg init exception" + e.toString());

            // Handle if FFmpeg is not supported by device
        }
    }

    /**
     * Reads each photo URI as a bitmap and passes it through ImageHelp.reviseImage with 1024 by
     * 1024. It writes each result as a quality-100 JPEG into the video folder, then uploads the
     * whole folder. It needs video, its id and photos to be non-null, and I/O errors pass to the
     * caller. Any file already in the folder is uploaded as well, since the upload lists the
     * folder.
     */
    @Throws(IOException::class)
    fun processPhotos() {
        var externalFilesDir = getExternalFilesDir(null)
        var videoFolder = File(externalFilesDir, "video" + video!!.id)
        if (!videoFolder.exists()) {
            videoFolder.mkdirs();
        }

        // Numbering starts at 1 and follows the list order, e.g. three photos give IMG1.jpg,
        // IMG2.jpg and IMG3.jpg.
        var i = 1
        for (a in photos!!) {
            var uri = Uri.parse(a)
            var bitmap =
                MediaStore.Images.Media.getBitmap(this.contentResolver, uri)
            var f = File(videoFolder, "IMG" + i + ".jpg")
            var out = FileOutputStream(f)
            ImageHelp.reviseImage(bitmap, 1024, 1024)
                .compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()
            i++;
        }

        // quit , goin for uploading
        uploadFolderToAliyunOss(videoFolder)
    }

    /**
     * Needs ffmpeg loaded, a video id and uploadVideoFilePath. Without ffmpeg it sets the same
     * failure end state as the other steps, with " 1" after the fail text so this case can be told
     * apart from " 4" and " 7".
     */
    fun processVideo() {
        if (!ffmpegLoaded) {
            Log.d(TAG, "ffmpeg not loaded, quit do cover");
            runOnUiThread(Runnable {
                uploading = false
                if (timer != null) {
                    timer!!.cancel()
                }
                findViewById<Button>(R.id.btnSaveVideoSettings).setText(
                    resources.getString(R.string.btn_fail_quit) + " 1"
                )
                findViewById<Button>(R.id.btnSaveVideoSettings).isEnabled =
                    true
                action = ButtonAction.failQuit
            })

            return;
        }

        var externalFilesDir = getExternalFilesDir(null)
        var videoFolder = File(externalFilesDir, "video" + video!!.id)
        if (!videoFolder.exists()) {
            videoFolder.mkdirs();
        }

        var inputFile = File(uploadVideoFilePath)
        var outputFile: File = File(videoFolder.getAbsolutePath() + "/" + "cover.jpg")

        // Takes one frame at the one-second mark with quality 4 into cover.jpg.
        var cmd = "-ss 00:00:01 -i $inputFile -vframes 1 -q:v 4 $outputFile";

        try {
            // The command is split on single spaces, so each path has to stay free of spaces to
            // remain one argument.
            var cmds = cmd.split(" ").toTypedArray();
            // The cover is the first step: ProcessVideoHandler goes on to the HLS conversion,
            // the upload to OSS and readyVideo.
            ffmpeg!!.execute(cmds, ProcessVideoHandler(this))
        } catch (e: Exception) {
            // An exception while starting the command ends in failQuit with " 4".
            runOnUiThread(Runnable {
                Log.e(TAG, "ffmpeg cmd exception " + e.toString());
                uploading = false
                if (timer != null) {
                    timer!!.cancel()
                }
                findViewById<Button>(R.id.btnSaveVideoSettings).setText(resources.getString(R.string.btn_fail_quit) + " 4")
                findViewById<Button>(R.id.btnSaveVideoSettings).isEnabled = true
                action = ButtonAction.failQuit
            })
        }
    }

    /**
     * Copies logo.png from the assets into the video folder only when it is not already there, so
     * repeated calls keep a single copy. It does not create the folder, so one of the steps that
     * do must run first. Any error during the copy is rethrown as RuntimeException.
     */
    @Throws(Throwable::class)
    fun getLogoFile() {
        // get logo.png
        var externalFilesDir = getExternalFilesDir(null)
        var videoFolder = File(externalFilesDir, "video" + video!!.id)
        var f = File(videoFolder, "/" + "logo.png")
        Log.d(TAG, f.getAbsolutePath())

        if (!f.exists()) {
            // copy logo.png from assets
            try {
                var inputStream = getAssets().open("logo.png")
                var size = inputStream.available()
                var buffer = ByteArray(size)
                inputStream.read(buffer)
                inputStream.close()

                var outputStream = FileOutputStream(f)
                outputStream.write(buffer)
                outputStream.close()
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
            // done copy logo
        }
    }

    /**
     * Probes the source size and rotation to decide on downscaling, then encodes the video into
     * 5-second MPEG-TS segments plus the play.m3u8 list in the video folder. When ffmpeg finishes,
     * it uploads the folder on the UI thread.
     */
    fun generateHls() {
        var resize = ""
        var retriever: MediaMetadataRetriever = MediaMetadataRetriever()
        // Any probe failure, such as a missing value making parseInt throw, is only logged and
        // leaves resize empty, so the video keeps its own size; the retriever is released either
        // way.
        try {
            var videoFileURI: Uri? = Uri.parse(uploadVideoFilePath)
            retriever.setDataSource(this@VideoSettings, videoFileURI)
            var originalW =
                Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
            var originalH =
                Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
            // A missing or non-numeric rotation gives null and falls into the landscape branch.
            var orientation =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                    .toIntOrNull()

            // For a rotated clip the stored width becomes the shown height, so width is tested;
            // e.g. 1920x1080 at rotation 90 gets scale=-2:720, while 1280x720 at rotation 0 is
            // left alone because 720 is not above 720.
            if (orientation == 90 || orientation == 270) {
                //portrait
                if (originalW > 720) {
                    // In ffmpeg, -2 keeps the aspect ratio with an even width at a height of 720.
                    resize = " -filter:v scale=-2:720"
                }
            } else {
                //landscope
                if (originalH > 720) {
                    resize = " -filter:v scale=-2:720"
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        } finally {
            retriever.release()
        }


        var externalFilesDir = getExternalFilesDir(null)
        var videoFolder = File(externalFilesDir, "video" + video!!.id)

        var inputFile = File(uploadVideoFilePath)
        var outputFile = File(videoFolder.getAbsolutePath() + "/" + "play.m3u8")
        var inputLogo = File(videoFolder.getAbsolutePath() + "/" + "logo.png")

        // %03d numbers the segments segment000.ts, segment001.ts and so on.
        var seg = videoFolder.getAbsolutePath() + "/segment%03d.ts"

        // resize carries its own leading space, so after the split it becomes the two arguments
        // -filter:v and scale=-2:720 right after the input.
        var cmd =
            "-i $inputFile$resize -preset fast -r 27 -c:v libx264 -strict -2 -c:a aac -ar 44100 -ac 2 -b:a 128k -f ssegment -segment_format mpegts -segment_list $outputFile -segment_time 5 $seg -async 1 -vsync 1";

        Log.d(TAG, cmd)

        try {
            var cmds = cmd.split(" ").toTypedArray();
            ffmpeg!!.execute(cmds, object : FFmpegExecuteResponseHandler {
                override fun onSuccess(message: String?) {
                }

                override fun onProgress(message: String?) {
                    Log.d(TAG, "ffmpeg on Progress " + message)

                }

                override fun onFailure(message: String?) {
                    Log.d(TAG, "ffmpeg task fail " + message)
                }

                override fun onStart() {
                    Log.d(TAG, "ffmpeg task start");

                }

                // The upload is started from onFinish, not from onSuccess.
                override fun onFinish() {
                    Log.d(TAG, "ffmpeg task finish");
                    runOnUiThread(Runnable {
                        uploadFolderToAliyunOss(videoFolder)
                    })
                }
            })
        } catch (e: Exception) {
            // Ends in failQuit with the same " 4" as processVideo's start failure.
            runOnUiThread(Runnable {
                Log.d(TAG, "ffmpeg cmd exception " + e.toString());
                uploading = false
                if (timer != null) {
                    timer!!.cancel()
                }
                findViewById<Button>(R.id.btnSaveVideoSettings).setText(resources.getString(R.string.btn_fail_quit) + " 4")
                findViewById<Button>(R.id.btnSaveVideoSettings).isEnabled = true
                action = ButtonAction.failQuit
            })
        }


    }

    /**
     * Sets totalUploads to the file count before starting any upload, so every callback counts
     * down from the full number. Each file becomes the object key app_path + videos_path +
     * "/playlist" + id + "/" + name, e.g. play.m3u8 of video 42 ends in "/playlist42/play.m3u8".
     * An empty folder starts no upload, so no callback fires and no end state is reached.
     */
    fun uploadFolderToAliyunOss(folder: File) {
        // for the folder, find out its files
        var files = folder.list()
        totalUploads = files.size

        for (a in files) {
            // A dir or file fullname
            uploadToAliyunOss(
                GV.app_path + GV.videos_path + "/playlist" + video!!.id + "/" + a,
                folder.getAbsolutePath() + "/" + a
            )
        }
    }

    /**
     * Puts one file under a video-<id> path of the default storage bucket. The local file is
     * deleted only on success, and a failure is only logged, without touching the button or
     * counters.
     */
    fun uploadToFireBaseBucket(file: File) {
        // upload video files
        // Create a storage reference from our app
        var storage = Firebase.storage

        var storageRef = storage.getReference()

        var uri = Uri.fromFile(file)

        var nameRef = storageRef.child("nicemeet/videos" + "/video-" + video!!.id + "/" + file.name)

        Log.d(TAG, "uploading " + file.getAbsolutePath())

        // Begin listening for events on nameRef
        var uploadTask = nameRef.putFile(uri)
        uploadTask.addOnFailureListener {
            // Handle unsuccessful uploads
            Log.d(TAG, "upload file failed " + it.toString())
            Log.d(TAG, "" + it.cause)
            Log.d(TAG, "" + it.message)
            it.printStackTrace()
        }.addOnSuccessListener {
            Log.d(TAG, "upload file succeed, delete it")
            file.delete()
        }.addOnCompleteListener {
            Log.d(TAG, "upload file complete, delete it")
        }
    }

    /**
     * The handler works in three modes chosen by action. In the quit modes it sets the result and
     * finishes; otherwise it shows the wait text, disables the button and sends the form with
     * newOrUpdateVideoCallback.
     */
    private fun setSaveButtonOnClick() {
        findViewById<Button>(R.id.btnSaveVideoSettings).setOnClickListener {
            // Guards the allChannels lookup further down from an index past its end.
            if (GV.appCode == "1001" && allChannels.size < wheelPicker.currentItemPosition + 1) return@setOnClickListener

            if (action == ButtonAction.successQuit) {
                Intent(this, MainActivity::class.java)
                // The video is put on the activity's own intent, which is what setResult returns.
                intent.putExtra("video", video!!)

                setResult(Activity.RESULT_OK, intent)
                finish()
            } else if (action == ButtonAction.failQuit) {
                setResult(Activity.RESULT_CANCELED, intent)
                finish()
            } else {
                findViewById<Button>(R.id.btnSaveVideoSettings).setText(resources.getString(R.string.wait))
                findViewById<Button>(R.id.btnSaveVideoSettings).isEnabled = false

                var selectedChannelName = ""
                if (GV.appCode == "2001") {
                    selectedChannelName = "study"
                } else {
                    // A null value in the chosen channel throws here.
                    selectedChannelName =
                        allChannels[wheelPicker.currentItemPosition].value!!
                }

                var editIntro = findViewById<EditText>(R.id.editIntro).text.toString().trim()
                // Categories lose every space, not just outer ones, e.g. " a b " becomes "ab"; the
                // intro is only trimmed.
                var editCat1 = findViewById<EditText>(
                    R.id.editCat1
                ).text.toString().trim().replace(" ", "")
                var editCat2 = findViewById<EditText>(
                    R.id.editCat2
                ).text.toString().trim().replace(" ", "")
                // Checkbox states are sent as the strings "true" or "false".
                var enableVideoSpeak = findViewById<CheckBox>(R.id.checkBoxSpeak).isChecked.toString()
                var openVideoSettings = findViewById<CheckBox>(R.id.checkBoxOpen).isChecked.toString()
                var hasResource = "true"

                var media: Video.Media? = null
                var resource_num = 0
                // Media is picture with the photo count when photos exist, otherwise video with a
                // count of 0.
                if (photos != null) {
                    media = Video.Media.picture
                    resource_num = photos!!.size;
                } else {
                    media = Video.Media.video
                }

                // Location falls back in order: the saved address, then the country name, then an
                // empty string.
                var myLocation = model.loadLocation().value
                var location = ""
                if (myLocation?.address != null) {
                    location = myLocation.address!!
                } else {
                    var country = model.loadCountry().value
                    if (country?.countryName != null) {
                        location = country!!.countryName!!
                    } else {
                        location = ""
                    }
                }
                // Read only for users with the outSell right; everyone else sends an empty product
                // code.
                var productCode = ""
                if (u?.rights?.contains("outSell") == true) {
                    productCode = findViewById<EditText>(
                        R.id.editProductCode
                    ).text.toString().trim()
                }

                NetCall.getInstance().newOrUpdateVideoSettings(
                    video?.id?.toString() ?: 0.toString(),
                    location,
                    editIntro,
                    editCat1,
                    editCat2,
                    productCode,
                    false.toString(),
                    false.toString(),
                    openVideoSettings,
                    enableVideoSpeak,
                    hasResource,
                    selectedChannelName,
                    "0",
                    media!!,
                    musicId.toString(),
                    resource_num.toString(),
                    newOrUpdateVideoCallback
                )
            }
        }
    }

    /**
     * Starts one asynchronous upload of filePath to objectKey. Without a client it ends in
     * failQuit with " 7" and starts no task, so the folder count is not reduced for that file. A
     * .m3u8 path gets the HLS playlist content type. Results come back through the callbacks
     * below.
     */
    fun uploadToAliyunOss(objectKey: String, filePath: String) {
        var myOss = ac.ossClient

        if (myOss == null) {
            Log.d(TAG, "uploadToAliyunOss quit coz no ossClient initialized");
            runOnUiThread(Runnable {
                uploading = false
                if (timer != null) {
                    timer!!.cancel()
                }
                findViewById<Button>(R.id.btnSaveVideoSettings).setText(
                    resources.getString(R.string.btn_fail_quit) + " 7"
                )
                findViewById<Button>(R.id.btnSaveVideoSettings).isEnabled =
                    true
                action = ButtonAction.failQuit
            })
            return
        }

        Log.d(TAG, "objectKey is " + objectKey);
        Log.d(TAG, "filePath is " + filePath);

        // 构造上传请求。
        // <yourBucketName>填写存储空间名称。
        // <yourObjectName>填写Object完整路径，例如exampledir/exampleobject.txt。Object完整路径中不能包含Bucket名称。
        // <yourFilePath>由本地文件路径加文件名包括后缀组成，例如/users/local/myfile.txt。
        val put = PutObjectRequest("my-hangzhou", objectKey, filePath)

        // The test runs on the whole path, so any path holding "m3u8" anywhere gets the playlist
        // type.
        if (filePath.contains("m3u8")) {
            if (put.metadata == null)
                put.metadata = ObjectMetadata();

            put.metadata.contentType = "application/x-mpegURL"
        }


        // The progress callback is set but ignores every report.
        put.progressCallback =
            OSSProgressCallback<PutObjectRequest?> { request, currentSize, totalSize -> }

        // 调用#asyncPutObject(PutObjectRequest, OSSCompletedCallback)来异步上传Object。
        val task = myOss.asyncPutObject(
            put,
            object : OSSCompletedCallback<PutObjectRequest?, PutObjectResult?> {
                override fun onSuccess(
                    request: PutObjectRequest?,
                    result: PutObjectResult?
                ) {
                    Log.d(TAG, "Put an object success!");

                    // totalUploads starts at the number of files in the folder, and each success
                    // counts it down. The finish state is reached only when the last file reports
                    // back and none failed. For example, a folder holding play.m3u8, logo.png and
                    // three segments starts at 5 and finishes after the fifth success. The SDK
                    // calls back on several threads, so the count is taken under a lock.
                    val finished = synchronized(this@VideoSettings) { --totalUploads <= 0 && !uploadFailed }
                    if (finished) {
                        Log.d(TAG, "everything done, close the progress")
                        // Runs on the callback thread, before the UI switches to successQuit.
                        NetCall.getInstance().readyVideo(video!!.id!!.toString(), readyVideoCallback)

                        runOnUiThread(Runnable {
                            uploading = false
                            if (timer != null) {
                                timer!!.cancel()
                            }
                            findViewById<Button>(R.id.btnSaveVideoSettings).setText(
                                resources.getString(R.string.btn_finish_quit)
                            )
                            findViewById<Button>(R.id.btnSaveVideoSettings).isEnabled =
                                true
                            action = ButtonAction.successQuit
                        })
                    }
                }


                override fun onFailure(
                    request: PutObjectRequest?,
                    clientException: ClientException?,
                    serviceException: ServiceException?
                ) {
                    // A failure also counts down, but it switches the button to failQuit at once,
                    // without waiting for the other running uploads, and no later success undoes it.
                    synchronized(this@VideoSettings) {
                        totalUploads--
                        uploadFailed = true
                    }
                    // 请求异常。
                    if (clientException != null) {
                        Log.d(TAG, "upload file get a clientException")
                        Log.d(TAG, "" + clientException.toString())

                        // 本地异常如网络异常等。
                    }
                    if (serviceException != null) {
                        Log.d(TAG, "upload file get a serviceException")
                        // 服务异常。
                        Log.d(TAG, serviceException.toString())
                        Log.d(TAG, "" + serviceException.requestId)
                        Log.d(TAG, "" + serviceException.hostId)
                    }

                    runOnUiThread(Runnable {
                        uploading = false
                        if (timer != null) {
                            timer!!.cancel()
                        }
                        // For a client-side failure serviceException is null, so the text ends in
                        // "upload fail null".
                        findViewById<Button>(R.id.btnSaveVideoSettings).setText(
                            resources.getString(R.string.btn_fail_quit) + " upload fail " + serviceException.toString()
                        )
                        findViewById<Button>(R.id.btnSaveVideoSettings).isEnabled =
                            true
                        action = ButtonAction.failQuit
                    })
                }
            })

        tasks.add(task)
    }


    /**
     * Sends the video id, or "0" when there is none, and the device language code such as "en".
     */
    private fun getVideoSettings() {
        NetCall.getInstance().getVideoSettings(
            video?.id?.toString() ?: 0.toString(),
            resources.configuration.locale.language,
            GetVideoSettingsCallback(this)
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and any cancelled or empty result leave the video as it is.
        if (requestCode == SALE_SETTINGS) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The returned product replaces the video's one only on RESULT_OK with data, so
                // later saves use the edited object.
                video?.product = data.getParcelableExtra("product")
            }
        }
    }
}
