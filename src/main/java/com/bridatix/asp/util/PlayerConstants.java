package com.bridatix.asp.util;

/**
 * Values the player screens pass to each other in intents and parcels.
 */
public class PlayerConstants {

    private PlayerConstants() {
    }

    /** The screen that started the player (intent extra "com.bridatix.asp.ui.PlayerActivity.LaunchingActivity"). */
    public static enum LaunchingActivity {
        UNKNOWN, ALL_DEVICES_CONTENT_LIST, PIP_PLAYER
    }

    /** Where "back" from a player started by the pop-up player returns to. */
    public static enum BackKeyTargetID {
        CONTENT_LIST, ALL_DEVICES_CONTENT_LIST
    }
}
