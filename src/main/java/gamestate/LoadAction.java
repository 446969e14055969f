/*
 * The kinds of level start request, chosen by the caller and read by LevelFlow.startLevel.
 */
package gamestate;

/**
 * How LevelFlow.startLevel gets its level: STARTING loads the chosen level, NEXT the one after it,
 * RETRY resets the current level in place and RELOADING lays the current level out again (after a
 * configuration change).
 */
public enum LoadAction {
    STARTING, NEXT, RETRY, RELOADING
}
