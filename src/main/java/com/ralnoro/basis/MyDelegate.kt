/*
 * Each call opens the "weshow_model" preferences file in private mode and builds a Gson that
 * formats dates to the minute. saveValue serializes the value and commits it, and loadValue parses
 * the stored string back into the reified type. Both methods declare their own T, which shadows
 * the class parameter.
 */
package com.ralnoro.basis

import android.content.Context
import android.util.Log
import com.google.gson.Gson

// Stores values as JSON strings in shared preferences under the given key
class MyDelegate<T>(val context: Context, val key: String) {
    val TAG = "MyDelegate"
    var PRIVATE_MODE = Context.MODE_PRIVATE
    val PREF_NAME = "weshow_model"

    fun <T> saveValue(value:T?) {
        val sharedPreferences = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE)
        val editor = sharedPreferences.edit()
        val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
        if (value == null) {
            // Passing null to putString removes the key, so a later load sees it as missing.
            editor.putString(key, null)
            Log.d(TAG, "mylife save key is " + key + ", value is null")
        } else {
            val s = gson.toJson(value)
            editor.putString(key, s)
            Log.d(TAG, "mylife save key is " + key + ", value is " + s)
        }
        editor.commit()
    }

    inline fun <reified T> loadValue(): T? {
        val sharedPreferences = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE)
        val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
        val s = sharedPreferences.getString(key, null)
        Log.d(TAG, "mylife load key is " + key + ", load string is " + s)
        // A missing or empty string gives null. Stored dates must match the same minute-precision
        // pattern for parsing to succeed.
        return if (s!=null && s!="")  gson.fromJson(s, T::class.java) else null
    }
}
