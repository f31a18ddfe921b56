/*
 * Hosts a vertically swiped feed of play pages and drives its startup. onCreate asks for location
 * permission; once it is granted, a Baidu location client and a two-second fallback timer both
 * feed the model's location LiveData. The first location to arrive triggers one getInitialValues
 * request. A successful reply stores the CDN URL, the current user and the country, and may offer
 * an upgrade. Saving the country wakes the country observer, which loads the video lists and, once
 * the CDN URL is known, builds the pager, top menu and bottom navigation. The two done-flags keep
 * each stage to a single run, and taps and menu clicks then act on the adapter's current fragment
 * or switch ac.currentMenu.
 */
package com.ralnoro.main

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MyLocation
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.domain.Video
import com.ralnoro.profile.ProfileActivity
import com.ralnoro.weshow.study.R

import com.google.gson.Gson

import java.io.IOException
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.play_activity.*

import me.kaelaela.verticalviewpager.VerticalViewPager
import me.kaelaela.verticalviewpager.transforms.DefaultTransformer

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * The permissions library generates getLocationWithPermissionCheck and the two-argument
 * onRequestPermissionsResult dispatcher from the annotated methods below.
 */
@RuntimePermissions
class MainActivity : FragmentActivity() {

    internal val TAG = "MainActivity"
    /**
     * Shared app state read and written throughout: currentMenu, currentUser, gotoActivityClass,
     * mainActivity and the video lists.
     */
    internal var ac = AppController.getInstance()
    /**
     * LiveData holder for location and country; the two observers in onCreate chain startup
     * through it.
     */
    val model = ac.model
    private var session = ac.session
    /**
     * Retry budget for getInitialValues network failures. Each onFailure lowers it by one, so a
     * start of 5 allows the first call plus four retries. It is never reset.
     */
    internal var databaseConnectionTries = 5
    /**
     * Created in initPlayFragments; the pager touch listener dereferences it with !!, so that
     * listener must not be attached before it exists.
     */
    private var mDetector: GestureDetectorCompat? = null
    public var verticalViewPager: VerticalViewPager? = null
    /**
     * Time of the last back press that showed the quit toast; a second press within 2000 ms of it
     * finishes the activity.
     */
    private var exitTime: Long = 0

    /**
     * Built in initPlayFragments; its currentFragment is the page that taps, recording and
     * tapPlayOrStop pause or resume.
     */
    public var sliderAdapter: PlaySliderAdapter? = null
    /**
     * Fallback timer from fixCountryIfCanNotGetLocation, cancelled on its first tick.
     */
    internal var timer: Timer? = null
    private lateinit var googleLocationClient: FusedLocationProviderClient

    /**
     * Created in getLocationViaBaidu; stopped once a reading with both city and address is saved,
     * or in onDestroy.
     */
    public var baiduLocationClient: LocationClient? = null
    public var baiduLocationListener: BDAbstractLocationListener? = null

    /**
     * Top-menu TextView picked by the last tab click; gotoMenu reads its tag as the new menu name.
     */
    private var gotoMenuView: TextView? = null

    /**
     * Set once the pager is built, so the country observer builds it at most once and onResume
     * knows the top menu views exist.
     */
    public var initializePlayFragmentsDone: Boolean = false
    /**
     * Guards against more than one getInitialValues request in flight; failure paths reset it so a
     * later location emission can try again.
     */
    public var getInitialValuesDone: Boolean = false

    var timesToTry = 5

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A window feature must be requested before any content is set, and setContentView only
        // runs later in initPlayFragments.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)

        verticalViewPager = findViewById(R.id.vertical_viewpager)
        // Runs getLocation at once if both location permissions are held; otherwise it requests
        // them, and the answer comes back through onRequestPermissionsResult.
        getLocationWithPermissionCheck()

        /*
         * getInitialValues runs only once, for the first location that arrives;
         * the location comes from baidu, or the default one if none is saved in time
         */

        model.loadLocation().observe(this, Observer { myLocation ->

            if (myLocation != null && !getInitialValuesDone) {
                // Set before the network call so further Baidu updates, which arrive every few
                // seconds, do not start a second request while this one runs.
                getInitialValuesDone = true
                // Any field the location lacks is replaced by the matching GV default, so the
                // server always gets four non-null strings.
                val code = myLocation.countryCode ?: GV.default_country_code
                val country = myLocation.country ?: GV.default_country
                val city = myLocation.city ?: GV.default_city
                val address = myLocation.address ?: GV.default_address
                getInitialValues(code, country, city, address)

            } else
                Log.d(TAG, "location observe return because, location null ${myLocation == null} getInitialValuesDone $getInitialValuesDone ")

        })

