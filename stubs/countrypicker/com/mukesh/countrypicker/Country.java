// Stand-in for com.mukesh.countrypicker (not served on Maven Central), written for this project.
package com.mukesh.countrypicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Country {

    private final String code;
    private final String name;

    Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Every ISO 3166 country the JVM knows, with its English name, in the JVM's order.
     */
    public static List<Country> getAllCountries() {
        List<Country> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new Country(code, new Locale("", code).getDisplayCountry(Locale.ENGLISH)));
        }
        return countries;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
