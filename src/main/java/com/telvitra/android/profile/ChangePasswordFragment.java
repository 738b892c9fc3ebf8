/*
 * Change-password form. On the button press it checks that the new password and its confirmation
 * match, then, after a connectivity check, sends the current and new passwords with the session's
 * access token. On success a dialog appears whose OK button pops this fragment off the back stack.
 * On failure the error is parsed; the token helper may take over and retry the same request, and
 * otherwise an error alert shows a message looked up from the error code. The request subscription
 * lives in a CompositeDisposable that is disposed in onDestroy.
 */
package com.telvitra.android.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.telvitra.android.App;
import com.telvitra.android.R;
import com.telvitra.android.base.BaseToolbarFragment;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.ErrorModel;
import com.telvitra.android.rest.pojo.request.auth.ChangePassRequest;
import com.telvitra.android.utils.ErrorUtils;
import com.telvitra.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class ChangePasswordFragment extends BaseToolbarFragment {

    /**
     * Holds the changePass subscription and any the token helper adds, so no callback reaches the
     * fragment after onDestroy.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    private EditText etCurrentPass;
    private EditText etNewPassword;
    private EditText etConfirmPassword;

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_change_pass, container, false);
        setupToolbar(view, getString(R.string.change_pass).toLowerCase());
        initViews(view);
        initListeners(view);

        return view;
    }

    @Override
    public void onDestroy() {
        disposable.dispose();
        super.onDestroy();
    }

    private void initListeners(View view) {

        view.findViewById(R.id.btnChangePass)
                .setOnClickListener(v -> {
                    // Values are read at tap time, not when the listener is set up.
                    String currentPass = etCurrentPass.getText().toString();
                    String newPass = etNewPassword.getText().toString();
                    String confirmPass = etConfirmPassword.getText().toString();

                    // Only the new and confirm fields are compared locally. Two empty fields count
                    // as matching, and the current password is left to the server.
                    if (!checkFields(newPass, confirmPass))
                        return;

                    // The request is built inside the callback, so it is created only if
                    // checkInternetConnection runs it.
                    ErrorUtils.checkInternetConnection(() -> changePass(new ChangePassRequest(currentPass, newPass)), getContext());
                });

    }

    private void changePass(ChangePassRequest request) {
        // The token is read from the session on every call. A retry through changePass(request)
        // reads it again rather than reusing this value.
        String accessToken = App.getInstance().getSession().getAccessToken();

        disposable.add(Api.getInstance().auth()
                .changePass(accessToken, request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    showSuccessDialog().show();
                    Utils.hideKeyboard(getContext(), getView());
                }, throwable -> {
                    // The parsed ErrorModel is used twice: by the token check and for the message
                    // code shown below.
                    ErrorModel error = ErrorUtils.errorParser(throwable);

                    Utils.hideKeyboard(getContext(), getView());

                    // When the helper handles the error, it is given a lambda that resends the
                    // same request object.
                    if (Utils.checkAndRefreshAccessToken(getActivity(), error, disposable, () -> changePass(request))) {
                        return;
                    }

                    // Looks up the message in the same category 2 that checkFields uses, here
                    // keyed by the server's error code.
                    Utils.showAlertDialog(
                            getString(R.string.try_again),
                            ErrorUtils.getErrorMessage(2, error.getCode(), getContext())
                            , getContext()).show();
                }));
    }

    /**
     * Builds the dialog without showing it. The caller calls show().
     */
    private AlertDialog showSuccessDialog() {
        return new AlertDialog.Builder(getContext())
                .setTitle(ErrorUtils.changeFont(getString(R.string.password_changed), getContext(), "fonts/HelveticaNeueMedium.ttf"))
                .setMessage(ErrorUtils.changeFont(getString(R.string.password_successfully_changed), getContext(), "fonts/HelveticaNeueLight.ttf"))
                .setPositiveButton(ErrorUtils.changeFont(getString(android.R.string.ok), getContext(), "fonts/HelveticaNeueBd.ttf"), (dialogInterface, i) -> {
                    // Popping the back stack returns to the account screen that added this
                    // fragment with addToBackStack.
                    getFragmentManager().popBackStack();
                    dialogInterface.dismiss();
                })
                .create();
    }

    /**
     * Returns true only when both strings are equal. Otherwise it shows the category 2, code "5"
     * message and returns false, which stops the request.
     */
    private boolean checkFields(String passwordValue,
                                String confirmPasswordValue) {
        if (!passwordValue.equals(confirmPasswordValue)) {
            Utils.showAlertDialog(
                    getString(R.string.try_again),
                    ErrorUtils.getErrorMessage(2, "5", getContext())
                    , getContext()).show();
            return false;
        }
        return true;
    }

    /**
     * The fields are kept because the click listener reads them each time it runs.
     */
    private void initViews(View view) {
        etCurrentPass = view.findViewById(R.id.etCurrentPass);
        etNewPassword = view.findViewById(R.id.etNewPassword);
        etConfirmPassword = view.findViewById(R.id.etConfirmPassword);
    }
}
