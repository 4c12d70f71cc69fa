// Stand-in for Unity's engine class, which Unity brings to the app; it only keeps the messages sent.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** What Unity received, each as "gameObject/method/message". */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Here the message is only logged and recorded. In Unity it would be delivered to the named
     * GameObject's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String received = gameObject + "/" + method + "/" + message;
        Log.d("UnityPlayer", received);
        messages.add(received);
    }
}
