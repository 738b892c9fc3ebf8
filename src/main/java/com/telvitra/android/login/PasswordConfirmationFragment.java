/*
 * Second step of password reset: the user enters the PIN they received, a new password and its
 * confirmation, and the fragment sends them with the email passed from ForgotFragment. The two
 * passwords are compared locally first; a mismatch shows a dialog that only closes. After success,
 * the dialog's OK clears the session, finishes the activity and opens StartActivity with
 * GO_TO_LOGIN. Requests are held in a CompositeDisposable that is disposed in onDestroy.
 */
package com.telvitra.android.login;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telvitra.android.App;
import com.telvitra.android.R;
import com.telvitra.android.base.BaseToolbarFragment;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.pojo.request.auth.ResetPassRequest;
import com.telvitra.android.utils.ErrorUtils;
import com.telvitra.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class PasswordConfirmationFragment extends BaseToolbarFragment {

    private Button btnChangePass;
    private EditText etNewPassword;
    private EditText etConfirmPassword;
    private EditText etPinCode;
    private String email;
    private final CompositeDisposable disposable = new CompositeDisposable();

    public static PasswordConfirmationFragment newInstance(String email) {

        PasswordConfirmationFragment fragment = new PasswordConfirmationFragment();

        Bundle args = new Bundle();
        // The email travels in the fragment arguments under "EMAIL", so it survives re-creation of
        // the fragment.
        args.putString("EMAIL", email);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_pass_with_pin, container, false);

        initViews(view);

        btnChangePass.setOnClickListener(v -> {

            String confPass = etConfirmPassword.getText().toString();
            String newPass = etNewPassword.getText().toString();
            String pinCode = etPinCode.getText().toString();

            // Read again on each click; with no arguments the field keeps its previous value,
            // which is null at first.
            if (getArguments() != null) {
                email = getArguments().getString("EMAIL");
            }

            // Only the two passwords are compared; the PIN is sent exactly as typed.
            if (checkFields(confPass, newPass)) {

                ErrorUtils.checkInternetConnection(() -> {
                    changePass(newPass, pinCode, email);
                }, getContext());
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        disposable.dispose();
        super.onDestroy();
    }

    private void changePass(String newPass, String pinCode, String email) {

        disposable.add(Api.getInstance().auth()
                .resetPassSet(new ResetPassRequest(newPass, email, pinCode))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                            // Passing true makes the dialog's OK end the reset flow instead of
                            // just closing.
                            showDialog(getString(R.string.password_successfully_changed), getString(R.string.changed), true);
                            Utils.hideKeyboard(getContext(), getView());
                        },
                        error -> Utils.showAlertDialog(getString(R.string.try_again),
                                ErrorUtils.getErrorMessage(6, ErrorUtils.errorParser(error).getCode(), getContext()), getContext())
                                .show()));
    }

    /**
     * Returns false after showing a non-finishing dialog on a mismatch; "pass1" against "pass1"
     * returns true with no dialog.
     */
    private boolean checkFields(String confPass, String newPass) {

        if (!confPass.equals(newPass)) {

            showDialog(getString(R.string.the_new_password_dont_match), getString(R.string.try_again), false);

            return false;
        } else {

            return true;
        }
    }

    private void initViews(View view) {
        etNewPassword = view.findViewById(R.id.etNewPassword);
        etConfirmPassword = view.findViewById(R.id.etConfirmPassword);
        etPinCode = view.findViewById(R.id.etPinCode);
        btnChangePass = view.findViewById(R.id.btnChangePass);
        setupToolbar(view, getString(R.string.forgot_password).toLowerCase());

        String text = getString(R.string.forg_text);
        Spannable span = new SpannableString(text);
        // Bolds the first "AND" in the text: if it starts at index 10, characters 10 to 12 become
        // bold, because the end index 13 is exclusive.
        int startIndex = text.indexOf("AND");
        span.setSpan(new StyleSpan(Typeface.BOLD), startIndex, startIndex + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView tvText = view.findViewById(R.id.tvTitle);
        tvText.setText(span);
    }

    /**
     * Builds an alert whose title, message and OK label each get their own font. The finish flag
     * decides whether OK leaves the screen or only closes the dialog.
     */
    private void showDialog(String mess, String title, boolean finish) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setPositiveButton(
                ErrorUtils.changeFont(getString(android.R.string.ok), getContext(), "fonts/HelveticaNeueBd.ttf"),
                (dialog, id) -> {

                    if (finish) {
                        // The session is cleared before leaving, so StartActivity opens without a
                        // logged-in user.
                        App.getInstance().setSession(null);
                        getActivity().finish();
                        startActivity(new Intent(getContext(), StartActivity.class)
                                .putExtra("GO_TO_LOGIN", true));
                    } else {

                        dialog.dismiss();
                    }
                });

        builder.setTitle(ErrorUtils.changeFont(title, getContext(), "fonts/HelveticaNeueMedium.ttf"))
                .setMessage(ErrorUtils.changeFont(mess, getContext(), "fonts/HelveticaNeueLight.ttf"));

        builder.create().show();
    }
}
