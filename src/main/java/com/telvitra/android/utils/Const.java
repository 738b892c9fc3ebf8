package com.telvitra.android.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Const {

    /**
     * The backend's dates, e.g. "2026-12-01T10:15:30Z", in UTC. Not thread-safe: use on the main
     * thread.
     */
    public static final SimpleDateFormat BACKEND_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    static {
        BACKEND_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
