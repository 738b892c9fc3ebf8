package com.telvitra.android.utils;

/**
 * Which chat is open: the chat screens set it, the messaging service reads it to skip the
 * notification of the conversation on screen.
 */
public class ChatFragmentStatus {
    public boolean isActive;
    public String conversationUUID;
}
