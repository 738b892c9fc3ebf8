/*
 * A user's account data paired with their profile details, forming one entry of ListFullUser.
 */
package com.telvitra.android.rest.pojo.response.user;

public class FullUser {

    private User user;
    private Profile profile;

    public User getUser() {
        return user;
    }

    public Profile getProfile() {
        return profile;
    }
}
