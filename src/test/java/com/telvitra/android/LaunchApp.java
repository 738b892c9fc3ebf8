package com.telvitra.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.telvitra.android.login.SplashActivity;
import com.telvitra.android.login.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The app's start, for the README: launches SplashActivity in Robolectric with the App from the
 * manifest, against the backend named by -Dapi.url, and prints the screen it reaches.
 */
public class LaunchApp extends AppTestBase {

    @Test
    public void launch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity screen = next(splash, StartActivity.class);
        System.out.println("Backend: " + System.getProperty("api.url") + "\nScreen reached: "
                + screen.getClass().getSimpleName() + "\n--- it shows ---\n" + texts(screen.getWindow().getDecorView()));
    }
}
