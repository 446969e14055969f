/*
 * Pairs a given Status with a Bundle as a Result; getStatus returns the very Status object passed
 * in, and the bundle reference is kept as given.
 */
package games.service;

/**
 * Result carrying a status together with its payload.
 */
final class StatusResult implements com.google.android.gms.common.api.Result {

    private final com.google.android.gms.common.api.Status status;
    private final android.os.Bundle payload;

    StatusResult(com.google.android.gms.common.api.Status status, android.os.Bundle payload) {
        this.status = status;
        this.payload = payload;
    }

    @Override
    public final com.google.android.gms.common.api.Status getStatus() {
        return status;
    }
}
