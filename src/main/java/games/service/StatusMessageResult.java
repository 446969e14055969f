/*
 * Builds a Result whose getStatus returns a Status made from the given code, so a code of 0 gives
 * a Status with code 0; the string is stored alongside it.
 */
package games.service;

/**
 * Result built from a status code and a string.
 */
final class StatusMessageResult implements com.google.android.gms.common.api.Result {

    private final com.google.android.gms.common.api.Status status;
    private final String message;

    StatusMessageResult(int statusCode, String msg) {
        this.status = new com.google.android.gms.common.api.Status(statusCode);
        this.message = msg;
    }

    @Override
    public final com.google.android.gms.common.api.Status getStatus() {
        return this.status;
    }
}
