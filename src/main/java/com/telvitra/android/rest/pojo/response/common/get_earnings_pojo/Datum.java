/*
 * One earnings entry: the user it concerns, the item, and createdAt kept as the raw string the
 * server sent.
 */
package com.telvitra.android.rest.pojo.response.common.get_earnings_pojo;

import com.telvitra.android.rest.pojo.response.user.User;

public class Datum {

    private User user;
    private Item item;
    private String createdAt;

    public User getUser() {
        return user;
    }

    public Item getItem() {
        return item;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
