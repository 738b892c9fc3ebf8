/*
 * Each subclass writes the shared App flag. When one activity opens another, the first pauses
 * before the second resumes, so the flag ends up true.
 */
package com.telvitra.android.base;

import androidx.appcompat.app.AppCompatActivity;

import com.telvitra.android.App;

/**
 * Keeps App.isForeground true while the activity is resumed.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().isForeground = true;
    }

    @Override
    protected void onPause() {
        App.getInstance().isForeground = false;
        super.onPause();
    }
}
