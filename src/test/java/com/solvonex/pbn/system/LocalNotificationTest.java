/*
 * Drives local notifications through PBN_System and checks two results: the alarms the shadow
 * AlarmManager records, and the JSON array stored under notifications_cache in the default
 * SharedPreferences. schedule derives the title, body, delay and request code from one id. fire
 * triggers the matching alarm and then runs the looper so the broadcast is handled. The listener
 * is null because no reply is read here.
 */
package com.solvonex.pbn.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.cyvadex.monstercryeternal.UnityExample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    Activity activity;
    ShadowAlarmManager alarms;
    NotificationManager notifications;

    @Before
    public void setUp() {
        activity = UnityExample.start(null);
        // The shadow is kept so alarms can be listed and fired by hand.
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    void schedule(int id, int seconds, boolean showIfForeground, String bigPicture) {
        // Only title, body, delay, id, icon, showIfForeground, big picture and color vary or are
        // checked here. The color is alpha|red|green|blue, and the other fields are fixed.
        PBN_System.getInstance().ScheduleLocalNotification("Title " + id, "Body " + id, "" + seconds, "" + id, "no_icon", "",
                "true", "" + showIfForeground, false, 0, "", bigPicture, "255|10|20|30", 100);
    }

    String cache() {
        // Gives null when nothing has been cached, or after a clear.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("notifications_cache", null);
    }

    List<Integer> cachedIds() throws Exception {
        List<Integer> ids = new ArrayList<>();
        JSONArray array = new JSONArray(cache());
        // Each entry is a JSON object whose ID_KEY holds the notification id.
        for (int i = 0; i < array.length(); i++) ids.add(array.getJSONObject(i).getInt("ID_KEY"));
        return ids;
    }

    /** Seconds from now to each alarm, in time order. */
    List<Long> alarmDelays() {
        List<Long> delays = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
            delays.add(Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0));
        // Sorted so the asserts do not depend on the order in which the shadow lists its alarms.
        Collections.sort(delays);
        return delays;
    }

    void fire(int id) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == id) alarms.fireAlarm(alarm);
        // One second of looper time lets the fired broadcast reach its receiver and post the
        // notification.
        UnityExample.runFor(1);
    }

    @Test
    public void firedAlarmShowsItsNotificationAndLeavesTheOthersCached() throws Exception {
        schedule(7, 60, true, "");
        schedule(8, 120, true, "");
        assertEquals(List.of(60L, 120L), alarmDelays());

        fire(7);

        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals("default", notification.getChannelId());
        assertEquals("Title 7", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body 7", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(android.graphics.Color.argb(255, 10, 20, 30), notification.color);
        // "no_icon" names no drawable, so a fallback drawable is shown.
        assertEquals("drawable", activity.getResources().getResourceTypeName(notification.getSmallIcon().getResId()));
        // The fired entry leaves the cache, while entry 8, which has not fired yet, stays.
        assertEquals(List.of(8), cachedIds());
    }

    @Test
    public void bootReschedulesTheCacheForTheRemainingTime() throws Exception {
        schedule(7, 60, true, "");
        schedule(8, 10, true, "");
        // The reboot comes 20 s later and loses the alarms.
        JSONArray cached = new JSONArray(cache());
        for (int i = 0; i < cached.length(); i++)
            cached.getJSONObject(i).put("SCHEDULE_TIME", cached.getJSONObject(i).getInt("SCHEDULE_TIME") - 20);
        // commit writes synchronously, so the boot receiver reads the edited cache.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("notifications_cache", cached.toString()).commit();
        // Drops the alarms already set, so only rescheduled ones are counted.
        ShadowAlarmManager.reset();

        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the broadcast without advancing the clock, so the delays are not shortened.
        UnityExample.runFor(0);

        List<Long> delays = alarmDelays();
        // The overdue entry is set one second ahead rather than in the past.
        assertEquals(1L, (long) delays.get(0));
        // 40 s within one second of tolerance, allowing for rounding and elapsed time.
        assertEquals(40L, delays.get(1), 1);
        assertEquals(List.of(7, 8), cachedIds());
    }

    @Test
    public void cancelDropsTheEntryAndItsAlarm() throws Exception {
        schedule(7, 60, true, "");
        schedule(8, 120, true, "");

        PBN_System.getInstance().cancelLocalNotification(7);

        assertEquals(List.of(120L), alarmDelays());
        assertEquals(List.of(8), cachedIds());
    }

    @Test
    public void clearDropsTheCache() {
        schedule(7, 60, true, "");

        PBN_System.getInstance().clearAllLocalNotications();

        // Clearing removes the key itself rather than leaving an empty array.
        assertNull(cache());
    }

    @Test
    public void foregroundAppGetsNoNotificationButTheCacheIsUpdated() throws Exception {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // Reports this package's process as foreground, which is what the foreground check looks
        // for.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        schedule(7, 60, false, "");

        fire(7);

        assertNull(shadowOf(notifications).getNotification(7));
        // The notification is suppressed, yet its entry is still removed from the cache.
        assertEquals(List.of(), cachedIds());
    }

    @Test
    public void undecodableBigPictureFallsBackToTheTextStyle() {
        schedule(7, 60, true, "not base64!");

        fire(7);

        Notification notification = shadowOf(notifications).getNotification(7);
        // When the picture cannot be decoded, the notification falls back to BigTextStyle with the
        // body as its big text.
        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Body 7", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }
}
