/*
 * Runs once per process before any activity starts. It publishes the application context and opens
 * the app_prefs store, then restores the saved login and push flag into CryptoConfig's shared
 * static fields.
 */
package com.ralvimex.ecapp;

import android.app.Application;
import android.content.Context;

import app.support.CryptoConfig;
import common.AppContextHolder;

public class MainApplication extends Application {
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        AppContextHolder.instance = new AppContextHolder(context);
        // prefs must be set first because the editor and both reads below come from it, and
        // SettingFragmentActivity commits through that same editor.
        CryptoConfig.prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        CryptoConfig.prefsEditor = CryptoConfig.prefs.edit();
        // The login that MainWebClient.onPageFinished keeps from the User_Auth cookie.
        CryptoConfig.encryptionPayload = CryptoConfig.prefs.getString("User_Auth", "");
        CryptoConfig.pushEnabled = CryptoConfig.prefs.getBoolean(SettingFragmentActivity.PUSH_ENABLED, false);
    }
}
