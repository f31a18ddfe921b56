/*
 * Records a portrait video from the back camera with MediaRecorder, drawing the preview on a
 * SurfaceView. The camera is opened from surfaceChanged through a permission check, because only
 * then is the surface's size known. It is closed when the surface is destroyed or the fragment
 * pauses. One button toggles on the recording flag: the first press hands the unlocked camera to a
 * recorder; the second stops, releases both and replaces this fragment with the replay. The camera
 * and recorder fields are shared by these steps and set back to null each time they are released.
 */
package com.ralnoro.videoRecord

import android.hardware.Camera
import android.media.MediaRecorder
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.ralnoro.weshow.study.R

import permissions.dispatcher.PermissionRequest

/**
 * Shows the camera preview and records a video into VideoActivity.recordVideoFilePath. The camera
 * opens once the preview surface knows its size; stopping the recording hands over to
 * VideoReplayFragment in the same container.
 */
class VideoRecordFragment : Fragment(), View.OnClickListener, SurfaceHolder.Callback {

    private var camera: Camera? = null
    private var mediaRecorder: MediaRecorder? = null
    /**
     * The preview size chosen in openCamera; startRecording reuses it as the video size, so the
     * recording has the same size as the preview.
     */
    private var previewSize: Camera.Size? = null
    private var mPreview: SurfaceView? = null
    /**
     * True from a successful recorder start until releaseMediaRecorder; it decides what the button
     * does and whether the camera is locked back.
     */
    private var recording = false
    private val TAG = "JobShowRecord"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.video_record, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mPreview = view.findViewById(R.id.surface_view)
        // Registering for surface callbacks is what eventually opens the camera, through
        // surfaceChanged.
        mPreview!!.holder.addCallback(this)
        view.findViewById<Button>(R.id.btnRecord).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        (activity as VideoActivity).immersiveMe()
    }

    override fun onPause() {
        super.onPause()
        // The recorder goes first so that releaseMediaRecorder can lock the camera back before
        // closeCamera releases it.
        releaseMediaRecorder()
        closeCamera()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // surfaceChanged can come more than once, for example on a size change; openCamera returns
        // at once when a camera is already open.
        openCameraWithPermissionCheck(width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        closeCamera()
    }

    /**
     * Opens the back camera with the preview size nearest to the surface's area and starts the
     * preview in portrait.
     */
    fun openCamera(width: Int, height: Int) {
        if (camera != null) return
        try {
            camera = Camera.open()
            val parameters = camera!!.parameters
            // Picks the supported size whose pixel count is nearest the surface's: for a 1080x1920
            // surface (2073600 pixels), 1920x1080 differs by 0 and wins over 1280x720 (921600).
            previewSize = parameters.supportedPreviewSizes
                .minByOrNull { Math.abs(it.width * it.height - width * height) }
            parameters.setPreviewSize(previewSize!!.width, previewSize!!.height)
            camera!!.parameters = parameters
            // Rotates the preview by 90 degrees for the portrait screen; startRecording gives the
            // file the same 90 degree hint.
            camera!!.setDisplayOrientation(90)
            camera!!.setPreviewDisplay(mPreview!!.holder)
            camera!!.startPreview()
        } catch (e: Exception) {
            Log.e(TAG, "open camera " + e.toString())
            // A failure in any step releases a half-opened camera and sets the field back to null,
            // so a later surfaceChanged can try again.
            closeCamera()
        }
    }

    private fun closeCamera() {
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    override fun onClick(view: View) {
        if (recording) {
            stopRecording()
        } else {
            startRecording()
        }
    }

    private fun startRecording() {
        // Without an open camera the press does nothing.
        val c = camera ?: return
        try {
            // The camera has to be unlocked before MediaRecorder.setCamera can use it;
            // releaseMediaRecorder locks it again.
            c.unlock()
            mediaRecorder = MediaRecorder()
            mediaRecorder!!.setCamera(c)
            // MediaRecorder needs this order: sources, then output format, then size and encoders,
            // then output file, then prepare and start; another order throws
            // IllegalStateException.
            mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
            mediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.CAMERA)
            mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder!!.setVideoSize(previewSize!!.width, previewSize!!.height)
            mediaRecorder!!.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder!!.setOrientationHint(90)
            // The output path is held by VideoActivity, so this fragment must be attached to a
            // VideoActivity.
            mediaRecorder!!.setOutputFile((activity as VideoActivity).recordVideoFilePath)
            mediaRecorder!!.setPreviewDisplay(mPreview!!.holder.surface)
            mediaRecorder!!.prepare()
            mediaRecorder!!.start()
            recording = true
            requireView().findViewById<Button>(R.id.btnRecord).text = resources.getString(R.string.vr_stop)
        } catch (e: Exception) {
            Log.e(TAG, "start recording " + e.toString())
            // When the start itself fails, recording is still false, so releaseMediaRecorder frees
            // the recorder without locking the camera.
            releaseMediaRecorder()
        }
    }

    /**
     * Stops the recorder, frees the camera and replaces this fragment with the replay of the file.
     */
    private fun stopRecording() {
        try {
            // stop throws when no valid data was recorded, for example right after start; the
            // error is logged and cleanup still runs.
            mediaRecorder?.stop()
        } catch (e: Exception) {
            Log.e(TAG, "stop recording " + e.toString())
        }
        releaseMediaRecorder()
        closeCamera()
        activity!!.supportFragmentManager.beginTransaction()
                .replace(R.id.container, VideoReplayFragment.newInstance())
                .commit()
    }

    private fun releaseMediaRecorder() {
        mediaRecorder?.reset()
        mediaRecorder?.release()
        mediaRecorder = null
        // Camera.lock gives the camera back to the app after MediaRecorder held it, and it is only
        // needed when a recording had started.
        if (recording) camera?.lock()
        recording = false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code and grant results are passed on to the two-argument
        // onRequestPermissionsResult.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    fun showRationaleForCamera(request: PermissionRequest) {
        // No rationale is shown; the permission request goes straight on.
        request.proceed()
    }

    fun onCameraDenied() {
        // The fragment may be detached by the time the answer comes; then nothing is shown.
        if (activity == null) return
        Toast.makeText(activity, "need permission to continue", Toast.LENGTH_SHORT).show()
    }

    fun onCameraNeverAskAgain() {
        if (activity == null) return
        // The OK button only closes the dialog, and setCancelable(false) means back does not close
        // it.
        AlertDialog.Builder(activity!!)
                .setPositiveButton(R.string.dialog_ok) { _, _ ->
                }
                .setCancelable(false)
                .setMessage("please give camera permission in settings")
                .show()
    }

    companion object {

        fun newInstance(): VideoRecordFragment {
            return VideoRecordFragment()
        }
    }
}
