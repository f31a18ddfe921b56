/*
 * Keeps the login state in a private preferences file. createLoginSession writes mobile, id, role
 * and token together, each getter returns its value or null when missing, and logoutUser clears
 * the whole file. Being logged in means only that a token is stored.
 */
package com.ralnoro.basis;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnoro.login.LoginSms;

/** The logged-in user's session (token, id, role, mobile), kept in SharedPreferences across restarts. */
public class SessionManager {
    private static final String PREF_NAME = "weshow_session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_ID = "id";
    private static final String KEY_ROLE = "role";
    private static final String KEY_MOBILE = "mobile";

    private final Context context;
    private final SharedPreferences pref;

    public SessionManager(Context context) {
        // The application context outlives any screen, which is why login() has to add
        // FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
        this.pref = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void createLoginSession(String mobile, String userId, String role, String token) {
        // apply saves in the background, while the getters see the new values at once from the
        // in-memory copy.
        pref.edit().putString(KEY_MOBILE, mobile).putString(KEY_ID, userId)
                .putString(KEY_ROLE, role).putString(KEY_TOKEN, token).apply();
    }

    public boolean isLoggedIn() {
        return getToken() != null;
    }

    /** Opens the login screen. */
    public void login() {
        Intent intent = new Intent(context, LoginSms.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void logoutUser() {
        // clear removes every key in this file, so all four getters return null afterwards and
        // isLoggedIn turns false.
        pref.edit().clear().apply();
    }

    public String getToken() {
        return pref.getString(KEY_TOKEN, null);
    }

    public String getId() {
        return pref.getString(KEY_ID, null);
    }

    public String getRole() {
        return pref.getString(KEY_ROLE, null);
    }

    public String getMobile() {
        return pref.getString(KEY_MOBILE, null);
    }
}
