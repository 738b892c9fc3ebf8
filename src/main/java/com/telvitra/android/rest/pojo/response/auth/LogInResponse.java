/*
 * Answer to login and token refresh. It holds the access token sent with each call, the refresh
 * token that Utils.checkAndRefreshAccessToken trades for a new answer, and the signed-in user. The
 * whole object is stored as the app's session.
 */
package com.telvitra.android.rest.pojo.response.auth;

import com.telvitra.android.rest.pojo.response.user.User;

public class LogInResponse {

    private String accessToken;
    private String refreshToken;
    private User user;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