        // Fires when getInitialValues saves the country from the server reply; that save is what
        // opens the feed.
        model.loadCountry().observe(this, Observer { country ->

            if (country != null && !initializePlayFragmentsDone) {

                // Browse is always loaded. A logged-in user also gets Audit (admin or auditor) or
                // Message (anyone else), the same split setTopMenuForRole uses for the visible
                // tab.
                ac.loadVideos("Browse")

                if (session.isLoggedIn()) {
                    if (session.getRole() == "admin" || session.getRole() == "auditor")
                        ac.loadVideos("Audit")
                    else
                        ac.loadVideos("Message")
                }

                // The success path sets cdn_url before it saves the country, so this is normally
                // non-empty. If it is empty, the flag stays false and a later country emission can
                // build the pager.
                if (GV.cdn_url != "") {
                    initializePlayFragmentsDone = true
                    initPlayFragments()
                    // Registered only after the pager exists.
                    ac.mainActivity = this
                }

            } else Log.d(TAG, "kkkk observer country null or init done")
        })

    }

    /**
     * Sends the location to the server and handles the reply on OkHttp's callback thread, using
     * runOnUiThread for any UI work. Network failures retry at once until databaseConnectionTries
     * runs out. An unreadable reply or a fail status resets getInitialValuesDone. Success
     * publishes the reply through GV, ac and the model.
     */
    fun getInitialValues(countryCode: String, country: String, city: String, address: String) {

        Log.d(TAG, "getInitialValues")

        NetCall.getInstance().getInitialValues(

            countryCode, country, city, address, object : Callback {

                override fun onFailure(call: Call?, e: IOException?) {

                    Log.e(TAG, "$e")

                    // Starting from 5, failures one to four each retry immediately with no delay;
                    // the fifth failure brings it to 0 and gives up.
                    databaseConnectionTries -= 1

                    if (databaseConnectionTries > 0)
                        getInitialValues(countryCode, country, city, address)

                    else {
                        Log.e(TAG, "getInitialValues failure" + e)
                        getInitialValuesDone = false
                    }
                }

                override fun onResponse(call: Call?, response: Response?) {

                    // A null response or body gives null here; Gson then returns null, so rd stays
                    // null and neither status branch below runs.
                    val jsondata = response?.body()?.string()
                    var rd: ReplyData? = null

                    try {
                        // The date format must match the server's timestamps, or the parse throws
                        // and startup stops in the catch below.
                        rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(jsondata, ReplyData::class.java)
                    } catch (e: Exception) {
                        Log.e(TAG, jsondata)
                        Log.e(TAG, "getInitialValues json " + e.toString())
                        getInitialValuesDone = false

                        return
                    }

                    // if system not ready
                    if (rd?.status == ReplyData.Status.fail) {
                        // The dialog must be built on the UI thread. It cannot be cancelled, and
                        // OK closes the activity, so the user cannot go further.
                        runOnUiThread() {
                            Log.d(TAG, "getInitialValues failed")
                            AlertDialog.Builder(this@MainActivity)
                                .setPositiveButton(R.string.dialog_ok) { dialog, which -> finish() }
                                .setCancelable(false)
                                .setMessage(R.string.city_not_running)
                                .show()
                        }

                        getInitialValuesDone = false
                        return
                    }

                    // Null-safe status check: a null rd or status compares as null and is skipped.
                    if (rd?.status ?: null == ReplyData.Status.success) {

                        runOnUiThread() {

                            // Order matters: cdn_url must be set before saveCountry below fires
                            // the country observer, which builds the pager only when the URL is
                            // non-empty.
                            GV.cdn_url = rd!!.cdn_url

                            Log.d(TAG, "kkkk " + GV.cdn_url)

                            ac.currentUser = rd!!.user

                            // The version check is skipped when the server sends no version.
                            if (rd!!.app_version != null) checkVersion(rd!!.app_version!!)

                            model.saveCountry(rd!!.country)

                            getInitialValuesDone = true

                        }

                    }
                }
            }
        )

    }

    /**
     * Replaces the startup window with the feed layout; the synthetic views used here and later
     * (vertical_viewpager, navigation, topmenu_*) only resolve after this setContentView.
     */
    private fun initPlayFragments() {

        setContentView(R.layout.play_activity)

        // The pager touch listener forwards every event to this detector, whose single-tap
        // callback toggles playback.
        mDetector = GestureDetectorCompat(this, MyGestureListener())

        sliderAdapter = PlaySliderAdapter(this, supportFragmentManager)
        vertical_viewpager.adapter = sliderAdapter
        vertical_viewpager.setPageTransformer(false, DefaultTransformer())
        vertical_viewpager.setCurrentItem(0, true)
        vertical_viewpager.setOnTouchListener(mOnVerticalViewPagerTouchListener)

        // The Story menu gets offscreen limit 0 and no bottom-navigation listener; every other
        // menu keeps one neighbour page alive and wires the navigation bar.
        if (ac.currentMenu == "Story") vertical_viewpager.setOffscreenPageLimit(0)
        else {
            navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
            navigation.background.setAlpha(10)

            vertical_viewpager.setOffscreenPageLimit(1)
        }

        // Sets which of Message or Audit is shown and attaches its click listener; the Browse
        // listener is attached below.
        setTopMenuForRole()

        // All three tabs are greyed first, and then only the tab matching ac.currentMenu is turned
        // white.
        topmenu_browse.setTextColor(resources.getColor(R.color.font_grey))
        topmenu_message.setTextColor(resources.getColor(R.color.font_grey))
        topmenu_audit.setTextColor(resources.getColor(R.color.font_grey))

        if (ac.currentMenu == "Browse") {

            topmenu_browse.setTextColor(resources.getColor(R.color.colorWhite))

        } else if (ac.currentMenu == "Message") {
            topmenu_message.setTextColor(resources.getColor(R.color.colorWhite))

        } else if (ac.currentMenu == "Audit") {
            topmenu_audit.setTextColor(resources.getColor(R.color.colorWhite))
        }

        topmenu_browse.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ac.gotoActivityClass = null
                gotoMenuView = findViewById(R.id.topmenu_browse)
                gotoMenu()
            }
        })

    }

    /**
     * Switches the feed to the tab in gotoMenuView. A logged-out user is always sent to Browse.
     * The tab's tag string becomes ac.currentMenu, so it must equal the names compared elsewhere,
     * such as "Browse".
     */
    private fun gotoMenu() {
        if (gotoMenuView == null) return

        if (!session.isLoggedIn()) gotoMenuView = topmenu_browse

        topmenu_browse.setTextColor(resources.getColor(R.color.font_grey))
        topmenu_message.setTextColor(resources.getColor(R.color.font_grey))
        topmenu_audit.setTextColor(resources.getColor(R.color.font_grey))

        gotoMenuView!!.setTextColor(resources.getColor(R.color.colorWhite))

        ac.currentMenu = gotoMenuView!!.tag.toString()
        // The adapter is told the data changed so it rebuilds pages for the new menu; the pager
        // then moves to the position ac holds for that menu.
        vertical_viewpager.adapter!!.notifyDataSetChanged()
        vertical_viewpager.setCurrentItem(ac.getMyPosition(), true)
    }

    /**
     * Moves one page past the position ac holds for the current menu.
     */
    fun gotoNext() {
        vertical_viewpager.setCurrentItem(ac.getMyPosition() + 1, true)
    }

    /**
     * Returns true for the three handled items so the bar shows them selected. Home does nothing,
     * and any other id returns false.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->

        when (item.itemId) {

            R.id.navigation_home -> {
                return@OnNavigationItemSelectedListener true
            }

            R.id.navigation_recording -> {

                if (!session.isLoggedIn()) session.login()
                else {

                    // Opening the sheet pauses the current page, and manualPausing marks the pause
                    // as the user's.
                    BottomSheetPlayVideo().show(supportFragmentManager, "bottomSheetAction")

                    sliderAdapter?.let { it.currentFragment?.pauseAllIfAvailable() }
                    sliderAdapter?.let { it.currentFragment?.manualPausing = true }

                }

                return@OnNavigationItemSelectedListener true
            }

            R.id.navigation_profile -> {

                // The profile needs both a session and the user object from the getInitialValues
                // reply; if either is missing, a login is started.
                if (!session.isLoggedIn()) session.login()
                else if (ac.currentUser == null) session.login()
                else {
                    val intent = Intent(this, ProfileActivity::class.java)
                    intent.putExtra("userid", ac.currentUser!!.id.toString())
                    startActivity(intent)
                }

                return@OnNavigationItemSelectedListener true
            }

        }
        false
    }

    /**
     * Feeds each event to the gesture detector and returns false, so the pager still receives it
     * and can swipe. In Story mode tapPlayOrStop is called for every event this listener gets, not
     * only taps.
     */
    private val mOnVerticalViewPagerTouchListener = View.OnTouchListener { view, event ->

        mDetector!!.onTouchEvent(event)

        // 这是个恶心的逻辑，onTouchEvent在用户点击这个story的时候是被拦截了的，所以在这里加上
        if (ac.currentMenu == "Story") {
            Log.d(
                TAG, "tap in Story case,onTouchEvent won't get through, it's got" +
                        " intercepted, so do the following to play_activity or stop"
            )
            tapPlayOrStop()
        }

        false

    }

    /**
     * Consumes back presses. Outside Story: exitTime starts at 0, so the first press always shows
     * the toast. With a toast at time t, another press at t+1500 finishes the activity, while one
     * at t+2500 shows the toast again.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_DOWN) {

            // on the Story page back quits at once, elsewhere it has to be pressed twice
            if (ac.currentMenu != "Story" && System.currentTimeMillis() - exitTime > 2000) {
                Toast.makeText(applicationContext, resources.getString(R.string.pa_click_again_quit), Toast.LENGTH_SHORT).show()
                exitTime = System.currentTimeMillis()
            } else finish()

            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        Log.i(TAG, "play activity onresume")

        super.onResume()
        // A login from the feed comes back here: the top menu follows the session's role.
        if (initializePlayFragmentsDone) setTopMenuForRole()
    }

    override fun onDestroy() {
        // the location client would go on reporting to this screen's listener
        baiduLocationClient?.stop()
        super.onDestroy()
    }

    /**
     * Admins and auditors see the Audit tab and everyone else sees Message. The click listener is
     * replaced on every call, and it checks login again because the session can change between
     * setup and the click.
     */
    private fun setTopMenuForRole() {
        if (session.isLoggedIn() && (session.getRole() == "admin" || session.getRole() == "auditor")) {
            topmenu_message.setVisibility(View.GONE)
            topmenu_audit.setVisibility(View.VISIBLE)

            topmenu_audit.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    ac.gotoActivityClass = null
                    gotoMenuView = findViewById(R.id.topmenu_audit)

                    if (!session.isLoggedIn()) session.login()
                    else gotoMenu()
                }
            })

        } else {
            topmenu_message.setVisibility(View.VISIBLE)
            topmenu_audit.setVisibility(View.GONE)

            topmenu_message.setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    ac.gotoActivityClass = null
                    gotoMenuView = findViewById(R.id.topmenu_message)

                    if (!session.isLoggedIn()) session.login()
                    else gotoMenu()
                }
            })
        }
    }

    /**
     * Counts the page as playing if its video player will play when ready, its audio player is
     * playing, or its slide timer runs. A playing page is paused and marked as paused by hand.
     * Otherwise any speaking TTS is stopped first, so it does not overlap the resumed media, and
     * the page plays with the manual flag cleared.
     */
    fun tapPlayOrStop() {
        sliderAdapter?.let { it ->
            it.currentFragment?.let {
                if (it.videoPlayer != null && it.videoPlayer!!.getPlayWhenReady()
                    || it.audioPlayer != null && it.audioPlayer!!.isPlaying()
                    || it.slideTimerRunning
                ) {
                    it.pauseAllIfAvailable()
                    it.manualPausing = true
                } else {
                    if (it.tts != null && it.tts!!.isSpeaking()) it.tts?.stop()
                    it.playAllIfAvailable()
                    it.manualPausing = false
                }
            }

        }

    }

    /**
     * Only single taps are handled; returning super's result lets the detector go on as normal.
     */
    inner class MyGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            Log.d(TAG, "tap in non-Story case, play_activity or stop")
            tapPlayOrStop()
            return super.onSingleTapUp(e)
        }

    }

    /**
     * Asks for the instance ID asynchronously. A failure is logged and dropped, and on success
     * only whether a token arrived is logged.
     */
    fun getFirebaseMsgToken() {
        val firebase = FirebaseInstanceId.getInstance()
        firebase.instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "getInstanceId failed", task.getException())
                    return
                }

                // Get new Instance ID token
                var mytoken = task.getResult()?.token

                Log.d(TAG, "token received " + (mytoken != null))

            }
        })
    }

    /**
     * Runs only with both location permissions. It starts Baidu updates and the two-second
     * fallback side by side, and whichever saves a location first starts getInitialValues.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun getLocation() {

        getLocationViaBaidu()

        fixCountryIfCanNotGetLocation()
    }

    /**
     * Passes the result to the generated dispatcher, which calls getLocation or the denied or
     * never-ask handler.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Without location permission the activity closes.
     */
    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun onLocationDenied() {
        finish()

    }

    /**
     * Continues the permission request at once without showing any explanation.
     */
    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun showRationaleForLocation(request: PermissionRequest) {
        request.proceed()
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun onLocationNeverAskAgain() {

        AlertDialog.Builder(this)
            .setPositiveButton(R.string.dialog_ok) { dialog, which -> finish() }
            .setCancelable(false)
            .setMessage(R.string.permission_gps_never_ask_again)
            .show()
    }

    private fun showRationaleDialog(@StringRes messageResId: Int, request: PermissionRequest) {

        request.proceed()
    }

    /**
     * Creates the client and registers a listener that writes readings into the model's location
     * LiveData. It starts with high accuracy, address lookup and automatic updates at most every
     * 5000 ms.
     */
    fun getLocationViaBaidu() {

        Log.d(TAG, "location use baidu")

        baiduLocationClient = LocationClient(applicationContext)

        // keeps receiving updates; stops once a full address has been saved
        baiduLocationListener = (object : BDAbstractLocationListener() {
            override fun onReceiveLocation(location: BDLocation) {

                Log.d(TAG, "baidu location onReceive")

                // baidu sometimes can't got location, return null
                if (location?.getCountryCode() == null || location?.getCountry() == null) {
                    Log.d(TAG, "baidu location receive null location/countryCode/country, don't worry, fixCountryIfCanNotGetLocation later")
                    return
                }

                try {

                    // This is null when nothing has been saved yet; the country code checked above
                    // is non-null, so the first reading never matches and is always saved.
                    val oldv = model.loadLocation().getValue()

                    // A reading counts as unchanged when the country and code match, the address is
                    // empty or the same, and it lacks a city or an address. This avoids re-saving
                    // and waking the observers with identical values; a full reading is saved and
                    // stops the client.
                    if (location?.getCountryCode() == oldv?.countryCode && location?.getCountry() == oldv?.country
                        && (location?.getAddrStr() == null || location?.getAddrStr() == "" || location?.getAddrStr() == oldv?.address)
                        && (location?.getCity() == null || location?.getCity() == "" || location?.getAddrStr() == null || location?.getAddrStr() == "")
                    )
                        Log.d(
                            TAG, "baidu location same as old value, continue to retrieve new values "
                                    + location?.getCountry() + " " + location?.getCity() + " " + location?.getAddrStr()
                        )
                    else {

                        val myLocation = MyLocation()
                        myLocation.country = location?.getCountry()
                        myLocation.countryCode = location?.getCountryCode()
                        // A missing city falls back to the default. A missing address becomes
                        // country and city joined by a space, such as "C X" for country "C" and
                        // city "X".
                        myLocation.city = location?.getCity() ?: GV.default_city
                        myLocation.address = location?.getAddrStr() ?: (myLocation.country + " " + myLocation.city)

                        Log.d(TAG, "baidu location, save " + location?.getCountryCode() + " to model")
                        model.saveLocation(myLocation)

                        // The client stops only when both city and address are non-empty; partial
                        // readings keep it reporting.
                        if (location?.getCity() != null && location?.getCity() != "" && location?.getAddrStr() != null && location?.getAddrStr() != "") {
                            baiduLocationClient!!.stop()
                            Log.d(TAG, "baidu location, got full address, stop")
                        }

                    }
                } catch (e: Exception) {
                    // Exceptions are logged and swallowed so the listener stays registered for the
                    // next reading.
                    Log.e(TAG, "" + e.toString())
                }
            }
        })

        baiduLocationClient!!.registerLocationListener(baiduLocationListener)

        val option: LocationClientOption = LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)
        option.setIgnoreKillProcess(true)
        // Address lookup must be on, or getCity and getAddrStr have nothing to return.
        option.setIsNeedAddress(true)
        option.setIsNeedLocationPoiList(true) // 可选,设置是否需要POI结果,设置为true
        option.setIsNeedLocationDescribe(true)
        option.setOpenAutoNotifyMode(5000, 1, LocationClientOption.LOC_SENSITIVITY_HIGHT)

        baiduLocationClient!!.setLocOption(option);

        baiduLocationClient!!.start();
    }

    /**
     * Timer ticks run on a background thread, so the check hops to the UI thread to read and write
     * LiveData. The first tick, at 2 s, either finds a saved location or saves the default, and
     * cancels in both cases, so it acts once. Later Baidu readings still save, but the location
     * observer ignores them after getInitialValuesDone.
     */
    fun fixCountryIfCanNotGetLocation() {
        timer = Timer();
        val task = object : TimerTask() {
            override fun run() {
                this@MainActivity.runOnUiThread(object : Runnable {

                    override fun run() {
                        // if no location has been saved yet, use the default one
                        if (model.loadLocation().getValue() != null) {
                            timer!!.cancel()
                        } else {
                            setDefaultLocation()
                            timer!!.cancel()
                        }
                    }
                })
            }
        }

        timer!!.schedule(task, 2000L, 2000L)
    }

    /**
     * The saved default fires the location observer just as a Baidu reading would.
     */
    internal fun setDefaultLocation() {
        Log.d(TAG, "setDefaultLocation to " + GV.default_country)

        val defaultLocation = MyLocation()
        defaultLocation.countryCode = GV.default_country_code
        defaultLocation.country = GV.default_country
        defaultLocation.city = GV.default_city
        defaultLocation.address = GV.default_address
        model.saveLocation(defaultLocation)
    }

    /**
     * Runs only once both storage permissions are granted, through the wrapper the library
     * generates.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun downloadVideoWithLogo(video: Video) {
        ac.downloadVideoWithLogo(video, this)
    }

    @OnPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onExternalStorageDenied() {
        // On denial the download is dropped with a short notice.
        Toast.makeText(this, "need permission to save continue", Toast.LENGTH_SHORT).show()
    }

    @OnShowRationale(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun showRationaleForExternalStorage(request: PermissionRequest) {
        request.proceed()
    }

    @OnNeverAskAgain(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onExternalStorageNeverAskAgain() {

        // The user is sent to settings by message only; OK closes the activity.
        AlertDialog.Builder(this)
            .setPositiveButton(R.string.dialog_ok) { dialog, which -> finish() }
            .setCancelable(false)
            .setMessage("please give external storage permission in settings")
            .show()
    }

    /**
     * Prompts for an upgrade when the installed version ranks below the one the server wants. Each
     * dot-separated part of both versions must parse as an integer.
     */
    fun checkVersion(app_version: String) {

        Log.d(TAG, "checking version server want $app_version")

        // Versions are compared part by part as whole numbers, so "1.10" ranks above "1.9" and
        // "1.2.1" above "1.2".
        val sv = app_version.split(".").map { it.toInt() }

        // The installed versionName is stored in GV.appVersion for use beyond this check.
        GV.appVersion = this.getPackageManager()
            .getPackageInfo(
                "com.ralnoro.weshow.study",
                0
            ).versionName

        val cv = GV.appVersion.split(".").map { it.toInt() }
        // Missing parts count as 0, and the first unequal part decides. Example: installed "2.0"
        // against wanted "1.9.9" gives diffs [1, -9, -9]; the first non-zero value is 1, so no
        // prompt. Equal versions give 0.
        val diff = (0 until maxOf(cv.size, sv.size)).map { cv.getOrElse(it) { 0 } - sv.getOrElse(it) { 0 } }.firstOrNull { it != 0 } ?: 0

        // Only an older installed version shows the dialog.
        if (diff < 0) {
            runOnUiThread(object : Runnable {
                override fun run() {
                    val ad: android.app.AlertDialog = android.app.AlertDialog.Builder(this@MainActivity)
                        .setTitle(R.string.pa_new_version_title)
                        .setMessage(R.string.pa_new_version_msg)
                        .setPositiveButton("upgrade", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                val intent =
                                    Intent(Intent.ACTION_VIEW)
                                // Opens the store page for this package using the GV.app_market
                                // prefix, then closes the activity.
                                intent.setData(Uri.parse(GV.app_market + "com.ralnoro.weshow.study"))
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)

                                finish()

                            }
                        }).setNegativeButton("later", object : DialogInterface.OnClickListener {
                            // "Later" only closes the dialog; the check runs again the next time
                            // getInitialValues succeeds.
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                // Do nothing
                            }
                        }).setCancelable(false).create()

                    ad.show()
                }
            })
        }
    }

}
