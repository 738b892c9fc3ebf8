package com.telvitra.android.rest.pojo.response.chat;

/**
 * sender is the uuid of the account that wrote it.
 */
public class Message {

    private String sender;
    private String text;

    /**
     * A message that arrived by push.
     */
    public Message(String sender, String text) {
        this.sender = sender;
        this.text = text;
    }

    public String getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }
}
