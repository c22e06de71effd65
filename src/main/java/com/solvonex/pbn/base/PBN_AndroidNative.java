/*
 * Joins any number of values into one separator-terminated string, logs it, and passes it to a
 * named Unity object's method through UnityPlayer.UnitySendMessage.
 */
package com.solvonex.pbn.base;

import com.unity3d.player.UnityPlayer;

public class PBN_AndroidNative {

    public static void UnitySendMessageWithObject(String go, String method, String separator, Object... msgs) {
        String message = "";
        // Every value ends with the separator, and a null adds the separator alone, so ("a", null)
        // with "|" gives "a||"; no values give an empty message.
        for (int i = 0; i < msgs.length; i++) {
            if (msgs[i] == null) {
                message += separator;
            } else {
                message += (msgs[i].toString() + separator);
            }
        }

        PBN_LOG.Debug("PBN_AndroidNative", "* UnitySendMessage:" + go + " method:" + method + " msg:" + message);

        try {
            UnityPlayer.UnitySendMessage(go, method, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
