/*
 * Forgot-password screen that sends the entered email to the reset endpoint. When the request
 * completes, it opens the PIN screen with that email so the new password can be set there. One
 * Disposable field holds the latest request and is disposed in onDestroy.
 */
package com.telvitra.android.login;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telvitra.android.R;
import com.telvitra.android.base.BaseToolbarFragment;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.ErrorModel;
import com.telvitra.android.rest.pojo.request.auth.ResetPassRequest;
import com.telvitra.android.utils.ErrorUtils;
import com.telvitra.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class ForgotFragment extends BaseToolbarFragment {

    /**
     * Stays null until the first click, hence the null check in onDestroy.
     */
    private Disposable disposable;

    public static ForgotFragment newInstance() {

        return new ForgotFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_pass, container, false);

        setupToolbar(view, getString(R.string.forgot_password).toLowerCase());

        EditText mailEdit = view.findViewById(R.id.etEmail);

        view.findViewById(R.id.btnForgotPass).setOnClickListener(v -> {
            // The email is read only after the connectivity check passes.
            ErrorUtils.checkInternetConnection(() -> {
                resetPass(mailEdit.getText().toString());
            }, getContext());
        });

        return view;
    }

    @Override
    public void onDestroy() {
        if (disposable != null) {
            disposable.dispose();
        }
        super.onDestroy();
    }

    private void resetPass(String email) {

        disposable = Api.getInstance().auth()
                .resetPass(new ResetPassRequest(email))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    // The success callback takes no value: only completion matters here.
                    Log.d(TAG, "email = " + email);
                    Utils.hideKeyboard(getContext(), getView());

                    // Replacing R.id.container and adding to the back stack lets Back on the PIN
                    // screen return here; the null check skips navigation if the fragment was
                    // detached meanwhile.
                    if (getActivity() != null) {
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.container, PasswordConfirmationFragment.newInstance(email))
                                .addToBackStack(null)
                                .commit();
                    }
                }, e -> {
                    if (e == null) return;

                    Context context = getContext();

                    // No dialog can be built without a context, so the error is ignored once the
                    // fragment is detached.
                    if (context == null) return;

                    ErrorModel errorModel = ErrorUtils.errorParser(e);

                    // Nothing is shown if the error cannot be parsed into a model, and a missing
                    // code is passed on as an empty string.
                    if (errorModel != null) {

                        final String code = errorModel.getCode();

                        Utils.showAlertDialog(getString(R.string.try_again),
                                ErrorUtils.getErrorMessage(5, code == null ? "" : code, context),
                                context).show();
                    }
                });
    }
}
