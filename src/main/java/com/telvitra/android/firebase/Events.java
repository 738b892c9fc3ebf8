/*
 * Holds fixed event-name strings in one class, so every caller that refers to these events shares
 * the same spelling.
 */
package com.telvitra.android.firebase;

public class Events {
    public final static String IN_APP_PURCHASE_INTERNAL_TEST = "in_app_purchase_INTERNAL_TEST";
    public final static String MSG_SENT_PSYCHIC = "msg_sent_psychic";
    public final static String MSG_SENT_USER = "msg_sent_user";
    public final static String  QUESTION_PURCHASE_ERROR= "question_purchase_error";
    public final static String  QUESTION_PURCHASE_CANCELLED= "question_purchase_cancelled";

}
