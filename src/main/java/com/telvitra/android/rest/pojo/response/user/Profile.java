/*
 * Profile details of a user: gender and birth date, time, country and state or city, which
 * UserRequestBody updates; services, description and per-message rate, which PsychicRequestBody
 * updates; and a rating that neither request body carries. Every value, numbers included, arrives
 * as a string, so callers parse what they need.
 */
package com.telvitra.android.rest.pojo.response.user;

public class Profile {

    private String gender;
    private String birthDate;
    private String birthTime;
    private String birthCountry;
    private String birthStateCity;
    private String services;
    private String description;
    private String rating;
    private String perMessageRateAndroid;

    public String getGender() {
        return gender;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getBirthTime() {
        return birthTime;
    }

    public String getBirthCountry() {
        return birthCountry;
    }

    public String getBirthStateCity() {
        return birthStateCity;
    }

    public String getServices() {
        return services;
    }

    public String getDescription() {
        return description;
    }

    public String getRating() {
        return rating;
    }

    public String getPerMessageRateAndroid() {
        return perMessageRateAndroid;
    }
}
