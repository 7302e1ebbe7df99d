// Stand-in for Unity's UnityPlayer, which the game's Unity runtime brings: only the field that
// AltetoPlugin reads. The example and the tests set it, as Unity does.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
