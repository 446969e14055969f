// Stand-in for Firebase Auth: the failure of an auth call, with the service's message.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    /**
     * Carries no error code, unlike Firebase's, whose getErrorCode gives one such as
     * ERROR_INVALID_EMAIL.
     */
    public FirebaseAuthException(String detailMessage) {
        super(detailMessage);
    }
}
