// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer, which is not rebuilt here: it holds
// only the field that this plugin reads. In a game, Unity's running activity fills it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
