// Stand-in for the Unity engine's UnityPlayer: the current activity, and the messages the Java side
// sends to the game's script objects, printed one a line.
package com.unity3d.player;

import android.app.Activity;

import java.io.PrintStream;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Where the messages go; the stand-in host points it at its own output. */
    public static PrintStream out = System.out;

    public static void UnitySendMessage(String object, String method, String arg) {
        out.println("unity " + object + "." + method + "(" + arg + ")");
    }
}
