/*
 * Checks the police screen's coloured overlay against the main looper's clock. One test taps the
 * button, expects the overlay to show, and then checks that its background steps white, red, blue,
 * red, blue on exact 700 ms boundaries counted from the screen's creation. A second tap must hide
 * the overlay. The other test destroys the screen and expects the colour never to change
 * afterwards.
 */
package com.calberia.flashlightpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PoliceActivityTest {

    @Test
    public void tapShowsOverlayThatAlternatesRedAndBlue() {
        // The time is taken before setup so the 700 ms boundaries count from the screen's start;
        // the looper clock stays put until idled.
        long start = SystemClock.uptimeMillis();
        PoliceActivity activity = Robolectric.buildActivity(PoliceActivity.class).setup().get();
        assertEquals(View.INVISIBLE, activity.relativeAnim.getVisibility());

        activity.btnFlashlight.performClick();
        assertTrue(activity.btnFlashlight.isIconEnabled());
        assertEquals(View.VISIBLE, activity.relativeAnim.getVisibility());

        // 700 ms of each colour, from the screen's start on.
        int[] colors = {0xffffffff, 0xffff0000, 0xff0000ff, 0xffff0000, 0xff0000ff};
        // Each boundary is checked 1 ms before and exactly at it: for i = 1 the overlay is still
        // white at start+699 and red at start+700, so a step that came early or late fails.
        for (int i = 1; i < colors.length; i++) {
            idleUntil(start + 700 * i - 1);
            assertEquals(colors[i - 1], color(activity));
            idleUntil(start + 700 * i);
            assertEquals(colors[i], color(activity));
        }

        activity.btnFlashlight.performClick();
        assertFalse(activity.btnFlashlight.isIconEnabled());
        // The 500 ms leaves time for the overlay to finish hiding before its visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.relativeAnim.getVisibility());
    }

    @Test
    public void closingTheScreenStopsTheColourCycle() {
        ActivityController<PoliceActivity> controller = Robolectric.buildActivity(PoliceActivity.class).setup();
        controller.pause().stop().destroy();
        // 1400 ms spans two colour steps, so a cycle still running would have moved the colour
        // from white to red to blue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(0xffffffff, color(controller.get()));
    }

    /**
     * idleFor takes a length rather than a time, so the gap from the current uptime to the target
     * is computed.
     */
    private static void idleUntil(long time) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time - SystemClock.uptimeMillis()));
    }

    private static int color(PoliceActivity activity) {
        // Assumes the overlay background is a ColorDrawable; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) activity.relativeAnim.getBackground()).getColor();
    }
}
