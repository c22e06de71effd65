/*
 * Tests PBN_VideoView. play sends a "play" message, creates the surfaces, runs the looper until
 * preparation is reported, and returns the content view's newest child as the MediaLayout. Replies
 * are collected in order as "flag message" strings. UnityExample's media provider gives every
 * source 3000 ms, so runFor(3) reaches the end of any video.
 */
package com.solvonex.pbn.videoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyvadex.monstercryeternal.UnityExample;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PBN_VideoViewTest {

    Activity activity;
    PBN_VideoView video;
    List<String> replies = new ArrayList<>();

    @Before
    public void setUp() {
        // Clears the singleton so getInstance gives each test a fresh instance.
        PBN_VideoView._instance = null;
        activity = UnityExample.start((IsSuccess, message) -> replies.add(IsSuccess + " " + message));
        video = PBN_VideoView.getInstance();
    }

    /** Sends play and does the system's part until the video is prepared. */
    MediaLayout play(String asset, boolean touchSkip, boolean buttonSkip) {
        // Only the asset and the two skip flags vary; every other field is fixed for all tests.
        video.CallExecute("play|" + asset + "|" + touchSkip + "|" + buttonSkip + "|2|500|100|true|20|1|#FFFFFF|true|#80000000|true|2|1|1|#000000");
        UnityExample.createSurfaces(activity.getWindow().getDecorView());
        UnityExample.runFor(0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The last child of the content view is taken to be this play's layout.
        return (MediaLayout) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void playRunsToTheEndAndHides() {
        MediaLayout layout = play("intro.mp4", false, true);
        // The prepared reply carries the asset and its duration in ms.
        assertEquals(List.of("true onVideoPrepared|intro.mp4|3000|"), replies);
        // Button skip was requested, so the skip button is enabled.
        assertTrue(layout.mSkipButton.isEnabled());

        UnityExample.runFor(3);

        // Reaching the end reports skipped as false and hides the layout.
        assertEquals("true onVideoFinished|intro.mp4|false|", replies.get(1));
        assertEquals(View.GONE, layout.getVisibility());

        // Hidden, the view loses its surface; the video has already been reported finished.
        layout.mMediaPlayer.surfaceDestroyed(layout.mMediaPlayer.getHolder());
        assertEquals(2, replies.size());
    }

    @Test
    public void skipButtonAndTouchEndTheVideoAsSkipped() {
        play("intro.mp4", false, true).mSkipButton.performClick();
        assertEquals("true onVideoFinished|intro.mp4|true|", replies.get(1));

        MediaLayout layout = play("intro.mp4", true, false);
        // With touch skip set, an ACTION_DOWN on the layout ends the video as skipped.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals("true onVideoFinished|intro.mp4|true|", replies.get(3));
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void subtitleIsShownOnThePlayingVideo() {
        MediaLayout layout = play("intro.mp4", false, false);

        video.CallExecute("subtitle|Hello there");

        assertEquals("Hello there", layout.mSubtitleText.getText().toString());
    }

    @Test
    public void newPlayEndsTheFirstAsSkipped() {
        MediaLayout first = play("intro.mp4", false, false);
        play("intro.mp4", false, false);

        // The first video's skipped finish comes before the second video's prepared reply.
        assertEquals("true onVideoFinished|intro.mp4|true|", replies.get(1));
        assertEquals("true onVideoPrepared|intro.mp4|3000|", replies.get(2));
        assertEquals(View.GONE, first.getVisibility());
    }

    @Test
    public void errorsReplyFalseWithTheReason() {
        MediaLayout layout = play("missing.mp4", false, false);
        // A missing asset gives no prepared reply; it is reported as finished (not skipped), with
        // success still true, and the layout is hidden.
        assertEquals(List.of("true onVideoFinished|missing.mp4|false|"), replies);
        assertEquals(View.GONE, layout.getVisibility());

        video.CallExecute("subtitle|no video");
        // A subtitle with no video playing replies false with the exception's class name.
        assertTrue(replies.get(1), replies.get(1).startsWith("false subtitle|java.lang.NullPointerException"));

        video.CallExecute("play|intro.mp4|true");
        // A play message with too few fields fails on its missing arguments.
        assertTrue(replies.get(2), replies.get(2).startsWith("false play|java.lang.ArrayIndexOutOfBoundsException"));

        video.CallExecute("pause|now");
        // An unknown call name replies false with "Not Implement callname".
        assertEquals("false pause|Not Implement callname|", replies.get(3));
        assertFalse(replies.toString(), replies.size() > 4);
    }
}
