// Stand-in for Firebase Auth: a password the service refuses as too weak.
package com.google.firebase.auth;

public final class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {
    private final String reason;

    public FirebaseAuthWeakPasswordException(String errorCode, String detailMessage, String reason) {
        super(errorCode, detailMessage);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
