/* Stand-in for Google Play services' Identity (not served by any registry). */
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public final class Identity {
    private Identity() { }

    public static AuthorizationClient getAuthorizationClient(Context context) {
        return new AuthorizationClient(context);
    }
}
