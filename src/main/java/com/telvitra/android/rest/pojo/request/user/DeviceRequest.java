/*
 * Body of the device update: the FCM token, or null to clear it, and a device label built from the
 * model and API level.
 */
package com.telvitra.android.rest.pojo.request.user;

public class DeviceRequest {

    private String fcmToken;
    private String device;

    public DeviceRequest(String fcmToken, String device) {
        this.fcmToken = fcmToken;
        this.device = device;
    }
}
