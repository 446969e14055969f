/*
 * Holds one process-wide flag, reached through getInstance, that markSignaled sets to true;
 * nothing shown resets it.
 */
package games.service;

/**
 * Shared flag that can only be raised.
 */
public final class SignalFlag {

    private volatile boolean signaled = false;

    SignalFlag() {}

    private static final SignalFlag INSTANCE = new SignalFlag();

    public static SignalFlag getInstance() {
        return INSTANCE;
    }


    public final void markSignaled() {
        this.signaled = true;
    }

}
