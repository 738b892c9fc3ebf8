/*
 * Account screen that shows the signed-in user's name and email from the app session and offers
 * logout, account removal, birth-data editing, password change and a support email. Logout and
 * removal each go through a confirmation dialog, then a connectivity check, then an auth API call.
 * On success the session is cleared, Messenger is released, StartActivity is opened and this
 * activity finishes with RESULT_OK. On failure the token helper may take over and retry; otherwise
 * a toast shows the message. Edit screens are fragments placed over root_container on the back
 * stack, and all requests share one CompositeDisposable that is disposed in onDestroy.
 */
package com.telvitra.android.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.telvitra.android.App;
import com.telvitra.android.R;
import com.telvitra.android.base.BaseActivity;
import com.telvitra.android.login.StartActivity;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.Messenger;
import com.telvitra.android.rest.pojo.response.auth.LogInResponse;
import com.telvitra.android.utils.ErrorUtils;
import com.telvitra.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class ActivityUserProfile extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the logout and delete subscriptions plus whatever the Utils helpers add to it.
     * Disposing it in onDestroy stops their callbacks from running against a destroyed activity.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        TextView tvName = findViewById(R.id.tvNameValue);
        TextView tvEmail = findViewById(R.id.tvEmailValue);

        Button btnLogout = findViewById(R.id.btnLogout);
        Button btnRemove = findViewById(R.id.btnRemoveAccount);
        // With no session, name and email keep their layout defaults and the remove button stays
        // visible. The action methods then do nothing.
        LogInResponse session = App.getInstance().getSession();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        toolbar.setTitle(getString(R.string.my_account).toLowerCase());

        if (session != null) {
            tvName.setText(session.getUser().getName());
            tvEmail.setText(session.getUser().getEmail());
            // Psychic accounts have no remove button, so only other user types can delete
            // themselves from this screen.
            if (session.getUser().getType().equals("psychic")) {
                btnRemove.setVisibility(View.GONE);
            }
        }

        btnLogout.setOnClickListener(view -> logoutDialog());
        btnRemove.setOnClickListener(view -> removeAccountDialog());

        findViewById(R.id.editBirthContainer).setOnClickListener(this);
        findViewById(R.id.changePassContainer).setOnClickListener(this);
        findViewById(R.id.emailSupportContainer).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action-bar home item behaves the same as the toolbar's navigation icon.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        disposable.dispose();
        super.onDestroy();
    }

    private void logoutDialog() {
        new AlertDialog.Builder(this)
                .setTitle(ErrorUtils.changeFont(getString(R.string.logout_question), this, "fonts/HelveticaNeueMedium.ttf"))
                .setMessage(ErrorUtils.changeFont(getString(R.string.are_you_sure_you_want_to_logout), this, "fonts/HelveticaNeueLight.ttf"))
                .setNegativeButton(ErrorUtils.changeFont(getString(R.string.cancel), this, "fonts/HelveticaNeueBd.ttf"), null)
                .setPositiveButton(ErrorUtils.changeFont(getString(R.string.yes), this, "fonts/HelveticaNeueBd.ttf"), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    // The logout is not called directly. ErrorUtils.checkInternetConnection
                    // receives performLogout as the action to run.
                    ErrorUtils.checkInternetConnection(ActivityUserProfile.this::performLogout, ActivityUserProfile.this);
                }).create().show();
    }

    private void removeAccountDialog() {
        new AlertDialog.Builder(this)
                .setTitle(ErrorUtils.changeFont(getString(R.string.delete_question), this, "fonts/HelveticaNeueMedium.ttf"))
                .setMessage(ErrorUtils.changeFont(getString(R.string.are_you_sure_you_want_to_remove_account), this, "fonts/HelveticaNeueLight.ttf"))
                .setNegativeButton(ErrorUtils.changeFont(getString(R.string.cancel), this, "fonts/HelveticaNeueBd.ttf"), null)
                .setPositiveButton(ErrorUtils.changeFont(getString(R.string.yes), this, "fonts/HelveticaNeueBd.ttf"), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    ErrorUtils.checkInternetConnection(ActivityUserProfile.this::performDelete, ActivityUserProfile.this);
                }).create().show();
    }

    private void performLogout() {
        // Without a session there is nothing to log out, so the confirmed tap does nothing.
        if (App.getInstance().getSession() == null) return;
        // Device info is sent with a null value through the same disposable before the logout
        // request is made.
        Utils.updateDeviceInfo(ActivityUserProfile.this, null, disposable);
        // The request runs on the io scheduler. Results are observed on the main thread because
        // both callbacks touch UI and start activities.
        disposable.add(Api.getInstance().auth()
                .logout(App.getInstance().getSession().getAccessToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The result is set before finish, so a caller that used
                    // startActivityForResult, such as PsychicsPagerFragment, receives RESULT_OK.
                    setResult(RESULT_OK);
                    // The local session is cleared only after the server has accepted the logout.
                    // On failure the user stays signed in.
                    App.getInstance().setSession(null);
                    Messenger.release();
                    startActivity(new Intent(this, StartActivity.class));
                    finish();
                }, e -> {
                    // When the helper returns true it has taken the error, and it is given
                    // performLogout to retry with. Only otherwise is the raw message shown.
                    if (Utils.checkAndRefreshAccessToken(this, e, disposable, this::performLogout))
                        return;
                    Toast.makeText(ActivityUserProfile.this, "error = " + e.getMessage(), Toast.LENGTH_LONG).show();
                }));
    }

    private void performDelete() {
        // Same guard as logout: with no session there is no token to send, so the confirmed tap
        // does nothing.
        if (App.getInstance().getSession() == null) return;
        Utils.updateDeviceInfo(ActivityUserProfile.this, null, disposable);
        disposable.add(Api.getInstance().auth()
                .delete(App.getInstance().getSession().getAccessToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Success is handled the same way as logout: RESULT_OK, session cleared,
                    // Messenger released, back to StartActivity.
                    setResult(RESULT_OK);
                    App.getInstance().setSession(null);
                    Messenger.release();
                    startActivity(new Intent(this, StartActivity.class));
                    finish();
                }, e -> {
                    // Passes performDelete as the retry, so a handled token error reruns the
                    // deletion rather than a logout.
                    if (Utils.checkAndRefreshAccessToken(this, e, disposable, this::performDelete))
                        return;
                    Toast.makeText(ActivityUserProfile.this, "error = " + e.getMessage(), Toast.LENGTH_LONG).show();
                }));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.editBirthContainer:
                startFragment(EditProfileFragment.newInstance(false));
                break;
            case R.id.changePassContainer:
                startFragment(ChangePasswordFragment.newInstance());
                break;
            case R.id.emailSupportContainer:
                // The email body needs the user's name and email, so without a session or user the
                // tap is ignored.
                if (App.getInstance().getSession() == null || App.getInstance().getSession().getUser() == null)
                    return;
                // INCREMENTAL is the device's build identifier string, not the user-facing Android
                // release number.
                String androidVersion = Build.VERSION.INCREMENTAL;
                String model = Build.MODEL;
                String api = "API " + Build.VERSION.SDK_INT;
                String userName = App.getInstance().getSession().getUser().getName();
                String userEmail = App.getInstance().getSession().getUser().getEmail();
                // The subject and body are Uri.encode'd so spaces, newlines and "&" cannot break
                // the mailto query. The last body line is formatted from fixed values:
                // String.format("v%s (%s)", "1.3.2", 49) gives "v1.3.2 (49)".
                Uri uri = Uri.parse("mailto:" + getString(R.string.support_email) + "?subject=" + Uri.encode(getString(R.string.support_subject)) + "&body=" +
                        Uri.encode("Dear Psychics 24/7, \n\n\n\n\n\nThanks, \n" + userName + "\n\n" + userEmail + "\n" + model + ", " + androidVersion + ", " + api + "\n" + String.format("v%s (%s)", "1.3.2", 49)));
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that send email.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(uri);
                startActivity(intent);
                Utils.hideKeyboard(this, findViewById(R.id.root_container));
                break;
        }
    }

    /**
     * The fragment replaces whatever is in root_container and is added to the back stack, so Back
     * pops it and returns to the account view.
     */
    private void startFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.root_container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
