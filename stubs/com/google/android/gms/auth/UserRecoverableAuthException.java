// Stand-in for play-services-auth (not served here): the exception type GoogleAuthUtil.getToken names;
// the stand-in never throws it.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {

    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
