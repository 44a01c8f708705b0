/* Stand-in for Google Play services' AuthorizationResult (not served by any registry). */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public final class AuthorizationResult {
    private final String accessToken;
    private final PendingIntent pendingIntent;

    AuthorizationResult(String accessToken, PendingIntent pendingIntent) {
        this.accessToken = accessToken;
        this.pendingIntent = pendingIntent;
    }

    public String getAccessToken() { return accessToken; }

    public PendingIntent getPendingIntent() { return pendingIntent; }

    public boolean hasResolution() { return pendingIntent != null; }
}
