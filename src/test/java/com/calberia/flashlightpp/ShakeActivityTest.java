/*
 * Checks how the shake screen turns the torch on and off. Camera permission is granted or denied
 * through the shadow application, with request code 50. The torch comes through camera2 when
 * camera "0" is listed and through the old Camera API otherwise, and a toast appears when both
 * fail. Accelerometer events are sent through the shadow sensor manager with nanosecond
 * timestamps. Each check pairs the torch state with the switch icon and the overlay's visibility,
 * read once the overlay animation has had time to end.
 */
package com.calberia.flashlightpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShakeActivityTest {

    private static CameraManager cameraManager() {
        return RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
    }

    private static void listCamera() {
        // With camera "0" listed the camera2 path finds a torch; the tests that skip this go
        // through the old Camera API.
        shadowOf(cameraManager()).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    private static void grant() {
        // Granting before the tap makes the click go straight to the torch instead of asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Asserts the icon and the overlay (once the shrink is over) are both on or both off. */
    private static void assertShown(ShakeActivity activity, boolean on) {
        // Idling 500 ms first lets the overlay's shrink finish, so the visibility read is its
        // final one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(on, activity.btnFlashlight.isIconEnabled());
        assertEquals(on ? View.VISIBLE : View.INVISIBLE, activity.relativeAnim.getVisibility());
    }

    @Test
    public void tapAsksPermissionAndGrantTurnsTorchOnThenTapOff() {
        listCamera();
        ShakeActivity activity = Robolectric.buildActivity(ShakeActivity.class).setup().get();
        activity.btnFlashlight.performClick();
        // A tap without permission only requests it, with code 50, and nothing turns on.
        assertEquals(50, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertShown(activity, false);

        grant();
        // The test delivers the permission result itself, after granting, so the activity's own
        // permission check also passes.
        activity.onRequestPermissionsResult(50, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(cameraManager()).getTorchMode("0"));
        assertShown(activity, true);

        activity.btnFlashlight.performClick();
        assertFalse(shadowOf(cameraManager()).getTorchMode("0"));
        assertShown(activity, false);
    }

    @Test
    public void withNoCameraListedTheOldCameraGivesTheTorch() {
        // No camera is listed here, so camera2 has no torch and the old camera is opened.
        grant();
        ShakeActivity activity = Robolectric.buildActivity(ShakeActivity.class).setup().get();
        activity.btnFlashlight.performClick();
        // activity.camera is the old Camera the activity opened; the shadow keeps its parameters,
        // so the flash mode can be read back.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, activity.camera.getParameters().getFlashMode());
        assertShown(activity, true);

        activity.btnFlashlight.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, activity.camera.getParameters().getFlashMode());
        assertShown(activity, false);
    }

    /** A phone whose old camera can't be opened either. */
    @Implements(Camera.class)
    public static class ShadowBrokenCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("camera in use");
        }
    }

    /**
     * The shadow makes Camera.open throw, and no camera2 camera is listed, so both ways of
     * reaching the torch fail.
     */
    @Test
    @Config(shadows = ShadowBrokenCamera.class)
    public void whenBothCameraWaysFailAToastTellsTheError() {
        grant();
        ShakeActivity activity = Robolectric.buildActivity(ShakeActivity.class).setup().get();
        activity.btnFlashlight.performClick();
        assertEquals(activity.getString(R.string.strAppError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void denialShowsDialogAndTurnsNothingOn() {
        // No grant here, so the tap only requests permission and the denial below answers that
        // request.
        ShakeActivity activity = Robolectric.buildActivity(ShakeActivity.class).setup().get();
        activity.btnFlashlight.performClick();
        activity.onRequestPermissionsResult(50, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.strPermissaoRequerida),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.strOk),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertNull(activity.camera);
        assertShown(activity, false);
    }

    @Test
    public void vigorousShakeTogglesTheLightAndGentleMotionDoesNot() {
        grant();
        listCamera();
        // The accelerometer is added before setup so it exists when the activity resumes and
        // registers for it.
        SensorManager sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        ActivityController<ShakeActivity> controller = Robolectric.buildActivity(ShakeActivity.class).setup();
        ShakeActivity activity = controller.get();

        // Gentle motion: a phone carried around, under 1.5 g.
        for (int i = 0; i < 50; i++) {
            // Readings are 20 ms apart with a magnitude of at most sqrt(3² + 13.8² + 2²) ≈ 14.3
            // m/s², about 1.45 g, so the light must stay off.
            send(sensors, accelerometer, i * 20, 3f, 9.8f + (i % 5), 2f);
        }
        assertShown(activity, false);

        // One shake of six jolts within a second, with quiet readings between them.
        for (int i = 0; i < 6; i++) {
            // A jolt reading of (30, 9.8, 0) is about 31.6 m/s², roughly 3.2 g; the quiet reading
            // 70 ms later is 1 g. All six jolts fall between 2000 and 2750 ms, inside one second,
            // so the torch must toggle once and end on rather than toggling again.
            send(sensors, accelerometer, 2000 + i * 150, 30f, 9.8f, 0f);
            send(sensors, accelerometer, 2070 + i * 150, 0f, 9.8f, 0f);
        }
        assertTrue(shadowOf(cameraManager()).getTorchMode("0"));
        assertShown(activity, true);

        // 4000 ms is over a second after the last jolt at 2750 ms, so this starts a fresh shake.
        shake(sensors, accelerometer, 4000);
        assertFalse(shadowOf(cameraManager()).getTorchMode("0"));
        assertShown(activity, false);

        // Away from the screen a shake does nothing; back on it, a shake works again.
        controller.pause().stop();
        shake(sensors, accelerometer, 6000);
        assertFalse(shadowOf(cameraManager()).getTorchMode("0"));
        assertShown(activity, false);
        // Resuming registers again, and the shake at 8000 ms turns the torch back on.
        controller.start().resume();
        shake(sensors, accelerometer, 8000);
        assertTrue(shadowOf(cameraManager()).getTorchMode("0"));
    }

    private static void shake(ShadowSensorManager sensors, Sensor sensor, long millis) {
        for (int i = 0; i < 3; i++) {
            // Each reading is sqrt(625 + 400 + 25) ≈ 32.4 m/s², about 3.3 g. The three readings
            // are 200 ms apart and span 400 ms, well within one second.
            send(sensors, sensor, millis + i * 200, -25f, 20f, 5f);
        }
    }

    private static void send(ShadowSensorManager sensors, Sensor sensor, long millis, float x, float y, float z) {
        // Timestamps are in nanoseconds, millis × 1,000,000; they come from the event, not the
        // looper clock.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{x, y, z}).setTimestamp(millis * 1000000L).build());
    }

    @Test
    public void leavingTheScreenTurnsAllOff() {
        grant();
        listCamera();
        ActivityController<ShakeActivity> controller = Robolectric.buildActivity(ShakeActivity.class).setup();
        ShakeActivity activity = controller.get();
        activity.btnFlashlight.performClick();
        assertShown(activity, true);

        // Pause alone, without stop, must turn the torch off and hide the overlay.
        controller.pause();
        assertFalse(shadowOf(cameraManager()).getTorchMode("0"));
        assertShown(activity, false);
    }
}
