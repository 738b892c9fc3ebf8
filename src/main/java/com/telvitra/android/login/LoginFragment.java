/*
 * Login screen that sends email and password to the auth API, stores the returned session in App,
 * and replaces the whole task with the screen for the user's type. A user whose type is "psychic"
 * goes to PsychicMainActivity with no extras. Any other user goes to MainActivity with the
 * response as JSON and login markers. The forgot-password link pushes ForgotFragment onto the back
 * stack. Subscriptions share a CompositeDisposable that is disposed in onDestroy.
 */
package com.telvitra.android.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.telvitra.android.App;
import com.telvitra.android.R;
import com.telvitra.android.base.BaseToolbarFragment;
import com.telvitra.android.main.MainActivity;
import com.telvitra.android.psychic.PsychicMainActivity;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.pojo.request.auth.AuthRequest;
import com.telvitra.android.rest.pojo.response.auth.LogInResponse;
import com.telvitra.android.utils.ErrorUtils;
import com.telvitra.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Objects;

public class LoginFragment extends BaseToolbarFragment {

    private EditText etEmail;
    private EditText etPassword;
    private final CompositeDisposable disposable = new CompositeDisposable();

    public static LoginFragment newInstance() {

        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_in, container, false);

        setupToolbar(view, getString(R.string.log_in).toLowerCase());
        setupForgotBtn(view);

        etEmail = view.findViewById(R.id.etEmail);
        etPassword = view.findViewById(R.id.etPassword);
        // The fields are read only after the connectivity check passes, so the current input is
        // sent.
        view.findViewById(R.id.btnLogIn).setOnClickListener(v ->
                ErrorUtils.checkInternetConnection(() -> {
                    callLogInApi(etEmail.getText().toString(), etPassword.getText().toString());
                }, getContext()));

        return view;
    }

    @Override
    public void onDestroy() {
        disposable.dispose();
        disposable.clear();
        super.onDestroy();
    }

    private void setupForgotBtn(View view) {
        TextView textView = view.findViewById(R.id.btnForgotPass);
        String text = textView.getText().toString();
        Spannable spanString = new SpannableString(text);
        // Underlines the label's full existing text: the span runs from 0 to text.length(), for
        // example 0 to 15 for a 15-character label.
        spanString.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spanString);
        textView.setOnClickListener(v -> startFragment(ForgotFragment.newInstance()));
    }

    private void startFragment(Fragment fragment) {

        // Replacing the container and adding to the back stack lets Back return to this login
        // form.
        Objects.requireNonNull(getFragmentManager()).beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void callLogInApi(String email, String password) {

        disposable.add(Api.getInstance().auth()
                .login(new AuthRequest(email, password))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The session is saved before navigation, so the next activity can read it
                    // from App.
                    App.getInstance().setSession(response);

                    Intent intent;

                    Utils.hideKeyboard(getContext(), getView());

                    // Exact, case-sensitive match; any other value opens MainActivity.
                    if (response.getUser().getType().equals("psychic")) {
                        intent = new Intent(getContext(), PsychicMainActivity.class);
                    } else {
                        intent = new Intent(getContext(), MainActivity.class);
                        intent.putExtra("JSON_USER_LOGIN", new Gson().toJson(response, LogInResponse.class));
                        intent.putExtra("LOGIN", "LOGIN");
                        // SHOW_FLAG is false here and true after registration, so MainActivity can
                        // tell the two entry paths apart.
                        intent.putExtra("SHOW_FLAG", false);
                        // True only when at least one free message remains: a count of 0 gives
                        // false and 3 gives true.
                        intent.putExtra("FREE_MSG",response.getUser().getFreeMessages()>0);
                    }

                    // Clears the task so Back cannot return to the login screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    getActivity().finish();
                }, ex -> {

                    Utils.hideKeyboard(getContext(), getView());

                    // The code parsed from the exception selects the localized message shown in
                    // the dialog.
                    Utils.showAlertDialog(getString(R.string.try_again),
                            ErrorUtils.getErrorMessage(3, ErrorUtils.errorParser(ex).getCode(), getContext()),
                            getContext()).show();
                }));
    }
}
