// Stand-in for the game engine's player (com.unity3d.player.UnityPlayer): keeps and prints each message sent
// to the engine's scripts.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** Each message as "gameObject.method(argument)", in the order sent. */
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        String message = gameObject + "." + method + "(" + argument + ")";
        System.out.println("UnitySendMessage " + message);
        messages.add(message);
    }
}
