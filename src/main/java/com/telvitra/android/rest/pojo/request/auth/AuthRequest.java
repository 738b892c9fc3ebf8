/*
 * Request body for both login, which sets only email and password, and registration, which also
 * sets gender and name; fields not given stay null.
 */
package com.telvitra.android.rest.pojo.request.auth;

public class AuthRequest {

    private String email;
    private String password;
    private String gender;
    private String name;

    public AuthRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }

    /**
     * Password comes before email here, the reverse of the two-argument form, as in AppTestBase's
     * registration call ("secret1", email, "female", name).
     */
    public AuthRequest(String password, String email, String gender, String name) {
        this(email, password);
        this.gender = gender;
        this.name = name;
    }
}
