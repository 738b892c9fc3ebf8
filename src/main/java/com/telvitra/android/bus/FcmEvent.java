package com.telvitra.android.bus;

import com.telvitra.android.firebase.FcmBody;

/**
 * Posted on EventBus for each chat push.
 */
public class FcmEvent {

    private final FcmBody fcmBody;

    public FcmEvent(FcmBody fcmBody) {
        this.fcmBody = fcmBody;
    }

    public FcmBody getFcmBody() {
        return fcmBody;
    }
}
