package com.telvitra.android.rest.pojo.request.user;

/**
 * Fields left null are not sent, so the server keeps their values.
 */
public class PsychicRequestBody {

    private String description;
    private String services;
    private String perMessageRateAndroid;

    public PsychicRequestBody() {
    }

    public PsychicRequestBody(String description) {
        this.description = description;
    }

    /**
     * The boolean only tells this constructor from the description one.
     */
    public PsychicRequestBody(boolean description, String services) {
        this.services = services;
    }

    public void setPerMessageRateAndroid(String perMessageRateAndroid) {
        this.perMessageRateAndroid = perMessageRateAndroid;
    }
}
