/*
 * The screen states a game passes through from LOADING to END; the tests wait on PLAYING.
 */
package gamestate;

/**
 * State of the game screen: LOADING while a level loads, PLAYING while it can be played, PAUSED
 * while the pause panel shows, END once it is won or lost.
 */
public enum GameStatus {
    LOADING, PLAYING, PAUSED, END
}
