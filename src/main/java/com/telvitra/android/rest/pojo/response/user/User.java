/*
 * Account data shared by sessions, conversations and list entries: the uuid that Message.sender is
 * compared with, name, email, type and avatar. freeMessages is the only number and reads 0 when
 * the server leaves it out.
 */
package com.telvitra.android.rest.pojo.response.user;

public class User {

    private String uuid;
    private String name;
    private String email;
    private String type;
    private String avatar;
    private int freeMessages;

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getType() {
        return type;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getFreeMessages() {
        return freeMessages;
    }
}
