/*
 * run keeps to a fixed order: system messages first, then video messages, then idling until
 * playback ends. After each system message it drains the activities that message started and
 * grants any permission request. After each video message it fires the surface callbacks. start
 * has to run before any message, because it registers the StatFs figures and the media duration
 * that the plugin's answers come from.
 */
package com.cyvadex.monstercryeternal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.solvonex.pbn.system.PBNLocalNotificationService;
import com.solvonex.pbn.system.PBN_PermissionActivity;
import com.solvonex.pbn.system.PBN_System;
import com.solvonex.pbn.videoview.MediaLayout;
import com.solvonex.pbn.videoview.PBN_VideoView;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * The game's part: starts the plugin as Unity does and sends it the ';'-separated messages of
 * -Dsystem and -Dvideo, printing each reply. The device's part is done by the static methods,
 * which the tests use too.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * Every media source reports this duration, so a video ends after three seconds of looper
     * time; PBN_VideoViewTest expects 3000 in onVideoPrepared.
     */
    static final int VIDEO_DURATION_MS = 3000;

    @Test
    public void run() {
        Activity activity = start(new PBN_System.OnResponseListener() {
            @Override
            public void onResponseMessage(Boolean IsSuccess, String message) {
                System.out.println(IsSuccess + " " + message);
            }
        });
        // An unset property splits into one empty string, which is skipped below, so nothing is
        // sent without -Dsystem.
        for (String message : System.getProperty("system", "").split(";")) {
            if (message.isEmpty()) continue;
            PBN_System.getInstance().CallExecute(message);
            // Drains every recorded start. Only intents with a component, such as
            // checkPermissions' PBN_PermissionActivity, are built; the others are skipped.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
                if (started.getComponent() != null) grantAll(Robolectric.buildActivity(PBN_PermissionActivity.class, started).setup().get());
            runFor(1);
        }
        for (String message : System.getProperty("video", "").split(";")) {
            if (message.isEmpty()) continue;
            PBN_VideoView.getInstance().CallExecute(message);
            // Under Robolectric no surface is created on its own, so the video view's surface
            // callbacks are fired by hand after each message.
            createSurfaces(activity.getWindow().getDecorView());
            runFor(1);
        }
        while (playing(activity)) runFor(1);
    }

    /** Builds the game's activity, gives it a device, and inits the plugin as Unity does. */
    public static Activity start(PBN_System.OnResponseListener listener) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File disk = new File(".");
        // Counts are in 4096-byte blocks taken from the host disk; a 500 GB disk gives about 122
        // million blocks.
        int blocks = (int) (disk.getTotalSpace() / 4096), available = (int) (disk.getUsableSpace() / 4096);
        // Free and available blocks are registered as equal, and both directories get the same
        // figures.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, available, available);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, available, available);
        // Every source is given VIDEO_DURATION_MS and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(VIDEO_DURATION_MS, 0));

        // Sets UnityPlayer's static activity field before any Init call, as a running game would.
        UnityPlayer.currentActivity = activity;
        PBNLocalNotificationService.Init(activity);
        // Both separators are "|"; the tests show messages split on "|" and replies joined with
        // it.
        PBN_System.getInstance().Init(activity, "|", "|", listener);
        PBN_VideoView.getInstance().Init(activity, "|", "|", listener);
        return activity;
    }

    public static void runFor(int seconds) {
        // Advances the paused main looper's clock and runs every task that falls due, so delayed
        // posts such as video completion fire; runFor(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The system's part of a video: creates every surface under the view. */
    public static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // Only surfaceCreated is sent to each registered callback, not surfaceChanged.
            for (SurfaceHolder.Callback callback : holder.getCallbacks())
                callback.surfaceCreated(holder);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) createSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The user's part of checkPermissions: grants whatever the activity asks for. */
    static void grantAll(Activity activity) {
        // The request is null when the activity asked for nothing, for example when everything was
        // already granted and it replied from onCreate.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Answers with the same request code and permissions, all granted, so the activity replies
        // 1 and finishes.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    static boolean playing(Activity activity) {
        // Playing means a MediaLayout child of the content view is still visible; a finished
        // layout stays attached but is GONE.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof MediaLayout && child.getVisibility() == View.VISIBLE) return true;
        }
        return false;
    }
}
