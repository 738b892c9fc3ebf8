/*
 * Answer to the version check; false makes Utils.checkSupportVersions show the update-required
 * toast.
 */
package com.telvitra.android.rest.pojo.response.common;

public class VersionResponse {

    private boolean supported;

    public boolean isSupported() {
        return supported;
    }
}
