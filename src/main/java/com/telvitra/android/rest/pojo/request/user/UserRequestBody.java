/*
 * Partial update of a user's gender and birth details: callers set only the fields they change
 * through the setters. There are no getters, so the values leave the object only when it is
 * serialized as the request body.
 */
package com.telvitra.android.rest.pojo.request.user;

/**
 * Fields left null are not sent, so the server keeps their values.
 */
public class UserRequestBody {

    private String gender;
    private String birthDate;
    private String birthTime;
    private String birthCountry;
    private String birthStateCity;

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setBirthTime(String birthTime) {
        this.birthTime = birthTime;
    }

    public void setBirthCountry(String birthCountry) {
        this.birthCountry = birthCountry;
    }

    public void setBirthStateCity(String birthStateCity) {
        this.birthStateCity = birthStateCity;
    }
}
