/*
 * Loads the signed-in user's birth profile from the API, fills a form with gender, birth date,
 * birth time, country and city, and sends edits back with updateUser. The fragment hides itself in
 * onCreate, and only the success callback of requestData shows it, after fillFields has run. Birth
 * time is 24-hour "HH:mm" in requests and responses but 12-hour "hh:mm a" in the field, converted
 * through the two shared formats. The skip flag from the arguments marks a first-run mode: the
 * skip button is active, incomplete forms may be saved, and the congratulation dialog is shown
 * once per instance, from skip, after a save, or on detach. Pending requests live in one
 * CompositeDisposable that onDestroy disposes.
 */
package com.telvitra.android.profile;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.telvitra.android.App;
import com.telvitra.android.R;
import com.telvitra.android.base.BaseToolbarFragment;
import com.telvitra.android.login.CongratulationDialogFragment;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.pojo.request.user.UserRequestBody;
import com.telvitra.android.rest.pojo.response.user.Profile;
import com.telvitra.android.utils.ErrorUtils;
import com.telvitra.android.utils.Utils;
import com.telvitra.android.views.GenderPicker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import retrofit2.HttpException;

public class EditProfileFragment extends BaseToolbarFragment {

    /**
     * fillFields turns the server's 24-hour value into the display form and saveProfile turns it
     * back, e.g. "14:05" becomes "02:05 PM" and back again; both formats use the default locale,
     * so the AM/PM text they write and parse matches.
     */
    private static final SimpleDateFormat TIME_FORMAT_24 = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static final SimpleDateFormat TIME_FORMAT_12 = new SimpleDateFormat("hh:mm a", Locale.getDefault());

    private final CompositeDisposable disposable = new CompositeDisposable();
    private GenderPicker genderPicker;
    private EditText etDateOfBirth;
    private EditText etTimeOfBirth;
    private EditText etCountryOfBirth;
    private EditText etCityOfBirth;
    private Switch dontKnowTimeSwitch;

    private TextView btnSkip;

    /**
     * True by default or when newInstance got true. Every site that shows the congratulation
     * dialog sets it false first, so the other sites skip it.
     */
    private boolean skipFlag = true;
    private View view;
    private Handler handler;


    /**
     * The flag goes into the arguments under "SKIP_FLAG", which onCreate reads back.
     */
    public static EditProfileFragment newInstance(boolean skip) {
        EditProfileFragment fragment = new EditProfileFragment();
        Bundle args = new Bundle();
        args.putBoolean("SKIP_FLAG", skip);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        if (getArguments() != null) {
            skipFlag = getArguments().getBoolean("SKIP_FLAG");
        }
        // Kept hidden so the empty form is not seen; requestData shows it once the fields are
        // filled.
        Objects.requireNonNull(getFragmentManager()).beginTransaction().hide(this).commit();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        setupToolbar(view, getString(R.string.birth_profile).toLowerCase());
        initViews(view);
        // onHiddenChanged also calls initListeners when the fragment becomes visible. Each setter
        // replaces the view's earlier listener, so a second call still leaves one listener per
        // view.
        if (isHidden()) {
            initListeners(view);
        }
        // requestData runs only after the connectivity check passes.
        ErrorUtils.checkInternetConnection(this::requestData, getContext());
        return view;
    }

    private void setupGenderPicker(String gender) {
        genderPicker = view.findViewById(R.id.genderPicker);
        genderPicker.setLeftText(getString(R.string.male));
        genderPicker.setRightText(getString(R.string.female));
        // Tab 0 is chosen only when the gender equals the male_small string; any other value
        // selects tab 1. It needs view, so it runs from fillFields after onCreateView.
        genderPicker.selectTab(gender.equals(getString(R.string.male_small)) ? 0 : 1);
    }

    @Override
    public void onResume() {
        // While visible the keyboard pans the window instead of resizing it; onPause and onDestroy
        // restore resize mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onResume();
    }

