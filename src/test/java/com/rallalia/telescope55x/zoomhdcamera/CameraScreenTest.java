/*
 * Drives Main__Activity's camera screen through its views and a few callable methods, and reads
 * the results back. It reads the shadow camera's parameters, the GPUImage filter group inside the
 * preview, and private fields fetched by reflection. open builds a fresh resumed screen on the
 * Application from Phone.withCameras. wait advances the paused main looper's clock, so held-button
 * repeats, delayed work and animations run without real time. The helpers depend on the fields
 * cameraController and orientationListener and on layRoot's first child being the GPUImageView.
 */
package com.rallalia.telescope55x.zoomhdcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import helper.CameraHelper;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTransformFilter;
import filter.RecordingFilter;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    private Application app;
    private ActivityController<Main__Activity> controller;
    private Main__Activity activity;

    /**
     * setup takes the activity through create, start, resume and visible. A second call in the
     * same test replaces app, controller and activity.
     */
    private void open(int cameras) {
        app = Phone.withCameras(cameras);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(Main__Activity.class).setup();
        activity = controller.get();
    }

    private Camera camera() {
        // Reads the private cameraController field; test one shows the camera it returns is null
        // after pause.
        return ReflectionHelpers.<CameraHelper>getField(activity, "cameraController").getCamera();
    }

    private List<GPUImageFilter> previewFilters() {
        // The GPUImageView is expected as the first child of layRoot; the tests index its filters
        // by position.
        GPUImageView preview = (GPUImageView) ((ViewGroup) activity.findViewById(R.id.layRoot)).getChildAt(0);
        return ((GPUImageFilterGroup) preview.getFilter()).getFilters();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void touch(int id, int action) {
        // Unlike performClick, this goes through the view's touch handling, which the zoom and
        // exposure buttons use to repeat while held.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    private static void wait(int millis) {
        // Runs every main-looper task that falls due within the given span of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void resumeOpensCameraIntoFilteredPreviewAndPauseReleasesIt() {
        open(1);
        Camera camera = camera();
        assertFalse(shadowOf(camera).isReleased());
        // The order is fixed: transform, then exposure, then recording, and the other tests rely
        // on these indexes.
        List<GPUImageFilter> filters = previewFilters();
        assertTrue(filters.get(0) instanceof GPUImageTransformFilter);
        assertTrue(filters.get(1) instanceof GPUImageExposureFilter);
        assertTrue(filters.get(2) instanceof RecordingFilter);

        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera());
    }

    @Test
    public void zoomButtonsRepeatWhileHeldStayWithinBoundsAndReset() {
        open(1);
        touch(R.id.btnZoomPlus, MotionEvent.ACTION_DOWN);
        // A press steps the zoom by 0.1 at once: 1.0 becomes 1.1.
        assertEquals("1.1X", text(R.id.txtZoom));
        wait(250); // held: +0.2, then +0.3
        touch(R.id.btnZoomPlus, MotionEvent.ACTION_UP);
        wait(500);
        // The total is 1.0 + 0.1 + 0.2 + 0.3 = 1.6.
        assertEquals("1.6X", text(R.id.txtZoom));
        assertEquals(1, camera().getParameters().getZoom()); // between the ratios 150 and 200

        // Values above the top clamp to 55.0.
        activity.setZoom(80f);
        assertEquals("55.0X", text(R.id.txtZoom));
        assertEquals(2, camera().getParameters().getZoom());
        GPUImageTransformFilter transform = (GPUImageTransformFilter) previewFilters().get(0);
        // The 55x total is split between the camera's top zoom index and the filter's scale: 55 /
        // 2 = 27.5.
        assertEquals(27.5f, transform.getTransform3D()[0], 0.001f); // the rest past the camera's 2x

        touch(R.id.btnZoomMinus, MotionEvent.ACTION_DOWN);
        touch(R.id.btnZoomMinus, MotionEvent.ACTION_UP);
        // A press and release with no wait between them makes one step of 0.1: 55.0 becomes 54.9.
        assertEquals("54.9X", text(R.id.txtZoom));
        activity.findViewById(R.id.btnRefreshZoom).performClick();
        assertEquals("1.0X", text(R.id.txtZoom));
        // Values below 1 clamp to 1.0 and put the camera back to zoom index 0.
        activity.setZoom(0.2f);
        assertEquals("1.0X", text(R.id.txtZoom));
        assertEquals(0, camera().getParameters().getZoom());
    }

    @Test
    public void exposureButtonsStayWithinBoundsAndReset() {
        open(1);
        touch(R.id.btnAmpPlus, MotionEvent.ACTION_DOWN);
        touch(R.id.btnAmpPlus, MotionEvent.ACTION_UP);
        // These percentages fit an exposure range of -2 to 5: (0.1 + 2) / 7 gives 30.0%, 4.9 gives
        // 98.6%, and 0 gives 28.6%.
        assertEquals("30.0%", text(R.id.txtExpPercent));
        GPUImageExposureFilter exposure = (GPUImageExposureFilter) previewFilters().get(1);
        assertEquals(0.1f, ReflectionHelpers.<Float>getField(exposure, "exposure"), 0.001f);
        // Out-of-range values clamp: 9 becomes 5 (100%) and -9 becomes -2 (0.0%).
        activity.setExposure(9f);
        assertEquals("100%", text(R.id.txtExpPercent));
        assertEquals(5f, ReflectionHelpers.<Float>getField(exposure, "exposure"), 0.001f);
        touch(R.id.btnAmpMinus, MotionEvent.ACTION_DOWN);
        touch(R.id.btnAmpMinus, MotionEvent.ACTION_UP);
        assertEquals("98.6%", text(R.id.txtExpPercent));
        activity.setExposure(-9f);
        assertEquals("0.0%", text(R.id.txtExpPercent));
        activity.findViewById(R.id.btnRefreshAmp).performClick();
        assertEquals("28.6%", text(R.id.txtExpPercent));
    }

    @Test
    public void flashTurnsTorchOnAndOffOrToastsWithoutFlash() {
        open(1);
        View flash = activity.findViewById(R.id.btnFlash);
        flash.performClick();
        // With no FEATURE_CAMERA_FLASH declared, a tap only shows this toast.
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());

        // The feature is set before the next screen is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        controller.pause().stop().destroy();
        open(0); // the same phone, the screen anew
        flash = activity.findViewById(R.id.btnFlash);
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        // The button's selected state follows the torch: selected when the mode is torch, cleared
        // when it is off.
        assertTrue(flash.isSelected());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        assertFalse(flash.isSelected());
    }

    @Test
    public void switchIsHiddenWithOneCameraAndKeepsZoomAndExposure() {
        open(1);
        // INVISIBLE rather than GONE, so the button still takes its space in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnSwitchCamera).getVisibility());
        controller.pause().stop().destroy();

        open(2);
        activity.setZoom(1.6f);
        activity.setExposure(1f);
        activity.findViewById(R.id.btnSwitchCamera).performClick();
        // The switch opens camera id 1. Zoom 1.6 maps again to index 1, and exposure 1 is still (1
        // + 2) / 7 = 42.9%.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, camera().getParameters().getZoom());
        assertEquals("1.6X", text(R.id.txtZoom));
        assertEquals("42.9%", text(R.id.txtExpPercent));
    }

    @Test
    public void gridButtonShowsAndHidesTheGrid() {
        open(1);
        activity.findViewById(R.id.btnGrid).performClick();
        // Each tap toggles the grid between VISIBLE and GONE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gridView).getVisibility());
        activity.findViewById(R.id.btnGrid).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.gridView).getVisibility());
    }

    @Test
    public void tapFocusesWhenAutoFocusIsOffAndMovementRefocusesWhenOn() throws Exception {
        // The accelerometer is added before open, so the screen can find it when it registers for
        // sensor events.
        ShadowSensorManager sensors = shadowOf((SensorManager) Phone.withCameras(0).getSystemService(Application.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        open(1);
        assertTrue(activity.findViewById(R.id.txtAutoFocus).isSelected()); // on at first
        ShadowCamera shadowCamera = shadowOf(camera());
        for (float x : new float[]{0f, 2f}) {
            // The two readings differ on the x axis; after them the test expects the camera to
            // request auto focus while auto focus is on.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 0f, 0f}).build());
        }
        long until = SystemClock.uptimeMillis() + 5000;
        // Under Robolectric, uptimeMillis is the looper clock that wait advances, so the loop
        // gives up after about 50 rounds; the real sleep lets other threads progress meanwhile.
        while (!shadowCamera.hasRequestedAutoFocus() && SystemClock.uptimeMillis() < until) {
            Thread.sleep(100);
            wait(100);
        }
        assertTrue(shadowCamera.hasRequestedAutoFocus());

        View preview = ((ViewGroup) activity.findViewById(R.id.layRoot)).getChildAt(0);
        // The preview needs a size before a tap can be mapped: here it is 200 × 400.
        preview.layout(0, 0, 200, 400);
        activity.findViewById(R.id.txtAutoFocus).performClick(); // off
        assertFalse(activity.findViewById(R.id.txtAutoFocus).isSelected());
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0);
        preview.dispatchTouchEvent(tap);
        Camera.Area area = camera().getParameters().getFocusAreas().get(0);
        // The tap at (50, 100) is a quarter of each side. Mapped to the camera's -1000..1000 area
        // range, that gives -1000 + 0.25 × 2000 = -500 on both axes.
        assertEquals(-500, area.rect.centerX());
        assertEquals(-500, area.rect.centerY());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgFocus).getVisibility());
    }

    @Test
    public void whiteBalanceListMarksCurrentSetsChoiceAndClosesOnSecondTap() {
        open(1);
        ViewGroup container = activity.findViewById(R.id.dialogContainer);
        activity.findViewById(R.id.txtLightMode).performClick();
        // The white-balance list is put into dialogContainer as its first child, with one row per
        // mode.
        ViewGroup rows = (ViewGroup) container.getChildAt(0);
        assertEquals("auto", ((TextView) rows.getChildAt(0)).getText().toString());
        assertTrue(rows.getChildAt(0).isSelected());
        assertFalse(rows.getChildAt(1).isSelected());
        rows.getChildAt(1).performClick();
        assertEquals("daylight", camera().getParameters().getWhiteBalance());
        // Choosing a row applies it and removes the list.
        assertEquals(0, container.getChildCount());

        activity.findViewById(R.id.txtLightMode).performClick();
        // A second tap on the same button closes the list it opened.
        activity.findViewById(R.id.txtLightMode).performClick();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void settingsAreSavedOnPauseAndComeBack() {
        open(2);
        activity.setZoom(3f);
        activity.findViewById(R.id.txtAutoFocus).performClick();
        activity.findViewById(R.id.btnSwitchCamera).performClick();
        activity.findViewById(R.id.txtLightMode).performClick();
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.dialogContainer)).getChildAt(0)).getChildAt(1).performClick();
        controller.pause().stop().destroy();
        // Camera 1's white balance is set to auto before the rebuild, so the daylight asserted
        // afterwards must come from the new screen.
        Camera.open(1).getParameters().setWhiteBalance("auto");

        // Only activity is replaced here; controller still holds the destroyed screen.
        activity = Robolectric.buildActivity(Main__Activity.class).setup().get();
        assertEquals("3.0X", text(R.id.txtZoom));
        assertFalse(activity.findViewById(R.id.txtAutoFocus).isSelected());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("daylight", camera().getParameters().getWhiteBalance());
    }

    @Test
    public void controlsTurnWithTheDevice() {
        open(1);
        ReflectionHelpers.<OrientationEventListener>getField(activity, "orientationListener").onOrientationChanged(85);
        // The wait lets the turn of the controls finish before their rotation and scale are read.
        wait(400);
        assertEquals(-90f, activity.findViewById(R.id.topBar).getRotation(), 0.01f);
        // The zoom bar is mirrored (scaleX -1) at 85°, and back to 1 at 0°.
        assertEquals(-1f, activity.findViewById(R.id.layZoom).getScaleX(), 0.01f);
        ReflectionHelpers.<OrientationEventListener>getField(activity, "orientationListener").onOrientationChanged(0);
        wait(400);
        assertEquals(90f, activity.findViewById(R.id.topBar).getRotation(), 0.01f);
        assertEquals(1f, activity.findViewById(R.id.layZoom).getScaleX(), 0.01f);
    }

    @Test
    public void refusedStorageShowsInfoPanelWhoseButtonOpensAppSettings() {
        open(1);
        // The callback is invoked directly with request code 200 and a refusal.
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        View info = activity.findViewById(R.id.layInfo);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(activity.getString(R.string.record_permission), text(R.id.txtInfo));
        // Hides the panel and starts the app-details settings screen.
        activity.btnTurnOn_Click(info);
        assertEquals(View.GONE, info.getVisibility());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
