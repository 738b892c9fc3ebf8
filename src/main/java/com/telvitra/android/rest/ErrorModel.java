package com.telvitra.android.rest;

/**
 * The server's error answer: {"code": "...", "message": "..."}.
 */
public class ErrorModel {

    private String code;
    private String message;

    public ErrorModel(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
