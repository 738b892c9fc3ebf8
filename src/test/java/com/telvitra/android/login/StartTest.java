/*
 * Checks where a launch leads. launch builds SplashActivity with the given intent, advances the
 * main looper two seconds and returns the StartActivity started next. With no session, that screen
 * shows the version, both auth buttons and two links. With a stored session, it forwards at once
 * to the main screen for the account type and passes the push extras on.
 */
package com.telvitra.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.telvitra.android.AppTestBase;
import com.telvitra.android.R;
import com.telvitra.android.main.MainActivity;
import com.telvitra.android.psychic.PsychicMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class StartTest extends AppTestBase {

    private StartActivity launch(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Two seconds of main-looper time lets the splash screen's delayed step run before the
        // next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return next(splash, StartActivity.class);
    }

    @Test
    public void launchShowsTheStartScreenWithItsLinks() {
        StartActivity start = launch(new Intent());
        String shown = texts(start.findViewById(R.id.container));
        assertTrue(shown, shown.contains("v1.3.2 (49)"));
        assertTrue(shown, shown.contains(start.getString(R.string.sign_in)) && shown.contains(start.getString(R.string.sign_up)));

        TextView prompt = start.findViewById(R.id.tvPrompt);
        // The prompt's text has exactly two clickable spans: the first opens the terms-of-use URL
        // and the second the privacy-policy URL. Each URL is read as the data of the started
        // intent.
        ClickableSpan[] links = ((Spanned) prompt.getText()).getSpans(0, prompt.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(prompt);
        assertEquals(StartFragment.URL_TERMS_OF_USE, shadowOf(start).getNextStartedActivity().getDataString());
        links[1].onClick(prompt);
        assertEquals(StartFragment.URL_PRIVACY_POLICY, shadowOf(start).getNextStartedActivity().getDataString());
    }

    @Test
    public void aStoredSessionGoesStraightToItsMainScreenWithThePushExtras() {
        // login leaves a stored session, so this launch skips the sign-in choice.
        login(newClient());
        StartActivity start = launch(new Intent().putExtra("conversation", "c-1").putExtra("sender", "s-1"));
        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("c-1", main.getStringExtra("conversation"));
        assertEquals("s-1", main.getStringExtra("sender"));
        assertTrue(start.isFinishing());

        login("luna@example.com");
        start = launch(new Intent());
        // A psychic session leads to PsychicMainActivity instead.
        assertEquals(PsychicMainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
