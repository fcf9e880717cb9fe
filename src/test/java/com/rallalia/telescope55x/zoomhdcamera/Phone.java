package com.rallalia.telescope55x.zoomhdcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests' phone has: a GLES 2 GPU, one storage and the given cameras (back first, zoom to 2x, two white balances). */
final class Phone {

    static Application withCameras(int count) {
        Application app = RuntimeEnvironment.getApplication();
        // one shared storage, as on a phone: Pictures/ lies in the external storage directory
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower,
        // so 0x20000 is GLES 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        for (int id = 0; id < count; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            // The back camera is at index 0; every later camera faces front.
            info.orientation = id == 0 ? 90 : 270;
            org.robolectric.shadows.ShadowCamera.addCameraInfo(id, info);
            Camera.Parameters parameters = Camera.open(id).getParameters();
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "2");
            // Ratios are in hundredths, one per zoom index 0..max-zoom: 100,150,200 is 1x, 1.5x
            // and 2x.
            parameters.set("zoom-ratios", "100,150,200");
            parameters.set("whitebalance-values", "auto,daylight");
            parameters.set("whitebalance", "auto");
        }
        return app;
    }

    /** Lets the app's background work and timers run, up to about ten seconds, until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round, so a finished task returns at once. When the
        // 100 rounds run out, it returns without failing, and the caller's assertions decide.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // The sleep lets background threads run; idleFor moves the paused main looper's clock
            // so posted delays fire. That is 5 s of real time and 10 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
