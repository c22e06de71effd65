/*
 * Broadcast receiver with two roles. On boot completion it sets up the notification channel or the
 * legacy service, takes over the JSON array of cached notifications from the default shared
 * preferences, and reschedules each entry with its remaining delay. Any other intent is treated as
 * a fired notification. Cache entries with its id are dropped, and on Android O and later the
 * notification is built from the intent extras and posted on the default channel. It is not posted
 * when the app is in the foreground and the notification asked not to be shown there.
 */
package com.solvonex.pbn.system;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.androidnative.AndroidNativeProxy;
import com.androidnative.features.notifications.LocalNotificationReceiver;
import com.androidnative.features.notifications.LocalNotificationService;
import com.androidnative.utils.Base64;

import java.util.Calendar;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PBNLocalNotificationReceiver extends BroadcastReceiver
{
    /**
     * Channel id that PBNLocalNotificationService.Init registers and that every notification built
     * here is posted to.
     */
    public static final String CHANNEL_ID = "default";
    public static final String CHANNEL_NAME = "Local Alarm";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("PBNAndroidNative", "Notification received Intent action: " + intent.getAction());

        // Alarm intents from PBNLocalNotificationService.sendNotification carry no action, so
        // getAction is null for them and they go to the else branch.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
            Log.d("PBNAndroidNative", "Device Boot Completed! It's time to start Local Notification Service");

            // From Android O on, the channel is created directly instead of starting the legacy
            // service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PBNLocalNotificationService.Init(context);
            } else {
                context.startService(new Intent(context, LocalNotificationService.class));
            }

            // Take over the cached notifications; each one is cached again when rescheduled
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String notifications_cache = preferences.getString("notifications_cache", "");
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("notifications_cache");
            editor.apply();

            JSONArray dataJson;
            // An empty cache becomes an empty array, so the loop below does nothing. An unparsable
            // cache is logged and nothing is rescheduled, although it has already been removed.
            if (!notifications_cache.isEmpty()) {
                try {
                    dataJson = new JSONArray(notifications_cache);
                } catch (JSONException ex) {
                    Log.w("PBNAndroidNative", ex.getMessage());
                    dataJson = null;
                }
            } else {
                dataJson = new JSONArray();
            }

            if (dataJson != null) {
                for (int i = 0; i < dataJson.length(); i++) {
                    try {
                        JSONObject notification = dataJson.getJSONObject(i);
                        // Both values are in seconds; SCHEDULE_TIME is the epoch second at which
                        // the entry was cached.
                        int SECONDS_DELAY = notification.getInt("SECONDS_DELAY");
                        int SCHEDULE_TIME = notification.getInt("SCHEDULE_TIME");
                        long CURRENT_TIME = Calendar.getInstance().getTimeInMillis();
                        int value;
                        // Epoch milliseconds are cut to seconds to match SCHEDULE_TIME as
                        // CacheNotification writes it.
                        int now = (int) (CURRENT_TIME / 1000);
                        int thenTime = SCHEDULE_TIME+SECONDS_DELAY;

                        // Example: cached at 1000 with a 60 s delay and now 1030 gives 30 s left.
                        // If now is 1100, the due time 1060 has passed and the notification fires
                        // after 1 s instead of being lost.
                        if (thenTime < now) {
                            value = 1;
                        } else {
                            value = thenTime - now;
                        }

                        Log.d("PBNAndroidNative", "The Local Notification will be rescheduled in " + value + " seconds");

                        // On the O path a repeating entry restarts its interval from the new fire
                        // time, because setRepeating there starts from now plus the recomputed
                        // delay.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            PBNLocalNotificationService.sendNotification(context, notification.getString("TITILE_KEY"), notification.getString("MESSAGE_KEY"),
                                    value,
                                    notification.getInt("ID_KEY"), notification.getString("ICON_NAME"), notification.getString("SOUND_NAME"),
                                    notification.getBoolean("VIBRATION"),
                                    notification.getBoolean("SHOW_IF_APP_FOREGROUND"), notification.getBoolean("REPEATING_KEY"),
                                    notification.getInt("REPEAT_DELAY_KEY"),
                                    notification.getString("LARGE_ICON"), notification.getString("BIG_PICTURE"), notification.getString("COLOR"),
                                    notification.getInt("WAKE_LOCK_TIME"));
                        } else {
                            LocalNotificationService.sendNotification(context, notification.getString("TITILE_KEY"), notification.getString("MESSAGE_KEY"),
                                    value,
                                    notification.getInt("ID_KEY"), notification.getString("ICON_NAME"), notification.getString("SOUND_NAME"),
                                    notification.getBoolean("VIBRATION"),
                                    notification.getBoolean("SHOW_IF_APP_FOREGROUND"), notification.getBoolean("REPEATING_KEY"),
                                    notification.getInt("REPEAT_DELAY_KEY"),
                                    notification.getString("LARGE_ICON"), notification.getString("BIG_PICTURE"), notification.getString("COLOR"),
                                    notification.getInt("WAKE_LOCK_TIME"));
                        }
                    } catch (JSONException ex) {
                        // A malformed entry is skipped and the remaining entries are still
                        // rescheduled.
                        Log.w("PBNAndroidNative", ex.getMessage());
                    }
                }
            }
        }
        else
        {
            // The sound and vibration values are not used; the notification only goes through the
            // default channel.
            Bundle bundle = intent.getExtras();

            // TITILE_KEY has this spelling in every writer and reader shown, so all of them must
            // be changed together.
            String title = bundle.getString("TITILE_KEY");
            String message = bundle.getString("MESSAGE_KEY");
            // getInt yields 0 when the extra is missing.
            int id = bundle.getInt("ID_KEY");
            String icon = bundle.getString("ICON_NAME");
            boolean showIfForeground = bundle.getBoolean("SHOW_IF_APP_FOREGROUND");
            String large_icon = bundle.getString("LARGE_ICON");
            String big_picture = bundle.getString("BIG_PICTURE");
            String color = bundle.getString("COLOR");
            int wakeLockTime = bundle.getInt("WAKE_LOCK_TIME");

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String notifications_cache = preferences.getString("notifications_cache", "");
            JSONArray dataJson;
            if (!notifications_cache.isEmpty()) {
                try {
                    dataJson = new JSONArray(notifications_cache);
                } catch (JSONException ex) {
                    Log.w("PBNAndroidNative", ex.getMessage());
                    dataJson = null;
                }
            } else {
                dataJson = new JSONArray();
            }

            if (dataJson != null) {
                // Walks from the end so that the entries still to visit lie before any removed
                // index. Every entry with this id is removed, duplicates included.
                for (int i = dataJson.length() - 1; i >= 0; i--) {
                    try {
                        JSONObject notification = dataJson.getJSONObject(i);
                        if (notification.getInt("ID_KEY") == id) {
                            Log.d("PBNAndroidNative", "Remove Local Notification: " + notification.toString());
                            dataJson = LocalNotificationReceiver.remove(i, dataJson);
                        }
                    } catch (JSONException ex) {
                        Log.w("PBNAndroidNative", ex.getMessage());
                    }
                }

                // The cache is written back even when nothing matched. If it failed to parse, it
                // is left untouched.
                Log.d("PBNAndroidNative", "Scheduled Local Notifications collection:\n" + dataJson.toString());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("notifications_cache", dataJson.toString());
                editor.apply();
            }

            // The cache is updated before this check, so a suppressed notification is still
            // dropped from it.
            if(!showIfForeground && LocalNotificationReceiver.isForegroundRunning(context))
                return;

            // Below Android O this receiver only updates the cache and posts nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return;
            }

            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Tapping the notification opens AndroidNativeProxy, with the whole firing intent
            // attached under "bundle" and the OPEN action set.
            Intent _intent = new Intent(context, AndroidNativeProxy.class);
            _intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            _intent.putExtra("bundle", intent);
            _intent.setAction("com.androidnative.local.intent.OPEN");

            // Using the id as the request code keeps one PendingIntent per notification id, and
            // FLAG_UPDATE_CURRENT refreshes its extras.
            PendingIntent contentIntent = PendingIntent.getActivity(context, id, _intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Resources res = context.getResources();

            // getIdentifier returns 0 when no drawable has that name, so the app's icon is used.
            int iconId = res.getIdentifier(icon, "drawable", context.getPackageName());
            if(iconId == 0)
            {
                iconId = context.getApplicationInfo().icon;
            }

            // The channel-based builder needs API 26, which the return above guarantees.
            Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(iconId)
                    .setContentTitle(title)
                    .setContentText(message);

            // Color is sent as "a|r|g|b"
            if(color != null && !color.equals(""))
            {
                StringTokenizer st = new StringTokenizer(color, "|");
                // Each part goes through Integer.parseInt, so a missing part or a non-number
                // throws out of onReceive before anything is posted. For example, "255|0|128|255"
                // becomes Color.argb(255, 0, 128, 255).
                int a = Integer.parseInt(st.nextToken());
                int r = Integer.parseInt(st.nextToken());
                int g = Integer.parseInt(st.nextToken());
                int b = Integer.parseInt(st.nextToken());

                builder.setColor(Color.argb(a, r, g, b));
            }

            if(big_picture != null && !big_picture.equals(""))
            {
                try
                {
                    // BIG_PICTURE holds Base64-encoded image bytes. If decoding or styling throws,
                    // the plain big-text style is used instead.
                    byte[] decodedByte = Base64.decode(big_picture);
                    Bitmap pic = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);

                    builder.setStyle(
                            new Notification.BigPictureStyle()
                                    .bigPicture(pic)
                                    .setBigContentTitle(title)
                                    .setSummaryText(message)
                    );
                }
                catch (Exception e)
                {
                    Log.d("PBNAndroidNative", "Failed to set Local Notification Big Picture");
                    builder.setStyle(
                            new Notification.BigTextStyle()
                                    .bigText(message)
                    );
                }

            }
            else
            {
                // Without a picture, the full message can still be expanded as big text.
                builder.setStyle(
                        new Notification.BigTextStyle()
                                .bigText(message)
                );
            }

            // Unlike the small icon, a large icon with no matching drawable is simply left out.
            int largeIconId = res.getIdentifier(large_icon, "drawable", context.getPackageName());
            if(largeIconId != 0)
            {
                Bitmap large_bm = BitmapFactory.decodeResource(res, largeIconId);
                builder.setLargeIcon(large_bm);
            }


            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, context.getClass().getName());
            // acquire with a timeout releases the lock by itself after wakeLockTime milliseconds,
            // so no release call is needed.
            wl.acquire(wakeLockTime);

            builder.setContentIntent(contentIntent);
            // Posting with an id already in use replaces the notification shown under it.
            manager.notify(id, builder.build());

            Log.d("PBNAndroidNative", "LocalNotificationReceiver - Notification Scheduled");
        }
    }
}
