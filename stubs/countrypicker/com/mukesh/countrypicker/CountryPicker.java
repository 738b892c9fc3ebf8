// Stand-in for com.mukesh.countrypicker (not served on Maven Central), written for this project.
package com.mukesh.countrypicker;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog with the title and the list of country names; a tap hands the name and code to the
 * listener (no dial code, no flag).
 */
public class CountryPicker extends DialogFragment {

    private String title;
    private List<Country> countries = new ArrayList<>();
    private CountryPickerListener listener;

    public static CountryPicker newInstance(String title) {
        CountryPicker picker = new CountryPicker();
        picker.title = title;
        return picker;
    }

    public void setCountriesList(List<Country> countries) {
        this.countries = countries;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = new String[countries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = countries.get(i).getName();
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setItems(names, (dialog, which) -> listener.onSelectCountry(
                        countries.get(which).getName(), countries.get(which).getCode(), null, 0))
                .create();
    }
}
