// Stand-in for the Android Native plugin's notification service: before Android 8 it sets the
// alarm that LocalNotificationReceiver turns into a notification.
package com.androidnative.features.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class LocalNotificationService extends Service {

    public static void sendNotification(Context context, String title, String message, int seconds, int id, String icon, String sound,
                                        boolean vibro, boolean showIfForeground, boolean repeating, int repeatDelay, String largeIcon,
                                        String bigPicture, String color, int wakeLockTime) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra("TITILE_KEY", title);
        intent.putExtra("MESSAGE_KEY", message);
        intent.putExtra("ID_KEY", id);
        intent.putExtra("ICON_NAME", icon);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long when = System.currentTimeMillis() + seconds * 1000L;
        if (repeating) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, when, repeatDelay * 1000L, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
