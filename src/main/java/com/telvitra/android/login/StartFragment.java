/*
 * Serves as the entry screen of the login flow. When a session already exists, it forwards
 * straight to the main screen for that user's type and closes its activity. Otherwise it shows
 * sign-in and sign-up buttons and a prompt whose terms and privacy words open web pages. onCreate
 * runs the session check before any view is built, so a logged-in user never sees the layout.
 * onCreateView wires the buttons to swap in the login or account-creation fragment, and
 * setupTermsAndPrivacy turns the prompt text into two links.
 */
package com.telvitra.android.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.telvitra.android.App;
import com.telvitra.android.R;
import com.telvitra.android.main.MainActivity;
import com.telvitra.android.psychic.PsychicMainActivity;
import com.telvitra.android.rest.pojo.response.auth.LogInResponse;

import java.util.Objects;

public class StartFragment extends Fragment {

    public static final String URL_PRIVACY_POLICY = "https://service.example/privacy";
    public static final String URL_TERMS_OF_USE = "https://service.example/terms";

    public static StartFragment newInstance() {
        return new StartFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the session check, so the activity window leaves fullscreen and takes the
        // violet status bar even when this screen is about to be skipped.
        changeStatusBarColor();
        LogInResponse session = App.getInstance().getSession();
        if (session != null) {
            // Only a user type exactly equal to "psychic" goes to PsychicMainActivity; any other
            // value, including a different letter case, goes to MainActivity.
            Intent intent = new Intent(getContext(), session.getUser().getType()
                    .equals("psychic") ? PsychicMainActivity.class : MainActivity.class);
            // The session travels as JSON under JSON_USER_LOGIN, which MainActivity reads whenever
            // its intent carries no REGISTRATION extra, as is the case here.
            intent.putExtra("JSON_USER_LOGIN", new Gson().toJson(session, LogInResponse.class));
            intent.putExtra("FREE_MSG", false);
            // The conversation and sender extras of the launching intent are forwarded unchanged,
            // and MainActivity's startChatFromPush reads sender from its own intent to load the
            // chat partner.
            intent.putExtra("conversation", getActivity().getIntent()
                    .getStringExtra("conversation"));
            intent.putExtra("sender", getActivity().getIntent().getStringExtra("sender"));
            startActivity(intent);
            // Finishing the host activity takes the start screen out of the task, so pressing back
            // on the main screen does not return here.
            getActivity().finish();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_start, container, false);
        setupTermsAndPrivacy(view.findViewById(R.id.tvPrompt));

        // Both buttons replace the fragment in R.id.container and add the transaction to the back
        // stack, so back returns to this start screen.
        view.findViewById(R.id.btnSignIn).setOnClickListener(v ->
                Objects.requireNonNull(getFragmentManager()).beginTransaction()
                        .replace(R.id.container, LoginFragment.newInstance())
                        .addToBackStack(null)
                        .commit());
        view.findViewById(R.id.btnSignUp).setOnClickListener(v ->
                Objects.requireNonNull(getFragmentManager()).beginTransaction()
                        .replace(R.id.container, CreateAccountFragment.newInstance())
                        .addToBackStack(null)
                        .commit());
        ((TextView) view.findViewById(R.id.tvVersion)).setText(String.format("v%s (%s) %s",
                "1.3.2", 49, ""));
        return view;
    }

    private void setupTermsAndPrivacy(TextView textView) {
        // The prompt text must contain both "terms" and "privacy", because indexOf returns -1 for
        // a missing word and setSpan rejects a negative start.
        String prompt = textView.getText().toString();
        Spannable spannablePrompt = new SpannableString(prompt);
        // The terms link spans 12 characters from "terms"; the privacy link runs to the last character
        int startTermsOfUse = prompt.indexOf("terms");
        // Example: with "terms" found at index 20, the terms span covers indexes 20 through 31,
        // since the end of a SPAN_EXCLUSIVE_EXCLUSIVE range is exclusive.
        int endTermsOfUse = startTermsOfUse + 12;
        int startPrivacyPolicy = prompt.indexOf("privacy");
        int endPrivacyPolicy = prompt.length() - 1;

        // Each link gets an UnderlineSpan for its look and a ClickableSpan over the same range
        // that opens the URL in whatever app handles ACTION_VIEW.
        spannablePrompt.setSpan(new UnderlineSpan(), startTermsOfUse, endTermsOfUse, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannablePrompt.setSpan(new ClickableSpan() {
                                    @Override
                                    public void onClick(View view) {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(URL_TERMS_OF_USE)));
                                    }
                                },
                startTermsOfUse, endTermsOfUse, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannablePrompt.setSpan(new UnderlineSpan(), startPrivacyPolicy, endPrivacyPolicy, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannablePrompt.setSpan(new ClickableSpan() {
                                    @Override
                                    public void onClick(View view) {
                                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(URL_PRIVACY_POLICY)));
                                    }
                                },
                startPrivacyPolicy, endPrivacyPolicy, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannablePrompt);
        // Without LinkMovementMethod, the TextView does not pass touches to the ClickableSpans, so
        // the words would be underlined but not clickable.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void changeStatusBarColor() {
        Objects.requireNonNull(getActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Objects.requireNonNull(getActivity()).getWindow().setStatusBarColor(getResources().getColor(R.color.violet));
    }
}
