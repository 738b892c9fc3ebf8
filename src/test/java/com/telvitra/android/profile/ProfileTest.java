/*
 * Robolectric tests of the client account screen, ActivityUserProfile, run against the REST
 * backend through Api.getInstance(). The helpers share the App singleton's session. open() passes
 * it to the activity as JSON, and stored() and the token checks read it back. confirmAndEnd()
 * asserts that a confirmed logout or removal clears the session and moves on to StartActivity.
 * Tests drive the UI with clicks, typing and ok(), then check what the server holds, not only what
 * the screen shows.
 */
package com.telvitra.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.telvitra.android.App;
import com.telvitra.android.AppTestBase;
import com.telvitra.android.R;
import com.telvitra.android.login.StartActivity;
import com.telvitra.android.main.MainActivity;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.pojo.request.auth.AuthRequest;
import com.telvitra.android.rest.pojo.request.user.UserRequestBody;
import com.telvitra.android.rest.pojo.response.auth.LogInResponse;
import com.telvitra.android.rest.pojo.response.user.Profile;
import com.telvitra.android.utils.ErrorUtils;

import io.reactivex.Single;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends AppTestBase {

    /**
     * Serializes the current session under the "JSON" extra; when the session is null, Gson writes
     * the string "null". setup() brings the activity to the resumed state, and idle() lets posted
     * work finish before views are read.
     */
    private static ActivityUserProfile open() {
        ActivityUserProfile account = Robolectric.buildActivity(ActivityUserProfile.class,
                new Intent(App.getInstance(), ActivityUserProfile.class).putExtra("JSON", new Gson().toJson(App.getInstance().getSession()))).setup().get();
        idle();
        return account;
    }

    private static View root(Activity activity) {
        return activity.findViewById(R.id.root_container);
    }

    /** Clicks the positive button of the latest dialog. */
    private static void ok() {
        // AndroidX dialogs are checked first. Every other dialog is cast to the platform
        // AlertDialog, which DatePickerDialog and TimePickerDialog extend, so this also confirms
        // the pickers.
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)).performClick();
        idle();
    }

    /**
     * Returns null when the call succeeds, else the code ErrorUtils parses from the failure.
     * blockingGet rethrows failures as RuntimeException and wraps checked ones, so the catch sees
     * them.
     */
    private static String code(Single<?> call) {
        try {
            call.blockingGet();
            return null;
        } catch (RuntimeException e) {
            return ErrorUtils.errorParser(e).getCode();
        }
    }

    /**
     * Reads the profile back from the server, so assertions see what was saved; it needs a
     * non-null session.
     */
    private static Profile stored() {
        return Api.getInstance().user().getNonPsychicProfile(App.getInstance().getSession().getAccessToken()).blockingGet().getProfile();
    }

    /**
     * Checks the confirmation text, accepts it, then asserts the whole exit: session cleared,
     * StartActivity started next, RESULT_OK set and the activity finishing.
     */
    private static void confirmAndEnd(ActivityUserProfile account, int button, int question) {
        click(root(account), button);
        assertTrue(dialogTexts().contains(account.getString(question)));
        ok();
        assertNull(App.getInstance().getSession());
        assertEquals(StartActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        assertTrue(account.isFinishing());
    }

    @Test
    public void theMenuOpensTheAccountWhichMailsSupportAndLogsOut() {
        String email = newClient();
        LogInResponse session = login(email);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(App.getInstance(), MainActivity.class)
                .putExtra("JSON_USER_LOGIN", new Gson().toJson(session))).setup().get();
        idle();
        shadowOf(main).clickMenuItem(R.id.profile_icon);
        ActivityUserProfile account = next(main, ActivityUserProfile.class);
        String shown = texts(root(account));
        // Screen text is joined with newlines, so the email must be the line right after the name.
        assertTrue(shown, shown.contains(session.getUser().getName() + "\n" + email + "\n"));

        click(root(account), R.id.emailSupportContainer);
        Intent mail = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:support@service.example?"));

        confirmAndEnd(account, R.id.btnLogout, R.string.are_you_sure_you_want_to_logout);
        // The old access token must now be rejected, so logout has to revoke it on the server, not
        // only clear the local session.
        assertEquals("UNAUTHORIZED", code(Api.getInstance().user().getNonPsychicProfile(session.getAccessToken())));
    }

    @Test
    public void aDeletedAccountCanNoLongerLogIn() {
        String email = newClient();
        login(email);
        confirmAndEnd(open(), R.id.btnRemoveAccount, R.string.are_you_sure_you_want_to_remove_account);
        // The test relies on newClient's password being secret1; after removal, that login must
        // fail with code "1".
        assertEquals("1", code(Api.getInstance().auth().login(new AuthRequest(email, "secret1"))));
    }

    @Test
    public void withoutASessionLogoutAndRemoveDoNothing() {
        App.getInstance().setSession(null);
        ActivityUserProfile account = open();
        // ok() confirms the latest dialog, so each pass accepts the dialog that its own click
        // opened.
        for (int button : new int[]{R.id.btnLogout, R.id.btnRemoveAccount}) {
            click(root(account), button);
            ok();
        }
        // With no session, confirming either dialog must neither finish the activity nor start
        // another one.
        assertFalse(account.isFinishing());
        assertNull(shadowOf(account).getNextStartedActivity());
    }

    @Test
    public void birthProfileLoadsWithAnExpiredTokenThenSavesOnlyAFullForm() {
        String email = newClient();
        UserRequestBody body = new UserRequestBody();
        body.setBirthDate("1985-03-04");
        body.setBirthTime("14:30");
        body.setBirthCountry("Peru");
        body.setBirthStateCity("Lima");
        Api.getInstance().user().updateUser(login(email).getAccessToken(), body).blockingGet();
        // A lifetime of -1 seconds makes the next login return an access token that has already
        // expired. The finally block clears the property so later logins get normal tokens.
        System.setProperty("backend.tokenSeconds", "-1");
        String expired;
        try {
            expired = login(email).getAccessToken();
        } finally {
            System.clearProperty("backend.tokenSeconds");
        }

        ActivityUserProfile account = open();
        click(root(account), R.id.editBirthContainer);
        EditProfileFragment edit = (EditProfileFragment) top(account, R.id.root_container);
        assertFalse(edit.isHidden());
        // The session now holds a different token, so opening the form refreshed the expired one
        // instead of failing.
        assertNotEquals(expired, App.getInstance().getSession().getAccessToken());
        View form = edit.getView();
        String shown = texts(form);
        // The stored 14:30 is shown in 12-hour form as 02:30 PM.
        assertTrue(shown, shown.contains("1985-03-04\n02:30 PM\n") && shown.contains("Peru\nLima\n"));

        // A blank city must block saving: the all-fields dialog appears and the server still has
        // Lima.
        type(form, R.id.etCityOfBirth, "");
        click(form, R.id.btnSave);
        assertTrue(dialogTexts().contains(account.getString(R.string.please_enter_all_fields_and_try_again)));
        assertEquals("Lima", stored().getBirthStateCity());

        click(form, R.id.etDateOfBirth);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1991, 6, 9);
        ok();
        click(form, R.id.etTimeOfBirth);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(19, 5);
        ok();
        click(form, R.id.etCountryOfBirth);
        ListView countries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The label at row 1 is read first, so the expectation does not depend on the order of the
        // country list.
        String country = (String) countries.getAdapter().getItem(1);
        countries.performItemClick(null, 1, 1);
        idle();
        type(form, R.id.etCityOfBirth, "Oslo");
        click(form, R.id.btnSave);
        assertTrue(dialogTexts().contains(account.getString(R.string.birth_profile_changes_saved)));
        Profile p = stored();
        assertEquals("1991-07-09 19:05 " + country + " Oslo",
                p.getBirthDate() + " " + p.getBirthTime() + " " + p.getBirthCountry() + " " + p.getBirthStateCity());
    }

    @Test
    public void changePasswordChecksTheNewPairThenTheCurrentOne() {
        String email = newClient();
        login(email);
        ActivityUserProfile account = open();
        click(root(account), R.id.changePassContainer);
        View form = top(account, R.id.root_container).getView();
        type(form, R.id.etCurrentPass, "wrong1");
        type(form, R.id.etNewPassword, "secret2");
        type(form, R.id.etConfirmPassword, "secret3");
        click(form, R.id.btnChangePass);
        // The pair differs and the current password is also wrong, yet this error is expected, so
        // the pair is checked before the current password.
        assertTrue(dialogTexts().contains(account.getString(R.string.error_passwords_differ)));

        type(form, R.id.etConfirmPassword, "secret2");
        click(form, R.id.btnChangePass);
        assertTrue(dialogTexts().contains(account.getString(R.string.error_wrong_current_password)));

        type(form, R.id.etCurrentPass, "secret1");
        click(form, R.id.btnChangePass);
        assertTrue(dialogTexts().contains(account.getString(R.string.password_successfully_changed)));
        ok();
        // Accepting the success dialog pops the form, leaving no fragment on top.
        assertNull(top(account, R.id.root_container));
        assertEquals(email, Api.getInstance().auth().login(new AuthRequest(email, "secret2")).blockingGet().getUser().getEmail());
    }
}
