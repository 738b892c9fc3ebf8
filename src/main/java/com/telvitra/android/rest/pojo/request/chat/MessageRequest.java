/*
 * Body of a chat send, holding only the text that Messenger.send passes in.
 */
package com.telvitra.android.rest.pojo.request.chat;

public class MessageRequest {

    private String text;

    public MessageRequest(String text) {
        this.text = text;
    }
}
