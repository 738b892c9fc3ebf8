package com.telvitra.android.login;

import android.os.Bundle;

import com.telvitra.android.R;
import com.telvitra.android.base.BaseActivity;

/**
 * Hosts the login flow in R.id.container. With GO_TO_LOGIN true the login screen opens over the
 * start screen, so back returns to it.
 */
public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, StartFragment.newInstance())
                    .commit();
            if (getIntent().getBooleanExtra("GO_TO_LOGIN", false)) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, LoginFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
            }
        }
    }
}
