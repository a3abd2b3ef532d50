// Stand-in for play-services-auth (not served here): the exception type GoogleAuthUtil.clearToken names;
// the stand-in never throws it.
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    public GooglePlayServicesAvailabilityException(String message) {
        super(message);
    }
}
