/*
 * Stand-in for the Unity engine's UnityPlayer: only the activity that Unity's player runs in,
 * which the host (here the start or a test) sets.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Unity's UnityPlayer also offers UnitySendMessage, for messages to the game's objects.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
