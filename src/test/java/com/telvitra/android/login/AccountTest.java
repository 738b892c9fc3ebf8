/*
 * Exercises sign-up, sign-in and password reset through StartActivity's fragments against the
 * backend. open builds a fresh StartActivity into the start field and clicks one of its buttons.
 * screen, signUp, signIn, requestPin and reset then act on that activity's container, so open must
 * have run first. Success shows in the activity started next and in the session App holds. Failure
 * shows in the dialog texts and in no next activity being started. The reset PIN is read from
 * standard output captured while the request is sent.
 */
package com.telvitra.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.telvitra.android.App;
import com.telvitra.android.AppTestBase;
import com.telvitra.android.R;
import com.telvitra.android.main.MainActivity;
import com.telvitra.android.profile.EditProfileFragment;
import com.telvitra.android.psychic.PsychicMainActivity;
import com.telvitra.android.utils.ErrorUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountTest extends AppTestBase {

    /**
     * The StartActivity from the latest open call. Each call replaces it, so asserts after a
     * helper refer to the newest screen.
     */
    private StartActivity start;

    /** The start screen, then the button with that id (sign in or sign up). */
    private View open(int button) {
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        click(screen(), button);
        return screen();
    }

    private View screen() {
        return start.findViewById(R.id.container);
    }

    private void signUp(String email, String password, String confirm) {
        View form = open(R.id.btnSignUp);
        assertTrue(top(start, R.id.container) instanceof CreateAccountFragment);
        type(form, R.id.etName, "Ann");
        type(form, R.id.etEmail, email);
        type(form, R.id.etPassword, password);
        type(form, R.id.etConfirmPass, confirm);
        click(form, R.id.btnCreateAcc);
    }

    private void signIn(String email, String password) {
        View form = open(R.id.btnSignIn);
        type(form, R.id.etEmail, email);
        type(form, R.id.etPassword, password);
        click(form, R.id.btnLogIn);
    }

    private String freeMessages() {
        // The expected free-questions text, formatted with the count 3 that a new account's dialog
        // shows.
        return start.getString(R.string.you_have_free_question_format, 3);
    }

    @Test
    public void signUpLogsInAndLeadsThroughTheFirstRunProfileAndDialogs() {
        String email = "new-" + System.nanoTime() + "@test.example";
        signUp(email, "pass12", "pass12");
        MainActivity main = next(start, MainActivity.class);
        assertTrue(start.isFinishing());
        assertEquals("Ann", App.getInstance().getSession().getUser().getName());

        // A new account first lands on the profile editor. Skipping it shows the congratulations
        // dialog, and its OK button then leads to the free-questions dialog.
        EditProfileFragment profile = (EditProfileFragment) top(main, R.id.topContainer);
        assertTrue(profile.isVisible());
        click(profile.getView(), R.id.btnSkip);
        assertTrue(dialogTexts(), dialogTexts().contains(main.getString(R.string.congratulations)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        idle();
        assertTrue(dialogTexts(), dialogTexts().contains(freeMessages()));
    }

    @Test
    public void theFirstRunProfileOutlivesARotation() {
        signUp("turn-" + System.nanoTime() + "@test.example", "pass12", "pass12");
        // The intent signUp made StartActivity start is replayed, so MainActivity gets the same
        // extras.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        idle();
        // recreate runs the activity through a configuration change; the profile editor must still
        // be on top afterwards.
        main.recreate();
        idle();
        assertTrue(top(main.get(), R.id.topContainer) instanceof EditProfileFragment);
    }

    @Test
    public void signUpErrorsShowTheirGroupOneTexts() {
        String email = "differ-" + System.nanoTime() + "@test.example";
        signUp(email, "pass12", "pass13");
        // The expected text comes from ErrorUtils itself, so the test follows whatever message
        // that mapping holds.
        assertTrue(dialogTexts(), dialogTexts().contains(ErrorUtils.getErrorMessage(1, "9", start)));
        assertEquals(null, shadowOf(start).getNextStartedActivity());
        // A failed sign-in with that email proves the rejected sign-up made no account.
        signIn(email, "pass12");
        assertTrue("no account was made", dialogTexts().contains(start.getString(R.string.error_wrong_login)));

        // newClient's email already has an account, so signing up with it gives the taken-email
        // error.
        signUp(newClient(), "pass12", "pass12");
        assertTrue(dialogTexts(), dialogTexts().contains(start.getString(R.string.error_email_taken)));
        assertEquals(null, shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void signInTakesClientsAndPsychicsToTheirMainScreens() {
        // newClient accounts have the password secret1; this sign-in relies on that.
        signIn(newClient(), "secret1");
        next(start, MainActivity.class);
        assertTrue(dialogTexts(), dialogTexts().contains(freeMessages()));

        signIn("luna@example.com", "secret1");
        next(start, PsychicMainActivity.class);
        // After this login, App holds the psychic's session.
        assertEquals("psychic", App.getInstance().getSession().getUser().getType());
    }

    @Test
    public void aWrongPasswordShowsTheLoginError() {
        signIn(newClient(), "wrong1");
        assertTrue(dialogTexts(), dialogTexts().contains(start.getString(R.string.error_wrong_login)));
        assertEquals(null, shadowOf(start).getNextStartedActivity());
        // A failed login leaves no session at all.
        assertEquals(null, App.getInstance().getSession());
    }

    /** Opens the forgot screen from login, asks for a PIN for email and returns the PIN printed (null if none). */
    private String requestPin(String email) {
        open(R.id.btnSignIn);
        click(screen(), R.id.btnForgotPass);
        assertTrue(top(start, R.id.container) instanceof ForgotFragment);
        type(screen(), R.id.etEmail, email);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The buffer's PrintStream flushes automatically, so all output is in the buffer once the
        // click returns.
        System.setOut(new PrintStream(printed, true));
        try {
            click(screen(), R.id.btnForgotPass);
        } finally {
            // System.out is restored in finally, so later output is not captured even if the click
            // throws.
            System.setOut(out);
        }
        // The email is quoted so its dots match literally. The PIN is four digits, and null is
        // returned when nothing matching was printed, as for an unknown email.
        Matcher pin = Pattern.compile("PIN for " + Pattern.quote(email) + ": (\\d{4})").matcher(printed.toString());
        return pin.find() ? pin.group(1) : null;
    }

    private void reset(String pin, String password, String confirm) {
        type(screen(), R.id.etPinCode, pin);
        type(screen(), R.id.etNewPassword, password);
        type(screen(), R.id.etConfirmPassword, confirm);
        click(screen(), R.id.btnChangePass);
    }

    @Test
    public void forgotPasswordSetsANewPasswordWithTheMailedPin() {
        String email = newClient();
        String pin = requestPin(email);
        assertTrue(top(start, R.id.container) instanceof PasswordConfirmationFragment);
        reset(pin, "fresh9", "fresh9");
        assertTrue(dialogTexts(), dialogTexts().contains(start.getString(R.string.password_successfully_changed)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the success dialog finishes this StartActivity and starts a new one on the
        // login form.
        assertTrue(start.isFinishing());

        StartActivity again = next(start, StartActivity.class);
        assertTrue(top(again, R.id.container) instanceof LoginFragment);
        View form = again.findViewById(R.id.container);
        type(form, R.id.etEmail, email);
        type(form, R.id.etPassword, "fresh9");
        click(form, R.id.btnLogIn);
        next(again, MainActivity.class);
    }

    @Test
    public void forgotPasswordErrorsShowTheirDialogs() {
        assertEquals(null, requestPin("nobody-" + System.nanoTime() + "@test.example"));
        assertTrue(dialogTexts(), dialogTexts().contains(start.getString(R.string.error_unknown_email)));
        assertTrue(top(start, R.id.container) instanceof ForgotFragment);

        String email = newClient();
        String pin = requestPin(email);
        reset(pin, "fresh9", "fresh8");
        assertTrue(dialogTexts(), dialogTexts().contains(start.getString(R.string.the_new_password_dont_match)));

        // Picks a PIN sure to be wrong: 1111 if the real one is 0000, otherwise 0000.
        reset(pin.equals("0000") ? "1111" : "0000", "fresh9", "fresh9");
        assertTrue(dialogTexts(), dialogTexts().contains(start.getString(R.string.error_wrong_pin)));
        // The PIN still works after a wrong one, and the old password stops working.
        reset(pin, "fresh9", "fresh9");
        assertTrue(dialogTexts(), dialogTexts().contains(start.getString(R.string.password_successfully_changed)));
        // secret1 was the account's password before the reset, so this sign-in must now fail.
        signIn(email, "secret1");
        assertTrue(dialogTexts(), dialogTexts().contains(start.getString(R.string.error_wrong_login)));
    }
}
