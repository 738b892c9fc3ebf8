package com.telvitra.android.rest;

import com.telvitra.android.App;
import com.telvitra.android.rest.pojo.request.chat.MessageRequest;
import com.telvitra.android.rest.pojo.response.chat.Message;
import com.telvitra.android.rest.pojo.response.chat.MessagesResponse;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads and sends the chat screens' messages with the session token, and holds the messages of the
 * conversations loaded in this session, keyed by conversation uuid, so a reopened chat shows them.
 * The lists are changed only on the main thread.
 */
public class Messenger {

    private static final int PAGE = 100;
    private static final Map<String, List<Message>> conversations = new HashMap<>();

    /**
     * The held messages of the conversation, oldest first; the same list object on every call.
     */
    public static List<Message> getMessages(String conversationUuid) {
        List<Message> messages = conversations.get(conversationUuid);
        if (messages == null) {
            messages = new ArrayList<>();
            conversations.put(conversationUuid, messages);
        }
        return messages;
    }

    /**
     * The server's messages after those already held: offset is the held count.
     */
    public static Single<MessagesResponse> load(String conversationUuid) {
        return Api.getInstance().chat().getMessages(App.getInstance().getSession().getAccessToken(),
                conversationUuid, getMessages(conversationUuid).size(), PAGE);
    }

    public static Single<Message> send(String conversationUuid, String text) {
        return Api.getInstance().chat().sendMessage(App.getInstance().getSession().getAccessToken(),
                conversationUuid, new MessageRequest(text));
    }

    /**
     * Drops everything held, at logout and account deletion.
     */
    public static void release() {
        conversations.clear();
    }
}
