/*
 * Shows one user's profile and a grid of that user's videos. onCreate reads the userid extra,
 * wires the header and the search row, and asks NetCall for the user through GetUserCallback.
 * populateUserScreen reads the user field, so it must run only after that field is set.
 * populateUserScreen splits the screen into an owner mode (edit, password, feedback, photo upload)
 * and a visitor mode (follow, block, copy phone). Every video request goes through getUserVideos
 * with the shared book, from and to filter fields. A picked head photo is scaled, saved as a PNG
 * in the app's external files and uploaded to Aliyun OSS.
 */
package com.ralnoro.profile

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.SessionManager
import com.ralnoro.basis.SetPwdActivity
import com.ralnoro.bonus.MyBonus
import com.ralnoro.domain.User
import com.ralnoro.domain.Video
import com.ralnoro.feedback.Feedback
import com.ralnoro.pay.TransferMoney
import com.ralnoro.weshow.study.R
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.FileOutputStream

/**
 * This is a top-level mutable value that populateUserScreen shows as the invite count. It starts
 * empty, so that field stays blank until something assigns it.
 */
var activeUsersInvited: String = ""

class ProfileActivity : Activity() {
  val TAG = "ProfileActivity"

  val ac: AppController = AppController.getInstance()
  val session: SessionManager = ac.session
  val model: MainViewModel = ac.model

  var uploadCallback = UploadCallback(this)
  /**
   * This is the single adapter bound to the video grid in onCreate.
   */
  val adapter = GroupAdapter<ViewHolder>()

  /**
   * This array is saved and restored with the instance state so it survives recreation.
   */
  var videos = arrayOf<Video>()
  var userid: String? = null
  var user: User? = null
  /**
   * Holds the app-wide menu value captured in onCreate, which onResume writes back each time this
   * screen returns to the front.
   */
  var originalMenu: String? = null
  /**
   * The book name and the from/to range filter every getUserVideos call. They keep their last
   * applied values, so the channel buttons reuse the current filter. The range defaults to
   * 1..999999.
   */
  var book: String = ""
  var from: String = "1"
  var to: String = "999999"

  val HEAD_FILE = "my_head_photo.png"


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Later code unwraps userid with !!, so starting this screen without a "userid" extra crashes
    // in onCreate.
    userid = intent.getStringExtra("userid")
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    setContentView(R.layout.profile)

    findViewById<ImageView>(R.id.iv_left).setOnClickListener {
      finish();
    }

    findViewById<TextView>(R.id.tv_right).visibility = View.VISIBLE
    findViewById<TextView>(R.id.tv_right).text = "退出"
    findViewById<TextView>(R.id.tv_right).setOnClickListener {
      session.logoutUser()
      finish();
    }

    findViewById<TextView>(R.id.btn_ok).setOnClickListener {

      // The book name is trimmed but has no fallback, so an empty box sends an empty book filter.
      book = findViewById<EditText>(R.id.bookName).text.toString().trim()
      // A blank or non-numeric entry falls back to the default range end. A numeric one is
      // normalised, so "007" becomes "7".
      from = findViewById<EditText>(R.id.numberFrom).text.toString().trim().toIntOrNull()?.toString() ?: "1"
      to = findViewById<EditText>(R.id.numberTo).text.toString().trim().toIntOrNull()?.toString() ?: "999999"

      // The row shows only on the owner's own profile, so userid is the owner's id even before
      // the user request has returned.
      getUserVideos(userid!!, "self",book,from,to)
    }

    // Ids are compared as strings. The search row appears only when the signed-in user views their
    // own profile and their rights contain "maple_teacher".
    if (session.isLoggedIn() && ac.currentUser != null && ac.currentUser!!.id!!.toString() == userid ) {
      if(ac.currentUser!!.rights != null && ac.currentUser!!.rights!!.contains("maple_teacher")) {
        findViewById<LinearLayout>(R.id.search_line).visibility = View.VISIBLE
      }else{
        findViewById<LinearLayout>(R.id.search_line).visibility = View.GONE
      }
    }else{
      findViewById<LinearLayout>(R.id.search_line).visibility = View.GONE
    }

