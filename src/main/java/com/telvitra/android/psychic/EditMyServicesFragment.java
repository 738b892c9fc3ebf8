/*
 * Edit screen for the psychic's services text, reusing the shared edit layout and
 * BaseEditFragment's load-and-save flow. It requests the profile after a connection check,
 * attaches the length counter through checkLength, and fills the field with the stored services in
 * setInfo. On Save it sends the trimmed text through updateProfile.
 */
package com.telvitra.android.psychic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvitra.android.R;
import com.telvitra.android.rest.pojo.request.user.PsychicRequestBody;
import com.telvitra.android.rest.pojo.response.user.FullUser;
import com.telvitra.android.utils.ErrorUtils;

public class EditMyServicesFragment extends BaseEditFragment {


    public static EditMyServicesFragment newInstance() {
        return new EditMyServicesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_psychic_edit, container, false);

        setupToolbar(view, getString(R.string.my_services).toLowerCase());

        etDescription = view.findViewById(R.id.etDescription);
        counter = view.findViewById(R.id.tvSize);

        etDescription.setHint(getString(R.string.enter_services));

        ErrorUtils.checkInternetConnection(this::getProfile, getContext());

        // The watcher also fires when setInfo later fills the field, so the counter updates both
        // on loading and on typing.
        checkLength();

        view.findViewById(R.id.btnSave).setOnClickListener(v -> ErrorUtils.checkInternetConnection(() -> {
            // Uses the two-argument PsychicRequestBody with false and the trimmed text, unlike the
            // description screen's one-argument form.
            updateProfile(new PsychicRequestBody(false, etDescription.getText().toString().trim()));
        }, getContext()));

        return view;
    }


    @Override
    protected void setInfo(FullUser fullUser) {
        etDescription.setText(fullUser.getProfile().getServices());
        counter.setText(String.format("%s/1000", etDescription.length()));
    }
}
