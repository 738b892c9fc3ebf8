package com.telvitra.android.bus;

/**
 * Posted on EventBus with the question picked from the question ideas.
 */
public class QuestionEvent {

    private final String question;

    public QuestionEvent(String question) {
        this.question = question;
    }

    public String getQuestion() {
        return question;
    }
}
