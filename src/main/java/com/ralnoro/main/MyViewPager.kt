package com.ralnoro.main

import android.content.Context
import android.util.AttributeSet
import me.kaelaela.verticalviewpager.VerticalViewPager

/**
 * The feed's vertical pager (play_activity's vertical_viewpager): one PlayFragment per page.
 */
class MyViewPager(context: Context, attrs: AttributeSet?) : VerticalViewPager(context, attrs)
