package com.telvitra.android.rest;

/**
 * The server's error answer: {"code": "...", "message": "..."}; the app reads only the code.
 */
public class ErrorModel {

    private String code;

    public ErrorModel(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
