/*
 * Activity base class that, before normal creation runs, requests the options panel window feature
 * whenever the application reports it is running on Android TV.
 */
package com.beldanix.coolip.activities;

import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.beldanix.coolip.core.CoolipApplication;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // 윈도우 기능은 super.onCreate 이전에 요청해야 한다.
        if (((CoolipApplication) getApplicationContext()).runningOnAndroidTV()) {
            requestWindowFeature(Window.FEATURE_OPTIONS_PANEL);
        }

        super.onCreate(savedInstanceState);
    }

}
