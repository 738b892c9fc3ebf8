package com.telvitra.android.rest.pojo.response.chat;

import com.telvitra.android.rest.pojo.response.common.Pagination;

import java.util.List;

/**
 * Messages oldest first; conversation is its uuid, null when none exists yet.
 */
public class MessagesResponse {

    private String conversation;
    private List<Message> data;
    private Pagination pagination;

    public String getConversation() {
        return conversation;
    }

    public List<Message> getData() {
        return data;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
