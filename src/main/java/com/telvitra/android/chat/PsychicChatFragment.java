package com.telvitra.android.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvitra.android.R;

/**
 * The psychic's side of a conversation (user is the client): always loads the history, no
 * free-messages dialog and no question ideas.
 */
public class PsychicChatFragment extends ChatFragment {

    public static PsychicChatFragment newInstance(String userJson, String chatId) {
        PsychicChatFragment fragment = new PsychicChatFragment();
        fragment.setArguments(arguments(userJson, chatId, true, false));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.findViewById(R.id.btnIdeas).setVisibility(View.GONE);
        return view;
    }
}
