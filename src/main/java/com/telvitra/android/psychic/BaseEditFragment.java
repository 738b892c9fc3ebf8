/*
 * Shared base for the psychic profile edit screens. It loads the current psychic profile, hands it
 * to the subclass through setInfo, and sends an edited PsychicRequestBody back with updateProfile.
 * Subclasses must assign etDescription and counter in onCreateView before calling getProfile or
 * checkLength, because setInfo and the text watcher write to those views. Requests go into one
 * CompositeDisposable that lives from onCreate to onDestroy. On error, each request hands itself
 * to Utils.checkAndRefreshAccessToken, which may run it again.
 */
package com.telvitra.android.psychic;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telvitra.android.App;
import com.telvitra.android.R;
import com.telvitra.android.base.BaseToolbarFragment;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.pojo.request.user.PsychicRequestBody;
import com.telvitra.android.rest.pojo.response.user.FullUser;
import com.telvitra.android.utils.ErrorUtils;
import com.telvitra.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public abstract class BaseEditFragment extends BaseToolbarFragment {

    protected TextView counter;
    protected EditText etDescription;
    /**
     * Created in onCreate and disposed in onDestroy, so it outlives the view. It is also passed to
     * the token-refresh helper on errors.
     */
    protected CompositeDisposable disposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disposable = new CompositeDisposable();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the soft keyboard, using this fragment's view, as the edit screen's view is
        // destroyed.
        Utils.hideKeyboard(getContext(), getView());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposable.dispose();
        disposable.clear();
    }

    /**
     * Keeps counter showing the current length over 1000 while the user types, e.g. 42 characters
     * shows 42/1000. This watcher only displays the count.
     */
    protected void checkLength() {
        etDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                counter.setText(String.format("%s/1000", s.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Sends the body with the session's access token on an IO thread and handles the result on the
     * main thread. On success it shows a styled confirmation whose OK button closes the dialog and
     * pops this screen off the back stack. On error the refresh helper may rerun updateProfile
     * with the same body.
     */
    protected void updateProfile(PsychicRequestBody profile) {
        disposable.add(Api.getInstance()
                .user()
                .updatePsychic(App.getInstance().getSession().getAccessToken(),
                        profile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(psychic -> {
                    new AlertDialog.Builder(getContext())
                            .setTitle(ErrorUtils.changeFont(getString(R.string.changed_saved),
                                    getContext(),
                                    "fonts/HelveticaNeueMedium.ttf"))
                            .setMessage(ErrorUtils.changeFont(getString(R.string.changes_saved_successfully),
                                    getContext(),
                                    "fonts/HelveticaNeueLight.ttf"))
                            .setPositiveButton(ErrorUtils.changeFont(getString(android.R.string.ok),
                                    getContext(),
                                    "fonts/HelveticaNeueBd.ttf"),
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                        getFragmentManager().popBackStack();
                                    }).create()
                            .show();
                }, error -> {
                    Utils.checkAndRefreshAccessToken(getActivity(), error, disposable, () -> updateProfile(profile));
                }));
    }

    /**
     * Fetches the psychic's full profile and passes it to setInfo on the main thread. Errors go to
     * the refresh helper, which can call getProfile again.
     */
    protected void getProfile() {
                disposable.add(Api.getInstance()
                        .user()
                        .getPsychicProfile(App.getInstance().getSession().getAccessToken())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(fullUser -> {
                            setInfo(fullUser);
                        }, error -> {
                            Utils.checkAndRefreshAccessToken(getActivity(), error, disposable, this::getProfile);
                        }));
    }

    /**
     * Called on the main thread with the loaded profile; implementations copy their field into
     * etDescription and set counter.
     */
    protected abstract void setInfo(FullUser fullUser);
}
