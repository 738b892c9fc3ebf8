/*
 * Carries the fields of a push message's data payload from MyFirebaseMessagingService to EventBus
 * subscribers through FcmEvent. The four text fields can be changed through setters, while badge
 * is public, final and set only in the constructor; toString prints the four text fields and
 * leaves out badge.
 */
package com.telvitra.android.firebase;

public class FcmBody {
    private String sender, message, type, conversation;
    /**
     * Unread count parsed from the payload; the service passes it to App.setBadge.
     */
    public final int badge;

    public FcmBody(String sender, String message, String type, String conversation, int badge) {
        this.sender = sender;
        this.message = message;
        this.type = type;
        this.conversation = conversation;
        this.badge = badge;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSender() {
        return sender;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setConversation(String conversation) {
        this.conversation = conversation;
    }

    public String getConversation() {
        return conversation;
    }

    @Override
    public String toString() {
        return "FcmBody{" +
                "sender = '" + sender + '\'' +
                ",message = '" + message + '\'' +
                ",type = '" + type + '\'' +
                ",conversation = '" + conversation + '\'' +
                "}";
    }
}
