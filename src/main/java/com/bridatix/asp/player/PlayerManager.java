/*
 * Holds which player kind, none, video or audio, is currently active, as one process-wide static
 * value that is read and written under the class lock.
 */
package com.bridatix.asp.player;

public class PlayerManager {

    private static final String TAG = "mfl_" + PlayerManager.class.getSimpleName();

    public enum PLAYER {NONE, VIDEO, AUDIO};

    private static PLAYER currentPlayer = PLAYER.NONE;


    public static synchronized PLAYER getCurrentPlayer() {
        return currentPlayer;
    }


    public static synchronized void setCurrentPlayer(PLAYER currentPlayer) {
        String message = "setCurrentPlayer: " + currentPlayer.name();
        PlayerManager.currentPlayer = currentPlayer;
    }

}