    // These fill the boxes with the current range, which is "1" and "999999" on a fresh start.
    findViewById<EditText>(R.id.numberFrom).setText(from)
    findViewById<EditText>(R.id.numberTo).setText(to)



    // The grid has three columns and scrolls vertically.
    val layoutManager = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)
    findViewById<RecyclerView>(R.id.profileVideoCollection).layoutManager = layoutManager
    findViewById<RecyclerView>(R.id.profileVideoCollection).adapter = adapter

    originalMenu = ac.currentMenu

    // Nothing is filled in here. The profile fields are populated only after this request answers.
    getUser(userid!!)
  }

  /**
   * The book and range filters are not saved, so after recreation they fall back to their
   * defaults.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putString("userid", userid)
    outState.putString("originalMenu", originalMenu)
    outState.putParcelable("user", user)
    outState.putParcelableArray("videos", videos)
  }

  /**
   * The saved array holds Parcelables, so each one is cast back to Video. The !! means a restored
   * bundle must contain "videos", which onSaveInstanceState always writes.
   */
  override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    super.onRestoreInstanceState(savedInstanceState)
    Log.d(TAG,"onRestoreInstanceState")
    userid = savedInstanceState.getString("userid")
    originalMenu = savedInstanceState.getString("originalMenu")
    user = savedInstanceState.getParcelable("user")
    var list = arrayListOf<Video>()
    var vs = savedInstanceState.getParcelableArray("videos")
    vs!!.forEach {
      list.add(it as Video)
    }
    videos = list.toTypedArray()

    Log.d(TAG,"onRestoreInstanceState done")
  }

  /**
   * The user field must be non-null, and so must its points, or the !! unwrapping throws.
   */
  fun populateUserScreen() {
    findViewById<EditText>(R.id.editUsername).setText(user!!.username)
    findViewById<EditText>(R.id.editWechat).setText(user!!.wechat)
    findViewById<TextView>(R.id.textInvitecode).setText(user!!.invitecode)
    findViewById<TextView>(R.id.textTitle).setText("Maple ${GV.appVersion}")
    findViewById<TextView>(R.id.textPoints).setText(user!!.points!!.toString())
    findViewById<TextView>(R.id.textInviteCount).setText(activeUsersInvited)

    // Points details show for one's own profile or with the "lookOtherBonus" right.
    // userid?.toInt() throws if the id is not numeric.
    if(userid?.toInt() == ac.currentUser?.id ||  ac.currentUser?.rights?.contains("lookOtherBonus") == true){
      findViewById<TextView>(R.id.points_details).visibility = View.VISIBLE
      findViewById<TextView>(R.id.points_details).setOnClickListener{
        val i = Intent(this, MyBonus::class.java)
        i.putExtra("user",user)
        startActivity(i)
      }
    }else{
      findViewById<TextView>(R.id.points_details).visibility = View.GONE
    }

    // The same rule gates transfers, here with the "transferOnBehalf" right. The target user's id
    // goes to TransferMoney.
    if(userid?.toInt() == ac.currentUser?.id ||  ac.currentUser?.rights?.contains("transferOnBehalf") == true){
      findViewById<TextView>(R.id.points_transfer).visibility = View.VISIBLE
      findViewById<TextView>(R.id.points_transfer).setOnClickListener{
        val i = Intent(this, TransferMoney::class.java)
        i.putExtra("userid",user!!.id)
        startActivity(i)
      }
    }else{
      findViewById<TextView>(R.id.points_transfer).visibility = View.GONE
    }

    // The URL follows the pattern <cdn>/<users>/head-<id>.png, which ends the same way as the OSS
    // key built in onActivityResult.
    var photo_url = GV.cdn_url + GV.users_path + "/head-" + user!!.id!! + ".png"
    Picasso.get().load(photo_url)
      .placeholder(resources.getDrawable(R.drawable.user_photo_default))
      .error(resources.getDrawable(R.drawable.user_photo_default))
      .resize(60, 60)
      .into(findViewById<CircleImageView>(R.id.headPhoto))
    // This drops Picasso's cached copy of this URL, so the next load fetches the image again, for
    // example after a new upload.
    Picasso.get().invalidate(photo_url)

    // Ownership is checked against session.id here but against ac.currentUser in onCreate. Both
    // compare the id as a string.
    if (session.isLoggedIn() && user!!.id!!.toString() == session.id ) {
      // owner will only see right buttons
      findViewById<EditText>(R.id.editWechat).visibility = View.VISIBLE

      setSaveButton()

      findViewById<Button>(R.id.btnFeedback).setOnClickListener {
        startActivity(Intent(this, Feedback::class.java))
      }

      findViewById<Button>(R.id.btnSingOff).setOnClickListener {
        AlertDialog.Builder(this)
          .setPositiveButton(R.string.dialog_ok, SignOffListener)
          .setCancelable(false)
          .setMessage("联系客服微信service001申请注销账户")
          .show()
      }

      findViewById<Button>(R.id.btnChangePwd).setOnClickListener {
        startActivity(Intent(this, SetPwdActivity::class.java))
      }

      // Request code 0 is the only one onActivityResult handles.
      findViewById<CircleImageView>(R.id.headPhoto).setOnClickListener {
        val i = Intent(Intent.ACTION_PICK)
        i.type = "image/*"
        startActivityForResult(i, 0)
      }

      findViewById<Button>(R.id.btnFollow).visibility = View.GONE
      findViewById<Button>(R.id.btnBlock).visibility = View.GONE

    } else {
      // visitors will only see these buttons
      findViewById<EditText>(R.id.editWechat).visibility = View.GONE

      findViewById<Button>(R.id.btnFollow).visibility = View.VISIBLE
      findViewById<Button>(R.id.btnFollow).setBackgroundResource(R.drawable.radius_blue)

      // iFollow must be non-null. It only selects the button label, and followStar does the actual
      // request.
      if (user!!.iFollow!!) {
        findViewById<Button>(R.id.btnFollow).text =
          resources.getString(R.string.myprofile_btn_followed)
      } else {
        findViewById<Button>(R.id.btnFollow).text =
          resources.getString(R.string.myprofile_btn_unfollowed)
      }

      findViewById<Button>(R.id.btnFollow).setOnClickListener {
        followStar()
      }

      findViewById<Button>(R.id.btnBlock).visibility = View.VISIBLE
      findViewById<Button>(R.id.btnFollow).setBackgroundResource(R.drawable.radius_blue)
      findViewById<Button>(R.id.btnBlock).setOnClickListener(BlockClickListener(this))

      // For visitors, tapping the head photo copies that user's phone number to the clipboard.
      findViewById<CircleImageView>(R.id.headPhoto).setOnClickListener {
        var mClipboardManager =
          getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        var mClipData = ClipData.newPlainText("phone", user!!.phone)
        mClipboardManager.setPrimaryClip(mClipData)
        Toast.makeText(
          this,
          "copied",
          Toast.LENGTH_LONG
        ).show()
      }

      findViewById<Button>(R.id.btnFeedback).visibility = View.GONE
      findViewById<Button>(R.id.btnChangePwd).visibility = View.GONE
      findViewById<Button>(R.id.btnSave).visibility = View.GONE
    }

    // The first load always shows the "self" channel with the current filters.
    getUserVideos(user!!.id!!.toString(), "self",book,from,to)

    // Each channel button highlights itself and then reloads the grid with its type: "self",
    // "like" or "topic".
    findViewById<TextView>(R.id.btnMineChannel).setOnClickListener { view ->
      initButtonColors(view as TextView)
      getUserVideos(user!!.id!!.toString(), "self",book,from,to)
    }

    findViewById<TextView>(R.id.btnLikeChannel).setOnClickListener { view ->
      initButtonColors(view as TextView)
      getUserVideos(user!!.id!!.toString(), "like",book,from,to)
    }

    findViewById<TextView>(R.id.btnFollowChannel).setOnClickListener { view ->
      initButtonColors(view as TextView)
      getUserVideos(user!!.id!!.toString(), "topic",book,from,to)
    }
  }


  private fun getUser(userid: String) {
    NetCall.getInstance().getUser(userid, GetUserCallback(this))
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only a successful pick with returned data is handled. Cancelling leaves the old photo.
    if(requestCode == 0 && resultCode == RESULT_OK && data != null){
      val selectedImage: Uri? = data.data

      // The whole image is decoded and then scaled to 60x60 without filtering, the same size
      // Picasso uses for the remote photo.
      var selectedImageBitmap  = MediaStore.Images.Media.getBitmap(contentResolver, selectedImage);
      selectedImageBitmap = Bitmap.createScaledBitmap(selectedImageBitmap, 60,60,false)
      findViewById<CircleImageView>(R.id.headPhoto).setImageBitmap(selectedImageBitmap);

      // The PNG is written to the app's external files directory and overwrites the previous pick
      // of the same name.
      var photoFile = File(getExternalFilesDir(null), HEAD_FILE)
      val foStream = FileOutputStream(photoFile)
      selectedImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, foStream)
      foStream.flush()
      foStream.close()
      // The key uses the userid field rather than the id of the loaded user. For example, userid
      // "42" gives <app><users>/head-42.png.
      val objectKey = GV.app_path + GV.users_path + "/head-" + userid + ".png"
      val filePath = photoFile.absolutePath
      // to aliyun
      uploadToAliyunOss(objectKey,filePath)
    }
  }

  /**
   * Returns quietly when no OSS client exists. Otherwise it starts an asynchronous put into the
   * "my-hangzhou" bucket, with progress reporting and a completion callback that gets the local
   * file path.
   */
  fun uploadToAliyunOss(objectKey:String,filePath:String){
    val oss = ac.ossClient
    if(oss == null) {
      Log.d(TAG, "uploadToAliyunOss quit coz no ossClient initialized")
      return
    }
    Log.d(TAG, "objectKey is " +objectKey)
    Log.d(TAG, "filePath is " +filePath)
    val put = PutObjectRequest("my-hangzhou",objectKey,filePath)
    put.progressCallback = UploadProgressCallback()
    oss.asyncPutObject(put, UploadCompletedCallback(filePath))
  }


  /**
   * All three channel tabs are reset to grey text on black, and then the active one is drawn black
   * on yellow.
   */
  private fun initButtonColors(activeButton: TextView) {
    findViewById<TextView>(R.id.btnMineChannel).setBackgroundColor(resources.getColor(R.color.font_black))
    findViewById<TextView>(R.id.btnLikeChannel).setBackgroundColor(resources.getColor(R.color.font_black))
    findViewById<TextView>(R.id.btnFollowChannel).setBackgroundColor(resources.getColor(R.color.font_black))

    findViewById<TextView>(R.id.btnMineChannel).setTextColor(resources.getColor(R.color.font_grey))
    findViewById<TextView>(R.id.btnLikeChannel).setTextColor(resources.getColor(R.color.font_grey))
    findViewById<TextView>(R.id.btnFollowChannel).setTextColor(resources.getColor(R.color.font_grey))

    activeButton.setBackgroundColor(resources.getColor(R.color.yellow))
    activeButton.setTextColor(resources.getColor(R.color.font_black))

  }

  /**
   * A signed-out user is sent to the login flow, and no follow request is made.
   */
  fun followStar() {
    if (!session.isLoggedIn()) {
      session.login()
      return
    }
    // add follow
    NetCall.getInstance().followStar(user!!.id!!.toString(), FollowStarCallback(this))
  }

  fun blockUser() {
    NetCall.getInstance().blockOrReportUser(user!!.id!!.toString(), "block", BlockUserCallback(this))
  }


  /**
   * This restores the menu value captured in onCreate whenever the screen resumes.
   */
  override fun onResume() {
    super.onResume()
    if (originalMenu != null) {
      ac.currentMenu = originalMenu!!
    }
  }

  private fun setSaveButton() {
    findViewById<Button>(R.id.btnSave).setOnClickListener(SaveListener(this))
  }

  /**
   * The type selects the list ("self", "like" or "topic"), and the results go to
   * GetUserVideosCallback.
   */
  private fun getUserVideos(userId: String, type:String, book:String, from:String, to:String) {
    Log.e(TAG,"getUserVideos userId " + userId)
    NetCall.getInstance().getUserVideos(userId, type, book, from, to, GetUserVideosCallback(this))
  }

  private fun getUserShoppings(userId: String) {
    NetCall.getInstance().getUserShoppings(userId, GetUserShoppingsCallback(this))
  }

}
