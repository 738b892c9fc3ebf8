/*
 * Body of the change-password call: the account's current password and the one to replace it, both
 * fixed at construction.
 */
package com.telvitra.android.rest.pojo.request.auth;

public class ChangePassRequest {

    private String currentPassword;
    private String newPassword;

    public ChangePassRequest(String currentPassword, String newPassword) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }
}
