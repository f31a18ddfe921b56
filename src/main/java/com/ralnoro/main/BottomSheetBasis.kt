/*
 * Offers a bottom sheet from which a logged-in user starts one of four ways to get a video, and
 * chains the follow-up screens through request codes handled in onActivityResult. Every entry
 * point first checks the session and calls login instead when the user is logged out. The local
 * picks are reached through the storage permission wrappers in the dispatcher file, and the
 * system's answers come back through onRequestPermissionsResult. Photos go to music selection,
 * then a slide preview, then settings. A local or recorded video goes straight to settings, and a
 * cloud pick or a finished settings screen stores the returned Video in resultVideo.
 */
package com.ralnoro.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MyPicassoEngine
import com.ralnoro.basis.SessionManager
import com.ralnoro.domain.Video
import com.ralnoro.music.MusicSelector
import com.ralnoro.slide.SlidePreview
import com.ralnoro.videoPicker.VideoPicker
import com.ralnoro.videoRecord.VideoActivity
import com.ralnoro.videoSettings.VideoSettings
import com.ralnoro.weshow.study.R
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

val MY_PERMISSIONS_REQUEST_READ_EXTERNAL = 100

/**
 * Request codes for startActivityForResult; each value selects one branch in onActivityResult, so
 * two equal codes would run two branches for one result.
 */
val PICK_LOCAL_VIDEO = 1
val PICK_CLOUD_VIDEO = 2
val PICK_LOCAL_PHOTOS = 3
val PICK_MUSIC = 4
val VIDEO_RECORD_AND_PREVIEW = 5
val SLIDE_PREVIEW = 6
val VIDEO_SETTINGS = 7

@RuntimePermissions
open class BottomSheetBasis : BottomSheetDialogFragment() {

    /**
     * Set only by a successful cloud pick or settings screen; cancelled or other results leave it
     * at its last value.
     */
    var resultVideo: Video? = null
    private val TAG = "JobShowBottomSheet"
    var ac : AppController = AppController.getInstance()
    var session: SessionManager = ac.session
    /**
     * Read once, when the fragment object is built, and set to 60 when there is no current user or
     * no per-user value; onActivityResult rejects any local video longer than this many whole
     * seconds.
     */
    val seconds : Int = ac.currentUser?.seconds ?: 60

    /**
     * Opens the cloud video picker; its result arrives under PICK_CLOUD_VIDEO and only sets
     * resultVideo, with no further screen.
     */
    fun pickCloudVideo() {
        if (!session.isLoggedIn){
            Log.d(TAG, "set gotoActivityClass camera")
            session.login()
            return
        }
        startActivityForResult(Intent(context, VideoPicker::class.java), PICK_CLOUD_VIDEO)
    }

