/*
 * One page of the conversation list: the conversations in data, and the server's pagination block
 * with its total.
 */
package com.telvitra.android.rest.pojo.response.chat;

import com.telvitra.android.rest.pojo.response.common.Pagination;

import java.util.List;

public class ConversationsResponse {

    private List<Conversation> data;
    private Pagination pagination;

    public List<Conversation> getData() {
        return data;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
