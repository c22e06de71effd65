/*
 * Schedules local notifications through AlarmManager and keeps a JSON cache of them in the default
 * shared preferences, so they can be rescheduled after a reboot. sendNotification first appends
 * the notification to the cache. It then packs the same fields into an intent for
 * PBNLocalNotificationReceiver and sets a one-shot or repeating RTC_WAKEUP alarm for it. Init
 * creates the channel the receiver posts to, once per process on Android O and later, and the
 * service itself runs Init when it is created.
 */
package com.solvonex.pbn.system;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PBNLocalNotificationService extends Service {

    /**
     * Set by the first Init on Android O and later, after which calls skip channel creation. It is
     * set before the attempt, so a failed creation is not retried.
     */
    static public boolean g_IsInit = false;

    public static void sendNotification(String title, String message, int seconds, int id, String icon, String sound,
                                        boolean vibro, boolean showIfForeground, boolean repeating, int repeatDelay,
                                        String largeIcon, String bigPicture, String color, int wakeLockTime)
    {
        // Takes the application context from the current Unity activity, so Unity must have an
        // activity at the time of the call.
        sendNotification(UnityPlayer.currentActivity.getApplicationContext(), title, message, seconds, id, icon, sound, vibro, showIfForeground, repeating, repeatDelay, largeIcon, bigPicture, color, wakeLockTime);
    }

    public static void sendNotification(Context context, String title, String message, int seconds, int id, String icon, String sound,
                                        boolean vibro, boolean showIfForeground, boolean repeating, int repeatDelay, String largeIcon,
                                        String bigPicture, String color, int wakeLockTime)
    {
        Log.d("PBNAndroidNative", "LocalNotificationService - send notification");

        // Cached before the alarm is set; the receiver removes entries with this id when the alarm
        // fires.
        CacheNotification(context, title, message, seconds, id, icon, sound, vibro, showIfForeground, repeating, repeatDelay, largeIcon, bigPicture, color, wakeLockTime);

        // These extra keys must match the ones the receiver reads back, including the TITILE_KEY
        // spelling.
        Intent intent = new Intent(context, PBNLocalNotificationReceiver.class);
        intent.putExtra("TITILE_KEY", title);
        intent.putExtra("MESSAGE_KEY", message);
        intent.putExtra("ID_KEY", id);
        intent.putExtra("ICON_NAME", icon);
        intent.putExtra("SOUND_NAME", sound);
        intent.putExtra("VIBRATION", vibro);
        intent.putExtra("SHOW_IF_APP_FOREGROUND", showIfForeground);
        intent.putExtra("REPEATING_KEY", repeating);
        intent.putExtra("REPEAT_DELAY_KEY", repeatDelay);
        intent.putExtra("LARGE_ICON", largeIcon);
        intent.putExtra("BIG_PICTURE", bigPicture);
        intent.putExtra("COLOR", color);
        intent.putExtra("WAKE_LOCK_TIME", wakeLockTime);


        Calendar calendar = Calendar.getInstance();
        // A delay of 0 or less gives a trigger time at or before now, which AlarmManager fires at
        // once.
        calendar.add(Calendar.SECOND, seconds);


        // With the id as the request code, scheduling the same id again updates the same
        // PendingIntent, and setting it replaces the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // A repeating alarm first fires after the given seconds and then every repeatDelay
        // seconds. For example, 3600 gives an interval of 3,600,000 ms, and the 1000L keeps the
        // multiplication in long.
        if(repeating)
        {
            // repeatDelay is in seconds.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), repeatDelay * 1000L,  pendingIntent);
        }
        else
        {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }


        Log.d("PBNAndroidNative", "Local Notification was set with id: " + id);
    }

    /**
     * Appends one entry holding all the fields plus SCHEDULE_TIME, the current epoch second; after
     * a boot the receiver adds SECONDS_DELAY to it to find the remaining wait. Existing entries
     * with the same id are kept, so scheduling an id twice stores two entries. An unparsable cache
     * is left as it is and nothing is appended.
     */
    private static void CacheNotification(Context context, String title, String message, int secondsDelay,
                                          int id, String icon, String sound, boolean vibro,
                                          boolean showIfForeground, boolean repeating, int repeatDelay,
                                          String largeIcon, String bigPicture, String color, int wakeLockTime) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String notifications_cache = preferences.getString("notifications_cache", "");
        JSONArray dataJson = null;
        if (!notifications_cache.isEmpty()) {
            try {
                dataJson = new JSONArray(notifications_cache);
            } catch (JSONException ex) {
                Log.w("PBNAndroidNative", ex.getMessage());
            }
        } else {
            dataJson = new JSONArray();
        }

        if (dataJson != null) {
            JSONObject notification = new JSONObject();
            try {
                notification.put("TITILE_KEY", title);
                notification.put("MESSAGE_KEY", message);
                notification.put("SECONDS_DELAY", secondsDelay);
                notification.put("ID_KEY", id);
                notification.put("ICON_NAME", icon);
                notification.put("SOUND_NAME", sound);
                notification.put("VIBRATION", vibro);
                notification.put("SHOW_IF_APP_FOREGROUND", showIfForeground);
                notification.put("REPEATING_KEY", repeating);
                notification.put("REPEAT_DELAY_KEY", repeatDelay);
                notification.put("LARGE_ICON", largeIcon);
                notification.put("BIG_PICTURE", bigPicture);
                notification.put("COLOR", color);
                notification.put("WAKE_LOCK_TIME", wakeLockTime);
                int now = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
                Log.d("PBNAndroidNative", "Current schedule time (in seconds): " + now);
                notification.put("SCHEDULE_TIME", now);
                // If any put throws, this entry is left out, but the cache is still written back.
                dataJson.put(notification);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d("PBNAndroidNative", "Scheduled Local Notifications collection:\n" + dataJson.toString());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("notifications_cache", dataJson.toString());
            editor.apply();
        }
    }

    public static void Init(Context context)
    {
        Log.d("PBNAndroidNative", "PBNLocalNotificationService init called");
        // Notification channels exist only from Android O, so older versions return at once
        // without setting the flag.
        if (g_IsInit || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        g_IsInit = true;

        Log.d("PBNAndroidNative", "PBNLocalNotificationService init");
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(PBNLocalNotificationReceiver.CHANNEL_ID,
                    PBNLocalNotificationReceiver.CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Starting the service also creates the channel, so the receiver can post even if nothing
        // else called Init.
        Init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("PBNAndroidNative", "PBNLocalNotificationService Started");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
