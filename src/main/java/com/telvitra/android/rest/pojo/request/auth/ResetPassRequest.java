/*
 * Body of the password reset steps: the email alone asks for a reset, and the three-argument form
 * adds the new password and PIN.
 */
package com.telvitra.android.rest.pojo.request.auth;

public class ResetPassRequest {

    private String email;
    private String password;
    private String pin;

    public ResetPassRequest(String email) {
        this.email = email;
    }

    /**
     * Password comes first and email second here.
     */
    public ResetPassRequest(String password, String email, String pin) {
        this(email);
        this.password = password;
        this.pin = pin;
    }
}
