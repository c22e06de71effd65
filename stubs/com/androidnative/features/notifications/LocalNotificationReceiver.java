// Stand-in for the Android Native plugin's notification receiver: the two helpers that the
// project calls and, before Android 8, the receiver of LocalNotificationService's alarms.
package com.androidnative.features.notifications;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;

import java.util.List;

public class LocalNotificationReceiver extends BroadcastReceiver {

    public static JSONArray remove(int index, JSONArray array) {
        array.remove(index);
        return array;
    }

    public static boolean isForegroundRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getPackageName())) return true;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        int icon = context.getResources().getIdentifier(extras.getString("ICON_NAME"), "drawable", context.getPackageName());
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
                .setContentTitle(extras.getString("TITILE_KEY"))
                .setContentText(extras.getString("MESSAGE_KEY"))
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(extras.getInt("ID_KEY"), notification);
    }
}
