/*
 * The board's single current touch state, which decides whether a tap counts.
 */
package gesture;

/**
 * What the touch on the game board is doing. GameBoardController sets DRAG, FLING, ANIMATE_ZOOM
 * and NONE; the game screen sets ZOOM while a pinch runs. Taps are ignored during a zoom
 * animation or a fling.
 */
public enum Mode {
    NONE, DRAG, FLING, ANIMATE_ZOOM, ZOOM
}
