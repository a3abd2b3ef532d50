// Stand-in for play-services-auth (not served here): the exception type GoogleAuthUtil's signatures name.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