    /**
     * Callers go through pickLocalVideoWithPermissionCheck so the picker opens only once both
     * storage permissions are held.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun pickLocalVideo() {
        if (!session.isLoggedIn){
            session.login()
            return
        }
        // A single-selection video picker in portrait; the chosen Uri comes back under
        // PICK_LOCAL_VIDEO.
        Matisse.from(this)
                .choose(MimeType.ofVideo())
                .showSingleMediaType(true)
                .countable(false) // true for selected image numbers, false for "selected".
                .maxSelectable(1)
                .restrictOrientation(SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.85f)
                .imageEngine(MyPicassoEngine())
                .forResult(PICK_LOCAL_VIDEO)
    }

    /**
     * Lets the user pick up to 15 images, numbered in the order chosen; the Uris come back under
     * PICK_LOCAL_PHOTOS and start the slideshow chain.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun pickLocalPhoto() {
        if (!session.isLoggedIn){
            session.login()
            return
        }
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .showSingleMediaType(true)
                .countable(true) // true for selected image numbers, false for "selected".
                .maxSelectable(15)
                .restrictOrientation(SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.85f)
                .imageEngine(MyPicassoEngine())
                .forResult(PICK_LOCAL_PHOTOS)
    }

    /**
     * Shows no explanation and goes straight to the system prompt; proceed asks again for the
     * permissions of whichever pick started the check.
     */
    @OnShowRationale(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showRationaleForExternalStorage(request: PermissionRequest) {
        request.proceed()
    }

    @OnPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onExternalStorageDenied() {
        // The permission answer can arrive after the sheet is detached, and without a host
        // activity there is nothing to show the message in.
        if (activity == null) return
        Toast.makeText(activity, "need permission to continue", Toast.LENGTH_SHORT).show()
    }

    @OnNeverAskAgain(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onExternalStorageNeverAskAgain() {
        if (activity == null) return
        // Only informs the user: the button does nothing and no settings screen is opened.
        AlertDialog.Builder(activity!!)
                .setPositiveButton(R.string.dialog_ok) { _, _ ->
                }
                .setCancelable(false)
                .setMessage("please give external storage permission in settings")
                .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the dispatcher, which runs the pick on a grant.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Opens the recorder; its OK result carries a file path that goes on to VideoSettings under
     * VIDEO_SETTINGS.
     */
    fun recordVideoAndSettings(){
        if (!session.isLoggedIn){
            Log.d(TAG, "set gotoActivityClass camera")
            session.login()
            return
        }
        startActivityForResult(Intent(context, VideoActivity::class.java), VIDEO_RECORD_AND_PREVIEW)
    }

    /**
     * Each branch checks its own request code plus RESULT_OK and non-null data, so a cancelled
     * screen ends its chain silently; a branch that starts another screen leaves the next step to
     * a later call of this method.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_LOCAL_VIDEO && resultCode == Activity.RESULT_OK && data != null) {
            var retriever: android.media.MediaMetadataRetriever? = null
            try {
                // Only the first Uri is used, which matches maxSelectable(1) in pickLocalVideo.
                val uris = Matisse.obtainResult(data)
                val uri = uris.first()

                // Any exception below, such as a metadata value that does not parse as a number,
                // is only logged; the finally block still releases the retriever, and the sheet
                // stays open.
                retriever = android.media.MediaMetadataRetriever()
                retriever.setDataSource(context, uri)

                var time = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION).toLong()
                // The duration is in milliseconds and integer division drops the remainder: 60999
                // ms gives 60 and passes a 60-second limit, while 61000 ms gives 61 and is
                // rejected.
                val videoLength = (time / 1000).toInt()
                Log.i(TAG, "video is $videoLength seconrds")
                // A rejected video shows a message and closes the whole sheet instead of reopening
                // the picker.
                if (videoLength > seconds) {
                    Toast.makeText(activity,
                            resources?.getString(R.string.max_video_duration).toString().replace("90",seconds.toString()), Toast.LENGTH_LONG).show()
                    dismiss()
                    return
                }

                var ratioWidth = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
                var ratioHeight = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
                val stringRotation = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                val rotation = stringRotation.toIntOrNull()
                // The rotation tag says how the stored frame is turned for display. A 1920x1080
                // file tagged 90 is shown 1080 wide and 1920 high, so the swap makes the checks
                // below measure the displayed shape. A missing or non-numeric tag gives null and
                // no swap.
                if (rotation == 90 || rotation == 270) {
                    val tempW = ratioWidth
                    ratioWidth = ratioHeight
                    ratioHeight = tempW
                }
                // Height over width, e.g. 1920/1080 ≈ 1.78 for the portrait case above; any
                // landscape frame gives a value below 1.
                var heightToWidth = ratioHeight.toFloat()/ratioWidth
                if (heightToWidth < GV.minVideoHeightToWidthRatioToUpload) {
                    Toast.makeText(activity, "Upload full screen portrait video", Toast.LENGTH_LONG).show()
                    dismiss()
                    return
                }
                // Runs after the swap, so it tests the displayed height.
                if (ratioHeight < GV.minVideoHeightToUpload){
                    Toast.makeText(activity, "video min height ${GV.minVideoHeightToUpload}", Toast.LENGTH_LONG).show()
                    dismiss()
                    return
                }

                // Turns the content Uri into a file path for VideoSettings; this can be null when
                // no cursor is returned.
                val uploadVideoFilePath = getPath(uri)
                Log.d(TAG, uploadVideoFilePath)
                val intent = Intent(activity, VideoSettings::class.java)
                intent.putExtra("uploading",true)
                intent.putExtra("uploadVideoFilePath",uploadVideoFilePath)
                startActivityForResult(intent, VIDEO_SETTINGS)

            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            } finally {
                retriever?.release()
            }
        }
        // Each Uri becomes a string so the list fits a string ArrayList extra; the order of
        // selection is kept.
        if (requestCode == PICK_LOCAL_PHOTOS && resultCode == Activity.RESULT_OK && data != null) {
            val uris = Matisse.obtainResult(data)
            val urisStrings = arrayListOf<String>()
            for (uri in uris)
                urisStrings.add(uri.toString())
            Log.d(TAG, urisStrings.toString())
            val intent = Intent(activity, MusicSelector::class.java)
            intent.putStringArrayListExtra("photos", urisStrings)
            startActivityForResult(intent, PICK_MUSIC)
        }
        // The music screen hands back the photo list along with the chosen music id, 0 when the id
        // is absent, and both go on to the slide preview.
        if (requestCode == PICK_MUSIC && resultCode == Activity.RESULT_OK && data != null) {
            val musicId = data.getIntExtra("musicId",0)
            val imgs = data.getStringArrayListExtra("photos")
            val intent = Intent(context, SlidePreview::class.java)
            intent.putStringArrayListExtra("photos", imgs)
            intent.putExtra("musicId",musicId)

            startActivityForResult(intent, SLIDE_PREVIEW)
        }
        // Once the preview returns OK, the same photos and music id go to settings as an upload.
        if (requestCode == SLIDE_PREVIEW && resultCode == Activity.RESULT_OK && data != null) {
            val musicId = data.getIntExtra("musicId",0)
            val imgs = data.getStringArrayListExtra("photos")
            val intent = Intent(context, VideoSettings::class.java)
            intent.putExtra("uploading",true)
            intent.putExtra("musicId",musicId)
            intent.putStringArrayListExtra("photos", imgs)
            startActivityForResult(intent, VIDEO_SETTINGS)
        }
        // Recorded clips skip the duration and shape checks that are applied to picked local
        // videos.
        if (requestCode == VIDEO_RECORD_AND_PREVIEW && resultCode == Activity.RESULT_OK && data != null) {
            val uploadVideoFilePath = data.getStringExtra("uploadVideoFilePath")
            val intent = Intent(context, VideoSettings::class.java)
            intent.putExtra("uploading", true)
            intent.putExtra("uploadVideoFilePath", uploadVideoFilePath)
            startActivityForResult(intent, VIDEO_SETTINGS)
        }

        // A cloud pick and a settings screen both end their chains with a parcelable "video"
        // extra; only an OK result replaces resultVideo.
        if((requestCode == PICK_CLOUD_VIDEO || requestCode == VIDEO_SETTINGS) &&
                resultCode == Activity.RESULT_OK && data != null){
            resultVideo = data.getParcelableExtra("video")
            Log.i(TAG, "requestCode is $requestCode , resultCode is $resultCode , resultVideo is ${resultVideo?.id}")
        }
    }

    /**
     * Queries the media store data column for the Uri. With no activity or resolver, the query
     * yields null and so does this method. cursor.use closes the cursor even on the early return.
     * An empty cursor makes getString throw, and the caller's catch logs that.
     */
    fun getPath(uri: Uri): String? {
        val projection = arrayOf(MediaStore.Video.Media.DATA)
        val cursor = activity?.contentResolver?.query(uri, projection, null, null, null)
        if (cursor != null) cursor.use {
            val column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
            cursor.moveToFirst()
            val mediaPath = cursor.getString(column_index)
            return mediaPath
        }
        return null
    }

}
