// Stand-in for com.mukesh.countrypicker (not served on Maven Central), written for this project.
package com.mukesh.countrypicker;

public interface CountryPickerListener {
    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}
