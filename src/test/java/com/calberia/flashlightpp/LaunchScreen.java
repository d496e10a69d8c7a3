/*
 * Starts one screen of the app the way a launcher tap would and saves a picture of it. It asks the
 * package manager for the app's own launcher entries and picks the one whose class name matches
 * the screen property. Robolectric then builds that activity from the copied launcher intent. The
 * main looper is idled so timed work can run, and the window's root view is drawn into a bitmap
 * and written out as a PNG.
 */
package com.calberia.flashlightpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start, not part of the default test run: finds the screen named by -Dscreen among the
 * launcher's entries, starts it with that launcher intent as Android does, lets it run three
 * seconds and saves its window as target/screen-NAME.png.
 * mvn -q test -Dtest=LaunchScreen -Dscreen=PoliceActivity
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {

    @Test
    public void launch() throws Exception {
        // Without -Dscreen the police screen is used.
        String screen = System.getProperty("screen", "PoliceActivity");
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own entries, so another package's activity
        // with the same simple name can't be picked.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        Intent intent = null;
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Matching on "." plus the name avoids partial matches: "com.x.XPoliceActivity"
            // doesn't end with ".PoliceActivity". If several entries match, the last one wins.
            if (info.activityInfo.name.endsWith("." + screen)) {
                // Copying the launcher intent keeps ACTION_MAIN and the launcher category on the
                // intent the activity receives.
                intent = new Intent(launcher).setClassName(context, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        if (intent == null) {
            throw new IllegalArgumentException("No launcher entry for screen " + screen);
        }
        // asSubclass throws ClassCastException if the resolved class is not an Activity, and
        // setup() drives it through create, start and resume to visible.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        // The looper clock only moves when idled, so this advances it three seconds and runs every
        // task that comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        View window = activity.getWindow().getDecorView();
        // createBitmap fails if the laid-out window has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen-" + screen + ".png")) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(screen + " started, picture saved as target/screen-" + screen + ".png");
    }
}
