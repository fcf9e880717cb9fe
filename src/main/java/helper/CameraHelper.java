/*
 * Keeps one android.hardware.Camera open at a time, chosen by an index that steps through the
 * device's cameras, and hands it to a GPUImageView for a filtered preview. Callers set the preview
 * view, open the camera, call refreshPreview and release the camera when done. switchCamera
 * releases and reopens in one step but still needs refreshPreview afterwards. The camera index and
 * white balance persist through PreferenceUtil, and loadSettings has to run before openCamera for
 * them to take effect.
 */
package helper;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/** Opens, hands on and releases the device's cameras for the camera screen. */
public class CameraHelper {

    /**
     * Read once at construction; switchCamera wraps the camera index modulo this count.
     */
    public final int cameraCount;

    private GPUImageView previewView;
    private Camera camera;
    /**
     * Index of the camera in use, as passed to Camera.open and Camera.getCameraInfo.
     */
    private int cameraId = 0;
    /**
     * Null leaves the camera on its own white balance.
     */
    private String whiteBalance;

    public CameraHelper(Activity activity) {
        this.cameraCount = Camera.getNumberOfCameras();
    }

    public Camera getCamera() {
        return camera;
    }

    public void setPreviewView(GPUImageView previewView) {
        this.previewView = previewView;
    }

    public void openCamera() {
        // The stored mode is applied only when this camera lists it among its supported values,
        // since cameras differ in the modes they offer.
        camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        if (whiteBalance != null && parameters.getSupportedWhiteBalance() != null
                && parameters.getSupportedWhiteBalance().contains(whiteBalance)) {
            parameters.setWhiteBalance(whiteBalance);
            camera.setParameters(parameters);
        }
    }

    public void refreshPreview() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // the screen stays in portrait, so the camera's own orientation turns the picture upright
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Both the preview view and an open camera are needed before this call; the front camera
        // is mirrored horizontally, and the final false means no vertical flip.
        previewView.setUpCamera(camera, info.orientation, front, false);
    }

    public void releaseCamera() {
        if (camera != null) {
            // The preview callback is cleared before release so no frame arrives for a released
            // camera, and nulling the field makes a second call do nothing.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public void switchCamera() {
        releaseCamera();
        // Steps to the next camera and wraps back to 0, e.g. with two cameras 0 becomes 1 and 1
        // becomes 0.
        cameraId = (cameraId + 1) % cameraCount;
        openCamera();
    }

    /**
     * Takes effect at the next openCamera and is not pushed to an already open camera.
     */
    public void setWhiteBalance(String whiteBalance) {
        this.whiteBalance = whiteBalance;
    }

    public void loadSettings(Context context) {
        // saveSettings writes both keys back; the defaults are camera 0 and no white balance.
        cameraId = PreferenceUtil.getInt(context, "cameraId", 0);
        whiteBalance = PreferenceUtil.getString(context, "whiteBalance", null);
    }

    public void saveSettings(Context context) {
        PreferenceUtil.putInt(context, "cameraId", cameraId);
        PreferenceUtil.putString(context, "whiteBalance", whiteBalance);
    }

    public void prepareRecording() {
        setRecordingHint(true);
    }

    public void finishRecording() {
        setRecordingHint(false);
    }

    /**
     * Does nothing while no camera is open; otherwise it reads the current parameters, changes the
     * hint and writes them back.
     */
    private void setRecordingHint(boolean hint) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRecordingHint(hint);
            camera.setParameters(parameters);
        }
    }
}
