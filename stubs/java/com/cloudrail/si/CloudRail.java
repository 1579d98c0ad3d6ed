// Stand-in for the cloud library: keeps the sign-in response that a browser hands back.
package com.cloudrail.si;

import android.content.Intent;

public class CloudRail {

    private static String authenticationResponse;

    /**
     * Keeps the response's data until the next service that signs in takes it.
     */
    public static synchronized void setAuthenticationResponse(Intent intent) {
        authenticationResponse = intent.getDataString();
    }

    /**
     * Returns the kept response, or null when there is none, and forgets it.
     */
    public static synchronized String takeAuthenticationResponse() {
        String response = authenticationResponse;
        authenticationResponse = null;
        return response;
    }
}
