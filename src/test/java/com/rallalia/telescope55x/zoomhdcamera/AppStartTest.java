/*
 * Walks the launch path under Robolectric. It fetches the launcher intent for the app's package
 * and builds ps_Splash_Activity from it. Then it clicks startKaro, checks that the recorded next
 * intent targets Main__Activity, builds that activity from the intent, and checks that btnCapture
 * is visible. show and list walk each screen's view tree depth first and print it.
 */
package com.rallalia.telescope55x.zoomhdcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher's intent, the splash, Start, and the camera screen. Prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartReachesTheCameraScreen() {
        Application app = Phone.withCameras(2);
        // Camera permission is granted before any screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Null here means the manifest declares no launcher activity for the package.
        assertNotNull(launch);
        Activity splash = Robolectric.buildActivity(ps_Splash_Activity.class, launch).setup().get();
        show("splash", splash);

        splash.findViewById(R.id.startKaro).performClick();
        // Robolectric records started intents instead of launching them; this pops the one the
        // click produced.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Main__Activity.class.getName(), next.getComponent().getClassName());
        // Built from the recorded intent, so the camera screen receives exactly what the splash
        // sent.
        Activity camera = Robolectric.buildActivity(Main__Activity.class, next).setup().get();
        show("camera screen", camera);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.btnCapture).getVisibility());
    }

    private static void show(String screen, Activity activity) {
        StringBuilder out = new StringBuilder(screen + " (" + activity.getClass().getSimpleName() + "):");
        list(activity.getWindow().getDecorView(), activity, out);
        System.out.println(out);
    }

    private static void list(View view, Activity activity, StringBuilder out) {
        // A hidden view ends the walk of its whole subtree, so children of a GONE or INVISIBLE
        // group are never listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids whose top byte is 0x7f (the app's own resource package) are named; for example,
        // 0x7f0a0012 >>> 24 is 0x7f, while framework ids and generated ids are skipped.
        if (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f) {
            out.append(' ').append(activity.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                // TextViews also print their current text in quotes after the id name.
                out.append("=\"").append(((TextView) view).getText()).append('"');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                list(((ViewGroup) view).getChildAt(i), activity, out);
            }
        }
    }
}
