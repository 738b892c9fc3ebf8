package com.telvitra.android.rest.pojo.response.chat;

import com.telvitra.android.rest.pojo.response.user.User;

/**
 * A conversation as one side sees it: user is the other side.
 */
public class Conversation {

    private String uuid;
    private User user;
    private String lastMessage;

    public String getUuid() {
        return uuid;
    }

    public User getUser() {
        return user;
    }

    public String getLastMessage() {
        return lastMessage;
    }
}
