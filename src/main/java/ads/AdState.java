/*
 * Tracked by GameActivity, where setting DISPLAYED also records the time the ad last showed.
 */
package ads;

/**
 * State of the game screen's interstitial ad.
 */
public enum AdState {
    LOADING, LOADED, FAILED, DISPLAYED
}
