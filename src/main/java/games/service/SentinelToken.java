package games.service;

/**
 * Token passed to the {@link EmptyValue} constructor; it holds no state.
 */
public final class SentinelToken {

    /**
     * source is ignored; EmptyValue passes null here.
     */
    SentinelToken(Object source) {}
}
