package com.telvitra.android.rest.pojo.response.chat;

/**
 * sender is the uuid of the account that wrote it.
 */
public class Message {

    private String uuid;
    private String sender;
    private String text;
    private String createdAt;

    /**
     * A message that arrived by push.
     */
    public Message(String sender, String text) {
        this.sender = sender;
        this.text = text;
    }

    public String getUuid() {
        return uuid;
    }

    public String getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
