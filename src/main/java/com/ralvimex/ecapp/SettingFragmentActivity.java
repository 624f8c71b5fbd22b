/*
 * Shows one switch that mirrors CryptoConfig.pushEnabled. Every change is written both to that
 * field and to app_prefs under PUSH_ENABLED, where MainApplication reads it back on the next
 * start.
 */
package com.ralvimex.ecapp;

import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import app.support.CryptoConfig;

public class SettingFragmentActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    public static final String PUSH_ENABLED = "push_enabled";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        final CompoundButton pushSwitch = findViewById(R.id.push_switch);
        // The state is set before the listener is attached, so this initial value is not written
        // back as a change.
        pushSwitch.setChecked(CryptoConfig.pushEnabled);
        pushSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
        CryptoConfig.pushEnabled = isChecked;
        CryptoConfig.prefsEditor.putBoolean(PUSH_ENABLED, isChecked);
        // commit writes synchronously, so the value is stored before this returns and a restart
        // right after still finds it.
        CryptoConfig.prefsEditor.commit();
    }
}
