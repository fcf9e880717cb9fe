/*
 * Robolectric tests drive the splash, permission and camera screens on a phone with one back
 * camera and check which screen each one starts next, what it shows and whether it finishes.
 * Camera permission starts ungranted in each test, and a test grants it through the application's
 * shadow before the step that needs it, so the order of grant and click decides the expected
 * screen.
 */
package com.rallalia.telescope55x.zoomhdcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashAndPermissionTest {

    /**
     * Built anew for each test, because JUnit makes one instance per test method, so every test
     * starts with the camera and GL setup in place.
     */
    private final Application app = Phone.withCameras(1);

    /**
     * Takes the last intent the activity started and returns its short class name, such as
     * ".Main__Activity"; if nothing was started, getNextStartedActivity gives null and the call
     * throws.
     */
    private static String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void launchShowsStartAndInAppButtons() {
        Activity splash = Robolectric.setupActivity(ps_Splash_Activity.class);
        assertTrue(splash.findViewById(R.id.startKaro).isShown());
        assertTrue(splash.findViewById(R.id.inapp).isShown());
    }

    @Test
    public void startOpensTheCameraOnlyWithCameraPermission() {
        Activity splash = Robolectric.setupActivity(ps_Splash_Activity.class);
        splash.findViewById(R.id.startKaro).performClick();
        // Without the grant, the click leads to the permission screen. The same splash then leads
        // to the camera after the grant, so the check happens at each click, not when the screen
        // is created.
        assertEquals(".Permissions_Activity", nextScreen(splash));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        splash.findViewById(R.id.startKaro).performClick();
        assertEquals(".Main__Activity", nextScreen(splash));
    }

    @Test
    public void permissionScreenAsksAgainWhenRefusedAndOpensTheCameraWhenGranted() {
        Activity screen = Robolectric.setupActivity(Permissions_Activity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);

        // Robolectric never answers a permission request, so the test delivers the refusal itself
        // with the request code the screen used.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.btnAllow).performClick();
        // A different request object shows that btnAllow made a new request rather than leaving
        // the refused one as the latest.
        assertNotSame(asked, shadowOf(screen).getLastRequestedPermission());
        asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);

        // The grant goes in before the result, so the app's permission state matches the granted
        // array it is handed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(".Main__Activity", nextScreen(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cameraScreenWithoutPermissionSendsToPermissionScreen() {
        // a phone shows no window of an activity that finished while resuming: no visible()
        Activity camera = Robolectric.buildActivity(Main__Activity.class).create().start().resume().get();
        // Resuming without permission both starts the permission screen and finishes the camera
        // screen.
        assertEquals(".Permissions_Activity", nextScreen(camera));
        assertTrue(camera.isFinishing());
    }

    @Test
    public void cameraScreenBackHidesInfoPanelFirstThenReturnsToSplash() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity camera = Robolectric.setupActivity(Main__Activity.class);
        View info = camera.findViewById(R.id.layInfo);
        // The panel is shown by hand, so the first back press only hides it and leaves the
        // activity running.
        info.setVisibility(View.VISIBLE);
        camera.onBackPressed();
        assertEquals(View.GONE, info.getVisibility());
        assertFalse(camera.isFinishing());

        camera.onBackPressed();
        assertEquals(".ps_Splash_Activity", nextScreen(camera));
        assertTrue(camera.isFinishing());
    }

    @Test
    public void inAppButtonAnswersNotPurchased() {
        Activity splash = Robolectric.setupActivity(ps_Splash_Activity.class);
        splash.findViewById(R.id.inapp).performClick();
        assertEquals("Not purchased", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backShowsExitDialogWhoseButtonsCloseDialogOrApp() {
        Activity splash = Robolectric.setupActivity(ps_Splash_Activity.class);
        splash.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The exit dialog holds the native ad container, which the ad helper empties but keeps.
        assertTrue(dialog.findViewById(R.id.nativeads) != null);
        dialog.findViewById(R.id.btn_negative).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(splash.isFinishing());

        // The second back press opens a new dialog, which is why it is fetched again before its
        // positive button is clicked.
        splash.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_positive).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(splash.isFinishing());
    }
}
