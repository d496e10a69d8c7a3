/*
 * Checks the strobe screen, which blinks the torch once a second with the overlay visible exactly
 * while it is lit. Each test starts from setUp with camera "0" listed and its torch off. The tests
 * move the looper clock to offsets measured from the moment the strobe started. They cover the tap
 * that starts and stops the strobe and a quick stop followed by a restart. They also cover falling
 * back to the old camera, which must be released on stop, pausing while dark, and granting or
 * denying permission.
 */
package com.calberia.flashlightpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StrobeActivityTest {

    private ActivityController<StrobeActivity> controller;
    private StrobeActivity activity;
    private long start;

    @Before
    public void setUp() throws Exception {
        shadowOf(cameraManager()).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Setting the torch off explicitly gives each test a known dark starting state.
        cameraManager().setTorchMode("0", false);
        // The activity is built with no permission granted, so a plain tap only requests it.
        controller = Robolectric.buildActivity(StrobeActivity.class).setup();
        activity = controller.get();
    }

    private static CameraManager cameraManager() {
        return RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
    }

    private void tapWithPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.btnFlashlight.performClick();
        // The start time is taken right after the tap so the offsets in assertLitAt count from the
        // strobe's start.
        start = SystemClock.uptimeMillis();
    }

    /** Moves the clock to this many ms after the strobe started; checks light and overlay. */
    private void assertLitAt(long millis, boolean lit) {
        // Like idleUntil elsewhere, the remaining gap to the target time is computed because
        // idleFor takes a length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + millis - SystemClock.uptimeMillis()));
        assertEquals(lit, shadowOf(cameraManager()).getTorchMode("0"));
        assertEquals(lit ? View.VISIBLE : View.INVISIBLE, activity.relativeAnim.getVisibility());
    }

    /** On at once, then each second the other way: never early, and done half a second later. */
    private void assertBlinksFor(int seconds) {
        assertTrue(activity.btnFlashlight.isIconEnabled());
        assertLitAt(0, true);
        for (int k = 1; k <= seconds; k++) {
            // For k = 1 the torch is still lit at 999 ms and dark at 1500 ms; for k = 2 it is dark
            // at 1999 ms and lit at 2500 ms.
            assertLitAt(k * 1000 - 1, k % 2 == 1);
            assertLitAt(k * 1000 + 500, k % 2 == 0);
        }
    }

    @Test
    public void tapBlinksEachSecondAndSecondTapEndsDark() {
        tapWithPermission();
        assertBlinksFor(4);

        activity.btnFlashlight.performClick();
        assertFalse(activity.btnFlashlight.isIconEnabled());
        // After assertBlinksFor(4) the clock is at 4500 ms; checking at 5600 and 10600 ms covers
        // several times a running strobe would have toggled.
        assertLitAt(5600, false);
        assertLitAt(10600, false);
    }

    @Test
    public void startingAgainBeforeTheStoppedStepRunsKeepsOneBlinkChain() {
        tapWithPermission();
        // At 500 ms a step is pending; the stop and restart happen with no idling between them, so
        // that step is still queued.
        assertLitAt(500, true);
        activity.btnFlashlight.performClick();
        activity.btnFlashlight.performClick();
        // The restart counts as a new start, and the regular pattern shows that only one chain of
        // steps runs; two chains would toggle at extra times.
        start = SystemClock.uptimeMillis();
        assertBlinksFor(3);
    }

    @Test
    public void theOldCameraOpenedWhenCamera2FailsIsReleasedOnStop() {
        // Without camera "0" the camera2 path fails and the old Camera is opened instead.
        shadowOf(cameraManager()).removeCamera("0");
        tapWithPermission();
        Camera camera = activity.camera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        // The released state is read from the shadow of the camera that was captured before stop.
        controller.pause().stop();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void leavingTheScreenWhileDarkKeepsItDark() {
        tapWithPermission();
        // assertBlinksFor(1) leaves the clock at 1500 ms, where the torch is dark, before the
        // screen is paused.
        assertBlinksFor(1);

        controller.pause();
        assertFalse(activity.btnFlashlight.isIconEnabled());
        assertLitAt(2500, false);
        assertLitAt(9500, false);
    }

    @Test
    public void permissionIsAskedAndGrantStartsTheStrobe() {
        activity.btnFlashlight.performClick();
        assertEquals(50, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(activity.btnFlashlight.isIconEnabled());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(50, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Time is counted from the grant result, since that is what starts the strobe.
        start = SystemClock.uptimeMillis();
        assertBlinksFor(2);
    }

    @Test
    public void denialShowsDialogAndTurnsNothingOn() {
        activity.btnFlashlight.performClick();
        activity.onRequestPermissionsResult(50, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        start = SystemClock.uptimeMillis();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.strPermissaoRequerida),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.strOk),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(activity.btnFlashlight.isIconEnabled());
        // 1500 ms later the torch is still off and the overlay hidden.
        assertLitAt(1500, false);
    }
}
