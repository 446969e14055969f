/*
 * Callbacks through which game logic reports messages, scores and level reloads.
 */
package game.ui;

public interface GameListener {
    public void showMessage(String message);
    public void showScore(int score);
    public void reloadLevels();

}
