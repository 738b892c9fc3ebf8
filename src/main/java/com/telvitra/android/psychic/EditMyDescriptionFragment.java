/*
 * Edit screen for the psychic's profile description, built on the shared edit layout and
 * BaseEditFragment's load-and-save flow. It fetches the profile after a connection check and fills
 * the field with the stored description in setInfo. On Save it sends the trimmed text as a
 * PsychicRequestBody through updateProfile.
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

public class EditMyDescriptionFragment extends BaseEditFragment {


    public static EditMyDescriptionFragment newInstance() {
        return new EditMyDescriptionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_psychic_edit, container, false);

        setupToolbar(view, getString(R.string.my_description).toLowerCase());

        etDescription = view.findViewById(R.id.etDescription);
        counter = view.findViewById(R.id.tvSize);

        etDescription.setHint(getString(R.string.my_description));

        ErrorUtils.checkInternetConnection(this::getProfile, getContext());

        view.findViewById(R.id.btnSave).setOnClickListener(v -> ErrorUtils.checkInternetConnection(() -> {
            // The one-argument PsychicRequestBody carries the trimmed description; the base class
            // handles the response and any retry.
            updateProfile(new PsychicRequestBody(etDescription.getText().toString().trim()));
        }, getContext()));

        return view;
    }

    @Override
    protected void setInfo(FullUser fullUser) {
        etDescription.setText(fullUser.getProfile().getDescription());
        // Shows the loaded text's length over 1000, e.g. 250/1000.
        counter.setText(String.format("%s/1000", etDescription.length()));
    }
}
