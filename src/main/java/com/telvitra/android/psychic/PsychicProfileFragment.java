/*
 * Account screen for a psychic. It shows name and email from the session, loads the psychic
 * profile for the rating and question price, and links to the edit, password and earnings screens.
 * The price row opens a single-choice dialog whose OK updates tvPrice and priceId and then sends
 * the matching rate code through updatePsychic; a failed update reloads the profile to restore the
 * server's price. Logout and account removal each pass a connection check, a confirmation dialog
 * and an auth request whose success clears the session and restarts at StartActivity. All requests
 * share one CompositeDisposable.
 */
package com.telvitra.android.psychic;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.telvitra.android.App;
import com.telvitra.android.R;
import com.telvitra.android.base.BaseToolbarFragment;
import com.telvitra.android.login.StartActivity;
import com.telvitra.android.profile.ChangePasswordFragment;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.Messenger;
import com.telvitra.android.rest.pojo.request.user.PsychicRequestBody;
import com.telvitra.android.rest.pojo.response.user.User;
import com.telvitra.android.utils.ErrorUtils;
import com.telvitra.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class PsychicProfileFragment extends BaseToolbarFragment {

    /**
     * Root view kept so that initListeners and the profile callback can look up rows after
     * onCreateView.
     */
    private View view;
    private TextView tvPrice;
    /**
     * Index of the current price among the dialog's three items: 0 is six_dollars, 1 is
     * nine_dollars, 2 is fifteen_dollars. It starts at 0 and is set from the server code in
     * getPsychicProfile and from the dialog's OK.
     */
    private int priceId;
    /**
     * Rating bar that only displays the server rating; it is made an indicator once the profile
     * loads.
     */
    private MaterialRatingBar stars;

    /**
     * Created with the fragment and disposed in onDestroy; every request here and the
     * token-refresh retries use it.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    public static PsychicProfileFragment newInstance() {
        return new PsychicProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_psychic_profile, container, false);
        tvPrice = view.findViewById(R.id.tvPrice);
        stars = view.findViewById(R.id.stars);

        setupToolbar(view, getString(R.string.my_account).toLowerCase());

        ((TextView) view.findViewById(R.id.tvNameValue)).setText(App.getInstance().getSession().getUser().getName());
        ((TextView) view.findViewById(R.id.tvEmailValue)).setText(App.getInstance().getSession().getUser().getEmail());

        // The price row gets its click listener only when this load succeeds, so the price dialog
        // cannot open before the current price is known.
        ErrorUtils.checkInternetConnection(this::getPsychicProfile, getContext());

        initListeners();
        return view;
    }

    @Override
    public void onDestroy() {
        // Disposes pending requests before the superclass teardown, so their callbacks no longer
        // run against the destroyed views.
        disposable.dispose();
        disposable.clear();
        super.onDestroy();
    }

    /**
     * Signs out. updateDeviceInfo is called with null first, then the logout request runs with the
     * session token.
     */
    private void logout() {
        Utils.updateDeviceInfo(getActivity(), null, disposable);
        disposable.add(Api.getInstance()
                .auth()
                .logout(App.getInstance().getSession().getAccessToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Success clears the session, releases Messenger, opens StartActivity and
                    // finishes the host activity, so Back cannot return to the signed-in screens.
                    App.getInstance().setSession(null);
                    Messenger.release();
                    startActivity(new Intent(getContext(), StartActivity.class));
                    requireActivity().finish();
                }, error -> {
                    // When the helper returns true it has taken the error and may call logout
                    // again, which repeats updateDeviceInfo too. Otherwise the error message is
                    // shown in a long toast.
                    if (Utils.checkAndRefreshAccessToken(getActivity(), error, disposable, this::logout)) return;
                    Toast.makeText(getContext(), "error = " + error.getMessage(), Toast.LENGTH_LONG).show();
                }));
    }

    /**
     * Same flow as logout but with the auth delete request; success and errors are handled the
     * same way.
     */
    private void deleteAccount() {
        Utils.updateDeviceInfo(getActivity(), null, disposable);
        disposable.add(Api.getInstance()
                .auth()
                .delete(App.getInstance().getSession().getAccessToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    App.getInstance().setSession(null);
                    Messenger.release();
                    startActivity(new Intent(getContext(), StartActivity.class));
                    requireActivity().finish();
                }, error -> {
                    if (Utils.checkAndRefreshAccessToken(getActivity(), error, disposable, this::deleteAccount)) return;
                    Toast.makeText(getContext(), "error = " + error.getMessage(), Toast.LENGTH_LONG).show();
                }));
    }

    /**
     * Cancel has no listener and just closes the dialog; Yes checks the connection again before
     * logout.
     */
    private void logoutDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle(ErrorUtils.changeFont(getString(R.string.logout_question),
                        getContext(),
                        "fonts/HelveticaNeueMedium.ttf"))
                .setMessage(ErrorUtils.changeFont(getString(R.string.are_you_sure_you_want_to_logout),
                        getContext(),
                        "fonts/HelveticaNeueLight.ttf"))
                .setNegativeButton(ErrorUtils.changeFont(getString(R.string.cancel),
                        getContext(),
                        "fonts/HelveticaNeueBd.ttf"), null)
                .setPositiveButton(ErrorUtils.changeFont(getString(R.string.yes),
                        getContext(),
                        "fonts/HelveticaNeueBd.ttf"), (dialog, which) -> {
                    ErrorUtils.checkInternetConnection(this::logout, getContext());
                }).create()
                .show();
    }

    /**
     * Same confirmation pattern as logoutDialog, leading to deleteAccount.
     */
    private void removeAccountDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle(ErrorUtils.changeFont(getString(R.string.delete_question),
                        getContext(),
                        "fonts/HelveticaNeueMedium.ttf"))
                .setMessage(ErrorUtils.changeFont(getString(R.string.are_you_sure_you_want_to_remove_account),
                        getContext(),
                        "fonts/HelveticaNeueLight.ttf"))
                .setNegativeButton(ErrorUtils.changeFont(getString(R.string.cancel),
                        getContext(),
                        "fonts/HelveticaNeueBd.ttf"), null)
                .setPositiveButton(ErrorUtils.changeFont(getString(R.string.yes),
                        getContext(),
                        "fonts/HelveticaNeueBd.ttf"), (dialog, which) -> {
                    ErrorUtils.checkInternetConnection(this::deleteAccount, getContext());
                }).create()
                .show();
    }

    private void initListeners() {
        // Remove and logout check the connection before showing their dialog, and again when the
        // user confirms.
        view.findViewById(R.id.btnRemove).setOnClickListener(v ->
                ErrorUtils.checkInternetConnection(this::removeAccountDialog, getContext()));
        view.findViewById(R.id.btnLogout).setOnClickListener(v ->
                ErrorUtils.checkInternetConnection(this::logoutDialog, getContext()));
        // Each account row stacks its screen over this one in main_container through showFragment.
        view.findViewById(R.id.changePasswordContainer).setOnClickListener(v ->
                showFragment(ChangePasswordFragment.newInstance()));
        view.findViewById(R.id.editMyServiceContainer).setOnClickListener(v ->
                showFragment(EditMyServicesFragment.newInstance()));
        view.findViewById(R.id.editMyDescriptionContainer).setOnClickListener(v ->
                showFragment(EditMyDescriptionFragment.newInstance()));
        view.findViewById(R.id.myEarningsContainer).setOnClickListener(v ->
                showFragment(ViewMyEarningsFragment.newInstance()));
        User user = App.getInstance().getSession().getUser();
        // Accounts whose type is psychic have no remove button; other types keep it.
        if (user != null && user.getType().equals("psychic")) {
            view.findViewById(R.id.btnRemove).setVisibility(View.GONE);
        }
    }

    private void showPriceDialog() {
        // A one-element array lets the choice listener change the pending choice from inside the
        // lambda. It starts at priceId, which is also the checked item.
        final int[] selected = {priceId};

        String[] items = {
                getString(R.string.six_dollars),
                getString(R.string.nine_dollars),
                getString(R.string.fifteen_dollars)
        };

        new AlertDialog.Builder(requireContext())
                .setSingleChoiceItems(items, priceId, (dialog, which) -> {
                    selected[0] = which;
                })
                .setTitle(ErrorUtils.changeFont(getString(R.string.set_question_price_usd),
                        getContext(),
                        "fonts/HelveticaNeueMedium.ttf"))
                .setPositiveButton(ErrorUtils.changeFont(getString(android.R.string.ok),
                        getContext(),
                        "fonts/HelveticaNeueBd.ttf"),
                        (dialog, which) -> {
                            // Label and priceId change locally on OK; updatePsychic confirms the
                            // change, or reloads the server's price when the change fails.
                            // No default case, since selected always holds 0 to 2 from the three
                            // items.
                            switch (selected[0]) {
                                case 0:
                                    tvPrice.setText(getString(R.string.six_dollars));
                                    break;
                                case 1:
                                    tvPrice.setText(getString(R.string.nine_dollars));
                                    break;
                                case 2:
                                    tvPrice.setText(getString(R.string.fifteen_dollars));
                                    break;
                            }
                            // Example: priceId is 0 and the user taps the second item, so
                            // selected[0] is 1. OK shows the nine_dollars label, priceId becomes 1
                            // and updatePsychic(1) sends rate code 3.
                            priceId = selected[0];
                            ErrorUtils.checkInternetConnection(() -> {
                                updatePsychic(priceId);
                            }, getContext());
                        })
                .create()
                .show();
    }

    /**
     * Adds on top of this screen in the manager from getFragmentManager and records a back stack
     * entry, which the edit screens pop after saving.
     */
    private void showFragment(BaseToolbarFragment fragment) {
        getFragmentManager().beginTransaction().add(R.id.main_container, fragment).addToBackStack(null).commit();
    }

    /**
     * Loads the psychic profile to set the rating and price and to enable the price row. Errors go
     * to the refresh helper, which may call this again.
     */
    private void getPsychicProfile() {
        disposable.add(Api.getInstance()
                .user()
                .getPsychicProfile(App.getInstance().getSession().getAccessToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(psychic -> {
                    // The rating arrives as a string; it is parsed as a double and then narrowed
                    // to float for the bar.
                    stars.setRating((float) Double.parseDouble(psychic.getProfile().getRating()));
                    stars.setIsIndicator(true);
                    view.findViewById(R.id.questionPriceContainer).setOnClickListener(v -> showPriceDialog());
                    Log.d(TAG, "getPsychicProfile: rate = " + psychic.getProfile().getPerMessageRateAndroid());
                    // Server codes map to dialog indices as 6 to 0, 3 to 1 and 4 to 2, the reverse
                    // of updatePsychic. Any other code leaves tvPrice and priceId unchanged.
                    // Example: code 4 shows the fifteen_dollars label and sets priceId to 2.
                    if ("6".equals(psychic.getProfile().getPerMessageRateAndroid())) {
                        tvPrice.setText(getString(R.string.six_dollars));
                        priceId = 0;
                    } else if ("4".equals(psychic.getProfile().getPerMessageRateAndroid())) {
                        tvPrice.setText(getString(R.string.fifteen_dollars));
                        priceId = 2;
                    } else if ("3".equals(psychic.getProfile().getPerMessageRateAndroid())) {
                        tvPrice.setText(getString(R.string.nine_dollars));
                        priceId = 1;
                    }

                }, error -> {
                    Utils.checkAndRefreshAccessToken(getActivity(), error, disposable, this::getPsychicProfile);
                }));
    }

    /**
     * The parameter shadows the field, so this method works on the index it was given rather than
     * on whatever priceId holds later.
     */
    private void updatePsychic(final int priceId) {
        PsychicRequestBody body = new PsychicRequestBody();
        // map the dialog choice to the backend rate code
        if (priceId == 0) {
            // Example: index 1 sends code 3 and index 2 sends code 4. An index outside 0 to 2
            // sends the body with no rate set.
            body.setPerMessageRateAndroid("6");
        } else if (priceId == 1) {
            body.setPerMessageRateAndroid("3");
        } else if (priceId == 2) {
            body.setPerMessageRateAndroid("4");

        }
        disposable.add(Api.getInstance()
                .user()
                .updatePsychic(App.getInstance().getSession().getAccessToken(),
                        body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(psychic -> {
                    Log.d(TAG, "updatePsychic: " + psychic.getPerMessageRateAndroid());
                    // Success only shows a confirmation, because the label and priceId were
                    // already updated when OK was tapped.
                    Utils.showAlertDialog(getString(R.string.question_price_changed),
                            getString(R.string.question_price_changed_successfully),
                            getContext()).show();
                }, error -> {
                    Log.d(TAG, "updatePsychic: error " + error.getMessage());
                    // The retry resends the same index. Any other error puts back the server's price.
                    if (!Utils.checkAndRefreshAccessToken(getActivity(), error, disposable, () -> updatePsychic(priceId))) {
                        // Reloading resets tvPrice and priceId from the server and sets the price
                        // row listener again.
                        getPsychicProfile();
                        Utils.showAlertDialog(getString(R.string.try_again), getString(R.string.error_general), getContext()).show();
                    }
                }));
    }


}
