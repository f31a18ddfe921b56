package com.ralnoro.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Window
import com.ralnoro.basis.AppController
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.weshow.study.R

class SplashActivity : Activity(), Runnable {
    private val TAG = SplashActivity::class.java.simpleName
    val ac = AppController.getInstance()
    val mHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because requesting a window feature after content is
        // set throws.
        this.window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        setContentView(R.layout.splash)
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        // run() finishes the splash, so when MainActivity finishes the app quits instead of
        // coming back here and launching MainActivity again.
        mHandler.postDelayed(this, 1000)
    }

    override fun onPause() {
        super.onPause()
        // Leaving within the second drops the pending start; a resume posts it again.
        mHandler.removeCallbacks(this)
    }

    override fun run() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
