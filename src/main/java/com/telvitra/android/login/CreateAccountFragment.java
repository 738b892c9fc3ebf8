/*
 * Registration screen that collects name, email, password, confirmation and gender, then registers
 * the account through the auth API. On success it logs straight in with the same credentials and
 * opens MainActivity as a fresh task. The button first checks connectivity. callRegistrationApi
 * then compares the two passwords before any request, and logIn runs only after registration
 * succeeds. Both requests share one CompositeDisposable that is disposed in onDestroy, so their
 * callbacks stop once the fragment is destroyed.
 */
package com.telvitra.android.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telvitra.android.App;
import com.telvitra.android.R;
import com.telvitra.android.base.BaseToolbarFragment;
import com.telvitra.android.main.MainActivity;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.pojo.request.auth.AuthRequest;
import com.telvitra.android.rest.pojo.response.auth.LogInResponse;
import com.telvitra.android.utils.ErrorUtils;
import com.telvitra.android.utils.Utils;
import com.telvitra.android.views.GenderPicker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class CreateAccountFragment extends BaseToolbarFragment {

    /**
     * Holds both the register and the login subscription, so one dispose call in onDestroy cancels
     * whichever is still running.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    private EditText nameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    /**
     * Lower-case gender value sent with the request; set to female in onCreateView and changed by
     * the picker listener.
     */
    private String gender;

    public static CreateAccountFragment newInstance() {

        return new CreateAccountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_account, container, false);

        setupToolbar(view, getString(R.string.create_account).toLowerCase());
        setupGenderPicker(view);
        initViews(view);

        // Default used when the user never touches the picker.
        gender = getString(R.string.female_small);

        // The fields are read only after the connectivity check passes, so the text at that moment
        // is what gets sent.
        view.findViewById(R.id.btnCreateAcc).setOnClickListener(v ->
                ErrorUtils.checkInternetConnection(() -> {
                    callRegistrationApi(passwordEdit.getText().toString(), emailEdit.getText().toString(),
                            confirmPasswordEdit.getText().toString(), nameEdit.getText().toString());
                }, getContext()));

        return view;
    }

    @Override
    public void onDestroy() {
        disposable.dispose();
        super.onDestroy();

    }

    private void setupGenderPicker(View view){
        GenderPicker picker = view.findViewById(R.id.genderPicker);

        picker.setLeftText(getString(R.string.male));
        picker.setRightText(getString(R.string.female));

        // Position 0 is the left tab, labelled male; any other position maps to female. The stored
        // value uses the "_small" strings, not the displayed labels.
        picker.setBiTabListener(pos -> {
            gender = getString(pos == 0 ? R.string.male_small : R.string.female_small);});
    }

    private void initViews(View view) {
        nameEdit = view.findViewById(R.id.etName);
        emailEdit = view.findViewById(R.id.etEmail);
        passwordEdit = view.findViewById(R.id.etPassword);
        confirmPasswordEdit = view.findViewById(R.id.etConfirmPass);
    }

    private void callRegistrationApi(String password, String email, String confirmPassword, String name) {

        // A mismatch is caught locally and no request is sent; for example "abc1" against "abc2"
        // goes to the else branch.
        if (confirmPassword.equals(password)) {

            // The request runs on the io scheduler and results come back on the main thread,
            // because both callbacks touch views and show dialogs.
            disposable.add(Api.getInstance().auth()
                    .register(new AuthRequest(password, email, gender, name))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(user -> {
                        Utils.hideKeyboard(getContext(), getView());

                        // Connectivity is checked again before the follow-up login; when offline,
                        // the connection dialog receives a callback that retries the same login.
                        if (Utils.checkNetworkConnection(getContext())) {
                            logIn(password, email);
                        }
                        else {
                            ErrorUtils.showErrorConnectionDialog(getContext(), () -> logIn(password, email));
                        }
                    }, error -> {
                        Utils.hideKeyboard(getContext(), getView());

                        // The error is parsed into a server code, which selects the localized
                        // message.
                        Utils.showAlertDialog(getString(R.string.try_again),
                                ErrorUtils.getErrorMessage(1, ErrorUtils.errorParser(error).getCode(), getContext()),
                                getContext()).show();
                    }));

        }
        else {

            // "9": passwords do not match
            Utils.showAlertDialog(getString(R.string.try_again),
                    ErrorUtils.getErrorMessage(1, "9", getContext()),
                    getContext()).show();
        }
    }

    /**
     * Logs in with the credentials that were just registered. The session is stored in App before
     * MainActivity starts, and the response also travels as JSON with registration markers
     * (SHOW_FLAG true).
     */
    private void logIn(String password, String email) {

        disposable.add(Api.getInstance().auth()
                .login(new AuthRequest(email, password))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The fragment may have been detached while the request ran; without an
                    // activity nothing can be started or finished, so the response is dropped.
                    if (getActivity() != null) {

                        App.getInstance().setSession(response);

                        Intent intent = new Intent(getContext(), MainActivity.class);
                        intent.putExtra("JSON_USER_REGISTR", new Gson().toJson(response, LogInResponse.class));
                        intent.putExtra("REGISTRATION", "REGISTRATION");
                        intent.putExtra("SHOW_FLAG", true);
                        // NEW_TASK with CLEAR_TASK removes the login screens from the task, so
                        // Back from the main screen cannot return here.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }, error -> {
                    // A login failure only shows a toast with the exception message; no retry is
                    // offered.
                    Toast.makeText(getContext(), "error = " + error.getMessage(), Toast.LENGTH_LONG).show();
                }));
    }
}
