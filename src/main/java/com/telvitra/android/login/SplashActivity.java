/*
 * Splash screen that hides the status bar and shows its layout. After two seconds it opens
 * StartActivity with a fade, forwarding this activity's intent extras, then finishes itself.
 * onDestroy removes the pending callback so the launch does not run after the activity is gone.
 */
package com.telvitra.android.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.telvitra.android.App;
import com.telvitra.android.R;
import com.telvitra.android.utils.Utils;

public class SplashActivity extends AppCompatActivity {

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.hideStatusBar(this);
        setContentView(R.layout.activity_splash);

        handler = new Handler();
        handler.postDelayed(() -> {
            try {
                // putExtras copies every extra from the launching intent onto the StartActivity
                // intent.
                startActivity(new Intent(App.getInstance(), StartActivity.class).putExtras(getIntent()),
                        ActivityOptionsCompat.makeCustomAnimation(App.getInstance(), android.R.anim.fade_in, android.R.anim.fade_out).toBundle());
            } catch (IllegalArgumentException e) {
                // If the animation options are rejected, StartActivity starts without the fade and
                // without the forwarded extras.
                startActivity(new Intent(App.getInstance(), StartActivity.class));
            }
            finish();
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Passing null removes every callback and message queued on this handler, including
            // the delayed launch.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