    @Override
    public void onPause() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Disposing stops pending load and save callbacks from reaching views after destruction.
        disposable.dispose();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Leaving the first-run flow by any route still shows the congratulation dialog, unless it
        // was already shown. Once the host is stopped (rotation, finish) the dialog is dropped
        // instead of failing; a recreated fragment gets the flag from its arguments again.
        if (skipFlag) {
            skipFlag = false;
            Objects.requireNonNull(getFragmentManager()).beginTransaction()
                    .add(CongratulationDialogFragment.newInstance(), null).commitAllowingStateLoss();
        }
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The null check skips calls that arrive before onCreateView has set view.
        if (!hidden && view != null) {
            initListeners(view);
        }
    }

    private void requestData() {
        String token = App.getInstance().getSession().getAccessToken();
        // The token is read on every call, so a retry through this::requestData reads the session
        // again.
        disposable.add(Api.getInstance().user()
                .getNonPsychicProfile(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            fillFields(response.getProfile());
                            Log.d(TAG, "requestData: time2 = " + response.getProfile().getBirthTime());

                            Objects.requireNonNull(getFragmentManager()).beginTransaction().show(this).commit();
                        },
                        throwable -> {
                            // The failure goes to the helper with requestData as its callback; the
                            // fragment stays hidden unless that callback succeeds.
                            Utils.checkAndRefreshAccessToken(getActivity(), throwable, disposable,
                                    this::requestData);
                        }));
    }

    private void fillFields(Profile profile) {
        setupGenderPicker(profile.getGender());
        etDateOfBirth.setText(profile.getBirthDate());
        String timeBirth = profile.getBirthTime();
        Log.d(TAG, "fillFields: timeBirth = " + timeBirth);
        // Stays empty when the server time is null, empty or unparsable, leaving the field blank.
        String time = "";
        try {
            if (timeBirth != null && !"".equals(timeBirth)) {
                // For example "09:30" parses and is written as "09:30 AM".
                Date date = TIME_FORMAT_24.parse(timeBirth);
                time = TIME_FORMAT_12.format(date);
                Log.d(TAG, "fillFields: time1 = " + time);
            }
        } catch (ParseException e) {
            Log.d(TAG, "fillFields: e = " + e.getMessage());
        }
        Log.d(TAG, "fillFields: time = " + time);
        etTimeOfBirth.setText(time);
        etCountryOfBirth.setText(profile.getBirthCountry());
        etCityOfBirth.setText(profile.getBirthStateCity());
    }

    private void initViews(View view) {
        etDateOfBirth = view.findViewById(R.id.etDateOfBirth);
        etTimeOfBirth = view.findViewById(R.id.etTimeOfBirth);
        etCountryOfBirth = view.findViewById(R.id.etCountryOfBirth);
        etCityOfBirth = view.findViewById(R.id.etCityOfBirth);

        dontKnowTimeSwitch = view.findViewById(R.id.dontKnowTimeSwitch);
        btnSkip = view.findViewById(R.id.btnSkip);
        // This listener only pops; initListeners later replaces it with one that also shows the
        // congratulation dialog.
        if (skipFlag) {
            btnSkip.setOnClickListener(v -> {
                Objects.requireNonNull(getFragmentManager()).popBackStack();
            });
        } else {
            btnSkip.setVisibility(View.GONE);
        }
    }

    private void initListeners(View view) {
        etDateOfBirth.setOnClickListener(v -> {
            startDatePicker();
            Utils.hideKeyboard(getContext(), v);
        });
        etDateOfBirth.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                startDatePicker();
                Utils.hideKeyboard(getContext(), v);
            }
        });

        etTimeOfBirth.setOnClickListener(v -> {
            startTimePicker();
            Utils.hideKeyboard(getContext(), v);
        });
        etTimeOfBirth.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                startTimePicker();
                Utils.hideKeyboard(getContext(), v);
            }
        });

        etCountryOfBirth.setOnClickListener(v -> {
            startCountryPicker();
            Utils.hideKeyboard(getContext(), v);
        });

        etCountryOfBirth.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                startCountryPicker();
                Utils.hideKeyboard(getContext(), v);
            }
        });

        // Done on the city keyboard takes the same path as the save button; returning false lets
        // default editor handling run too.
        etCityOfBirth.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                ErrorUtils.checkInternetConnection(this::checkAndSave, getContext());
            }
            return false;
        });

        view.findViewById(R.id.btnSave).setOnClickListener(v -> {
            ErrorUtils.checkInternetConnection(this::checkAndSave, getContext());
        });

        // skipFlag is cleared before the dialog is shown, so the check in onDetach finds it false
        // and does not add a second one.
        btnSkip.setOnClickListener(v -> {
            Objects.requireNonNull(getFragmentManager()).popBackStack();
            if (skipFlag) {
                skipFlag = false;
                CongratulationDialogFragment.newInstance().show(getFragmentManager(), null);
            }
        });

        dontKnowTimeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Utils.hideKeyboard(getContext(), buttonView);
            // Only checking fills the time; unchecking leaves the text. The zero year, month and
            // day don't matter because only hour and minute are formatted: 12:00 gives "12:00 PM".
            if (isChecked) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(0, 0, 0, 12, 0);
                etTimeOfBirth.setText(formatTime(calendar));
            }
        });
    }

    private void startCountryPicker() {
        CountryPicker picker = CountryPicker.newInstance(getString(R.string.select_country));

        // Drop two entries, sort by name and move two fixed positions to the top of the list
        List<Country> countries = Country.getAllCountries();
        ArrayList<Country> sorted = new ArrayList<>(countries);
        // The first removal shifts later entries down by one, so this removes the entry originally
        // at index 210.
        sorted.remove(10);
        sorted.remove(209);
        Collections.sort(sorted, (o1, o2) -> o1.getName().compareTo(o2.getName()));
        // Both are read before any removal, so the indices refer to the sorted list as it stands.
        Country second = sorted.get(37);
        Country first = sorted.get(234);
        sorted.remove(37);
        // Removing index 37 shifted the entry picked as first from 234 to 233, so this removes
        // that same object before it is reinserted at position 0, with second at position 1.
        sorted.remove(233);
        sorted.add(0, first);
        sorted.add(1, second);

        picker.setCountriesList(sorted);
        picker.setListener((name, code, dialCode, flagDrawableResID) -> {
            etCountryOfBirth.setText(name);
            picker.dismiss();
        });
        picker.show(Objects.requireNonNull(getFragmentManager()), null);
    }

    private void startTimePicker() {
        // While the switch is checked the picker does not open, so the noon value stays.
        if (!dontKnowTimeSwitch.isChecked()) {
            TimePickerDialog.OnTimeSetListener timePickerListener = (timePicker, selectedHour, selectedMinute) -> {
                Calendar calendar = Calendar.getInstance();
                calendar.set(0, 0, 0, selectedHour, selectedMinute);
                etTimeOfBirth.setText(formatTime(calendar));
            };

            // Opens at 00:00 with a 12-hour dial (last argument false); a choice of 15:20 is
            // written as "03:20 PM".
            new TimePickerDialog(getContext(), timePickerListener, 0,
                    0, false).show();
        }
    }

    private void startDatePicker() {
        // The month arrives zero-based, as Calendar.set expects; 1990, 0, 1 formats as
        // "1990-01-01".
        DatePickerDialog.OnDateSetListener listener = (datePicker, year, month, day) -> {
            Calendar c = Calendar.getInstance();
            c.set(year, month, day);
            etDateOfBirth.setText(formatDate(c));
        };

        new DatePickerDialog(Objects.requireNonNull(getContext()), listener, 1990, 0,
                1).show();
    }

    /**
     * Returns true when any of the four fields is empty; checkAndSave treats true as a failed
     * check.
     */
    private boolean checkFields() {
        return etDateOfBirth.getText().toString().isEmpty() ||
                etTimeOfBirth.getText().toString().isEmpty() ||
                etCountryOfBirth.getText().toString().isEmpty() ||
                etCityOfBirth.getText().toString().isEmpty();
    }

    private void saveProfile() {

        String birthDate = etDateOfBirth.getText().toString();
        String timeBirth = etTimeOfBirth.getText().toString();
        String time24;
        try {
            // The field holds text from formatTime or fillFields, so "02:05 PM" parses back to
            // "14:05". Text that does not parse leaves time24 empty.
            Date date = TIME_FORMAT_12.parse(timeBirth);
            time24 = TIME_FORMAT_24.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            time24 = "";
        }
        Log.d(TAG, "saveProfile: time24 = " + time24);
        String birthCountry = etCountryOfBirth.getText().toString();
        String birthCity = etCityOfBirth.getText().toString();

        UserRequestBody body = new UserRequestBody();
        // Gender is always sent: tab 0 maps to male_small, any other tab to female_small.
        body.setGender(getString(genderPicker.getSelectedTab() == 0 ? R.string.male_small : R.string.female_small));
        // Empty fields stay unset in the body; with skipFlag false checkAndSave has already
        // required all four, so this only happens in first-run mode.
        if (!birthDate.isEmpty()) {
            body.setBirthDate(birthDate);
        }
        if (!timeBirth.isEmpty()) {
            // Sent only when the field has text, using the converted 24-hour value rather than the
            // display text.
            body.setBirthTime(time24);
        }
        if (!birthCountry.isEmpty()) {
            body.setBirthCountry(birthCountry);
        }
        if (!birthCity.isEmpty()) {
            body.setBirthStateCity(birthCity);
        }

        String accessToken = App.getInstance().getSession().getAccessToken();
        disposable.add(Api.getInstance().user()
                .updateUser(accessToken, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // If the fragment is detached by the time the response arrives, no dialog is
                    // shown.
                    if (!isDetached()) {
                        showChangesDialog();
                    }
                }, throwable -> {
                    // checkAndSave is passed as the callback, so any retry validates the fields
                    // again; HTTP errors are then also logged.
                    Utils.checkAndRefreshAccessToken(getActivity(), throwable, disposable, this::checkAndSave);
                    if (throwable instanceof HttpException) {
                        handleRetrofitError(throwable);
                    }
                }));
    }

    private void checkAndSave() {
        // Outside first-run mode all four fields are required; in first-run mode whatever is
        // filled is saved.
        if (!skipFlag) {
            if (checkFields()) {
                Utils.showAlertDialog(getString(R.string.try_again),
                        getString(R.string.please_enter_all_fields_and_try_again), getContext()).show();
            } else {
                saveProfile();
            }
        } else {
            saveProfile();
        }
    }

    private void showChangesDialog() {

        new AlertDialog.Builder(Objects.requireNonNull(getContext()))
                .setTitle(ErrorUtils.changeFont(getString(R.string.birth_profile), getContext(),
                        "fonts/HelveticaNeueMedium.ttf"))
                .setMessage(ErrorUtils.changeFont(getString(R.string.birth_profile_changes_saved), getContext(),
                        "fonts/HelveticaNeueLight.ttf"))
                .setPositiveButton(ErrorUtils.changeFont(getString(android.R.string.ok), getContext(),
                        "fonts/HelveticaNeueBd.ttf"),
                        (dialogInterface, i) -> {
                            // getFragmentManager can be null once detached, in which case the pop
                            // is skipped.
                            FragmentManager fm = getFragmentManager();
                            if (fm != null) {
                                fm.popBackStack();
                            }
                            if (skipFlag) {
                                skipFlag = false;
                                CongratulationDialogFragment.newInstance().show(getFragmentManager(), null);
                            }
                        }).create().show();
    }

    private void handleRetrofitError(Throwable e) {
        Log.d(TAG, "handleRetrofitError: error " + e);
        Log.d(TAG, "handleRetrofitError: error " + e.getMessage());
        Log.d(TAG, "handleRetrofitError: error " + e.getClass());

        // The error body is read once as a string only for logging; a read failure is logged as
        // well.
        if (((HttpException) e).response().errorBody() != null) {
            try {
                String responseBody = ((HttpException) e).response().errorBody().string();
                Log.d(TAG, "handleRetrofitError: error " + responseBody);
            } catch (IOException e1) {
                Log.e(TAG, "handleRetrofitError: ", e);
            }
        }
    }

    private String formatDate(Calendar calendar) {
        // A new formatter per call, in the default locale, yields zero-padded dates such as
        // "1990-01-01".
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime());
    }

    private String formatTime(Calendar calendar) {
        // Uses the shared 12-hour format so that saveProfile can parse the text back with the same
        // pattern.
        return TIME_FORMAT_12.format(calendar.getTime());
    }
}
