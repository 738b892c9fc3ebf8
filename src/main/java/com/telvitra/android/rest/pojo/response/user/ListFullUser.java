/*
 * One page of users, each paired with their profile, plus the shared pagination block.
 */
package com.telvitra.android.rest.pojo.response.user;

import com.google.gson.annotations.SerializedName;
import com.telvitra.android.rest.pojo.response.common.Pagination;

import java.util.List;

public class ListFullUser {

    /**
     * Gson fills this field from the JSON key data, the same key the other page answers use for
     * their lists.
     */
    @SerializedName("data")
    private List<FullUser> listFullUser;
    private Pagination pagination;

    public List<FullUser> getListFullUser() {
        return listFullUser;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
