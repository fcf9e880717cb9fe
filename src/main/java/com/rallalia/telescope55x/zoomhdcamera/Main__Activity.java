/*
 * Runs a full-screen camera screen that sends the live camera feed through a GPU filter group of
 * scaling, exposure and recording stages, and lets the user take photos, record video, zoom up to
 * 55x, change exposure and white balance, toggle the torch and grid, and open the gallery.
 * onResume builds a new preview view, opens the camera and installs the filters in that order.
 * onPause turns the flash off, stops any recording, releases the camera, removes the view and
 * saves zoom and autofocus settings. Accelerometer movement and taps set a shared pending-focus
 * flag, and a 500 ms timer turns that flag into an autofocus call once a second has passed since
 * the last movement or tap. Saved photos and videos are added to MediaRepository and registered
 * with MediaStore, and the gallery thumbnail is then refreshed.
 */
package com.rallalia.telescope55x.zoomhdcamera;

import android.Manifest;
import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rallalia.telescope55x.zoomhdcamera.adhelper.Pasa_N_Ac;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import filter.RecordingFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTransformFilter;

import helper.CameraHelper;
import helper.MediaRepository;
import helper.PreferenceUtil;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import options.OptionDialog;
import options.OptionItem;
import options.OptionList;

/**
 * The SeekBar callbacks have empty bodies. onClick serves the buttons wired in onCreate, and
 * onSensorChanged receives the accelerometer readings registered in onResume.
 */
public class Main__Activity extends AppCompatActivity implements OnSeekBarChangeListener, OnClickListener, SensorEventListener {
    private TextView autoFocusText, infoText, zoomText, expPercentText, lightModeText, durationText;
    private ImageView captureButton, flashButton, recordButton, recordAnimView, galleryButton, switchCameraButton, focusImage, gridOverlay;
    private View animView, topBar, infoLayout, zoomLayout, expLayout, lightLayout, zoomDisplayLayout;
    private GPUImageView gpuImageView;
    private OrientationEventListener orientationListener;
    private int screenWidth, screenHeight;
    /**
     * flashOn changes only after setParameters succeeds. recording is true only between a
     * successful movieWriter.startRecording and stopRecording. autoFocus chooses between
     * motion-driven autofocus (true) and tap-to-focus (false).
     */
    private boolean flashOn, flashSupported, recording, autoFocus;
    /**
     * This is the last stage of the filter group, so the frames it records already carry the zoom
     * transform and the exposure change.
     */
    private RecordingFilter movieWriter;
    private RelativeLayout dialogContainer, rootLayout;

    private CameraHelper cameraController;

    /**
     * Holds the current video path from startRecording until stopRecording registers it with
     * MediaStore.
     */
    private File outputFile;
    private GPUImageExposureFilter exposureFilter;
    /**
     * Incremented on the Timer thread once per second and set back to 0 by resetDuration.
     */
    private long recordSeconds = 0;
    private TimerTask recordTimerTask;
    private Timer durationTimer;

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run on the UI thread and can touch views.
     */
    private Handler handler = new Handler();
    /**
     * focusAt removes this callback before it shows a new focus indicator, so a hide still pending
     * from an earlier focus cannot hide the new one.
     */
    private Runnable hideFocusRunnable = new Runnable() {
        public void run() {
            focusImage.setVisibility(View.GONE);
        }
    };

    /**
     * Called from the focus timer once movement has settled. It runs a camera autofocus and then
     * shows the success or failure icon for one second before hiding it.
     */
    private void triggerAutoFocus() {
        if (getCamera() != null) {
            try {
                String focusMode = getCamera().getParameters().getFocusMode();
                if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    getCamera().autoFocus(new Camera.AutoFocusCallback() {
                        public void onAutoFocus(boolean success, Camera camera) {
                            focusImage.setImageResource(success
                                    ? R.drawable.focus_succeed
                                    : R.drawable.focus_failed);
                            handler.postDelayed(hideFocusRunnable, 1000);
                        }
                    });
                    // The pending flag is cleared only here, and only when the focus mode is auto
                    // or macro. In any other mode it stays set, and the focus timer calls this
                    // method again on each 500 ms tick.
                    autoFocusPending = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If storage permission is missing, the request is sent and nothing is saved now;
     * onRequestPermissionsResult with code 100 calls this method again after a second.
     */
    private void capturePhoto() {
        if (checkStoragePermission() && getCamera() != null) {
            savePhoto();
        }
    }

    /**
     * Request code 100 must match the branch in onRequestPermissionsResult that retries
     * capturePhoto.
     */
    private boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    100);
            return false;
        }
    }

    /**
     * Both storage and audio are needed for video. Request code 200 makes
     * onRequestPermissionsResult retry toggleRecording.
     */
    private boolean checkRecordPermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                    200);
            return false;
        }
    }

    /**
     * Shows the newest media path from MediaRepository on the gallery button. When isAnim is true
     * it also plays a short overlay flash as capture feedback.
     */
    private void updateGalleryThumbnail(boolean isAnim) {
        String latestImage = MediaRepository.getInstance().getLatestPath();
        if (latestImage != null) {
            // The loader is configured again on every call, just before it displays the
            // file-scheme path of the latest item.
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
            ImageLoader.getInstance().displayImage("file://" + latestImage, galleryButton);
        }

        // Fades animView to fully opaque over 200 ms, then sets it straight back to transparent
        // when the fade ends, which gives a single flash.
        if (isAnim) {
            animView.animate().alpha(1f).setDuration(200)
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animView.setAlpha(0f);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();
        }
    }

    /**
     * Compares each accelerometer reading with the one before it. When autofocus is on, a jump on
     * any axis restarts the settle timer, so focusing waits until the phone is held still.
     */
    public void onSensorChanged(SensorEvent event) {
        float currX = event.values[0];
        float currY = event.values[1];
        float currZ = event.values[2];

        // The first reading seeds the previous values, so its deltas are zero and it never counts
        // as movement.
        if (!sensorInitialized) {
            lastSensorX = currX;
            lastSensorY = currY;
            lastSensorZ = currZ;

            sensorInitialized = true;
        }

        float deltaX = Math.abs(lastSensorX - currX);
        float deltaY = Math.abs(lastSensorY - currY);
        float deltaZ = Math.abs(lastSensorZ - currZ);

        if (autoFocus) {
            // Example: readings of x 0.1 and then x 0.7 give a delta of 0.6, which is over 0.5 and
            // resets the timer; a change of 0.4 on every axis does not.
            if (deltaX > 0.5 || deltaY > 0.5 || deltaZ > 0.5) {
                resetAutoFocusTimer();
            }
        }

        // Each reading is compared with the one directly before it, not with a fixed baseline, so
        // a slow drift of under 0.5 per event never counts as movement.
        lastSensorX = currX;
        lastSensorY = currY;
        lastSensorZ = currZ;

    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Returns whatever CameraHelper holds, which can be null before the camera opens or after it
     * is released; most callers check for null first.
     */
    private Camera getCamera() {
        return cameraController.getCamera();
    }

    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * zoomLevel is the requested magnification, kept between 1 and 55 and shown in zoomText.
     * zoomScale is the extra digital scale given to the transform filter. exposure is kept between
     * -2 and 5 by setExposure.
     */
    private float exposure = 0.0f, zoomScale = 1f, zoomLevel = 1f;

    private float lastSensorX = 0.0f, lastSensorY = 0.0f, lastSensorZ = 0.0f;
    /**
     * lastOrientation starts at -1 to mean no rotation applied yet. The layout listener sets it to
     * -2 so that rotateUi runs even when the angle has not changed.
     */
    private int lastOrientation = -1, orientationDegrees = 0;

    private boolean sensorInitialized;

    private GPUImageTransformFilter transformFilter;
    private Timer focusTimer;
    /**
     * lastFocusTime is the wall-clock time of the last movement or tap. The focus timer fires
     * autofocus only once more than 1000 ms have passed since then.
     */
    private long lastFocusTime;
    private boolean autoFocusPending;

    /**
     * Finds the hardware zoom index whose bracket holds zoomLevel, with ratios in hundredths.
     * Example: for ratios [100, 200, 400] and zoomLevel 3.0, bracket 0 (1 to 2) fails and bracket
     * 1 (2 to 4) matches, giving 1. A zoomLevel of 10 matches no bracket and gets the last index,
     * 2. A one-element list skips the loop and gives 0.
     */
    private int findZoomIndex(List<Integer> zoomRatios) {
        for (int i = 0; i < zoomRatios.size() - 1; i++) {
            double upperRatio = zoomRatios.get(i + 1) / 100.0;
            double lowerRatio = zoomRatios.get(i) / 100.0;
            if (lowerRatio <= zoomLevel && zoomLevel <= upperRatio) {
                return i;
            }
        }
        // If no matching range found, return the maximum zoom level
        return zoomRatios.size() - 1;
    }

    /**
     * Adds the file to MediaStore, choosing the video table for names ending in .mp4 and the image
     * table for everything else. The media scanner is used only when the insert throws.
     */
    private void registerMedia(File f, ContentValues values) {
        boolean addedViaContentResolver = false;

        try {
            getContentResolver().insert(f.getName().endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            addedViaContentResolver = true;
        } catch (Exception e) {
            // fall back to the media scanner below
        }

        if (!addedViaContentResolver) {
            try {
                MediaScannerConnection.scanFile(Main__Activity.this,
                        new String[]{f.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {

                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds Pictures/<app_name>/yyyyMMdd_HHmmss.jpg or .mp4, creating the folder if needed. It
     * returns null if the folder cannot be made or the type is neither constant. The file itself
     * is not created here.
     */
    private File createOutputFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // The timestamp has one-second resolution and uses Locale.US, so its digits do not change
        // with the device locale.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Marks a focus as pending and restarts the one-second settle window. The focus timer reads
     * both fields.
     */
    private void resetAutoFocusTimer() {
        autoFocusPending = true;
        lastFocusTime = new Date().getTime();
    }

    /**
     * Rotates and moves the overlay controls for the device orientation. It does nothing if
     * degrees equals the last applied value, so the orientation listener can call it on every
     * event.
     */
    private void rotateUi(int degrees) {
        if (degrees != lastOrientation) {
            lastOrientation = degrees;

            // Only two layouts exist: 0 and 180 are treated like 270, which gives angle 90, and 90
            // gives angle -90.
            if(degrees == 0 || degrees == 180) {
                degrees = 270;
            }
            int angle = -degrees;
            if(degrees == 270) {
                angle = 90;
            }
            float dpMargin = dpToPx(8);

            // The zoom and exposure panels are mirrored horizontally in the -90 layout so their
            // contents face the same way after the panels move to the other side.
            float scale = angle == 90 ? 1 : -1;
            zoomLayout.setScaleX(scale);
            expLayout.setScaleX(scale);

            dialogContainer.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            lightLayout.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            zoomDisplayLayout.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            topBar.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            durationText.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            galleryButton.animate().rotation(angle).setDuration(300).setInterpolator(new LinearInterpolator()).start();

            // A rotated view turns about its centre, so its visible width is its height. Setting x
            // to W - w/2 - h/2 puts the visible right edge at the preview width W. In the other
            // branch, -w/2 + h/2 puts the visible left edge at 0. Each animation reads the sizes
            // measured at layout time.
            if (degrees == 270) {
                zoomLayout.animate().x(gpuImageView.getWidth() - zoomLayout.getWidth() - dpMargin).setDuration(300).setInterpolator(new LinearInterpolator()).start();
                expLayout.animate().x(gpuImageView.getWidth() - expLayout.getWidth() - dpMargin).setDuration(300).setInterpolator(new LinearInterpolator()).start();
                galleryButton.animate().x(dpMargin).setDuration(300).setInterpolator(new LinearInterpolator()).start();
                topBar.animate().x(-topBar.getWidth() / 2 + topBar.getHeight() / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
                durationText.animate().x(gpuImageView.getWidth() - durationText.getWidth() / 2 - durationText.getHeight() / 2 - dpToPx(4)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
                lightLayout.animate().x(gpuImageView.getWidth() - lightLayout.getWidth() / 2 - lightLayout.getHeight() / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
                lightLayout.animate().y(expLayout.getY() - lightLayout.getWidth() / 2 - lightLayout.getHeight() / 2 - dpToPx(4)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
                zoomDisplayLayout.animate().x(gpuImageView.getWidth() - zoomDisplayLayout.getWidth() / 2 - zoomDisplayLayout.getHeight() / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
                zoomDisplayLayout.animate().y(zoomLayout.getY() + zoomLayout.getHeight() + zoomDisplayLayout.getWidth() / 2 - zoomDisplayLayout.getHeight() / 2 + dpToPx(4)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            } else {
                galleryButton.animate().x(gpuImageView.getWidth() - galleryButton.getWidth() - dpMargin).setDuration(300).setInterpolator(new LinearInterpolator()).start();
                zoomLayout.animate().x(dpMargin).setDuration(300).setInterpolator(new LinearInterpolator()).start();
                expLayout.animate().x(dpMargin).setDuration(300).setInterpolator(new LinearInterpolator()).start();
                topBar.animate().x(gpuImageView.getWidth() - topBar.getWidth() / 2 - topBar.getHeight() / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
                durationText.animate().x(-durationText.getWidth() / 2 + durationText.getHeight() / 2 + dpToPx(4)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
                lightLayout.animate().x(-lightLayout.getWidth() / 2 + lightLayout.getHeight() / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
                lightLayout.animate().y(expLayout.getY() - lightLayout.getWidth() / 2 - lightLayout.getHeight() / 2 - dpToPx(4)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
                zoomDisplayLayout.animate().x(-zoomDisplayLayout.getWidth() / 2 + zoomDisplayLayout.getHeight() / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
                zoomDisplayLayout.animate().y(zoomLayout.getY() + zoomLayout.getHeight() + zoomDisplayLayout.getWidth() / 2 - zoomDisplayLayout.getHeight() / 2 + dpToPx(4)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            }
        }
    }

    /**
     * Writes the same keys that onCreate reads back, so a renamed key stops the value from being
     * restored. CameraHelper also stores its own settings.
     */
    private void saveSettings() {
        PreferenceUtil.putFloat(this, "currentZoom", zoomLevel);
        PreferenceUtil.putFloat(this, "currentScale", zoomScale);
        PreferenceUtil.putBoolean(this, "autoFocusEnabled", autoFocus);

        cameraController.saveSettings(this);
    }


    /**
     * Builds the chain as scale, then exposure, then recorder, so both photos and videos carry the
     * zoom and exposure. This runs on every resume because the preview view is recreated, and it
     * needs the camera already open for applyZoom.
     */
    private void setupFilters() {
        List<GPUImageFilter> filters = new LinkedList<>();
        transformFilter = new GPUImageTransformFilter();
        exposureFilter = new GPUImageExposureFilter(0f);
        movieWriter = new RecordingFilter();

        filters.add(transformFilter);
        filters.add(exposureFilter);
        filters.add(movieWriter);

        gpuImageView.setFilter(new GPUImageFilterGroup(filters));
        // Applies the restored zoom and exposure to the new filter instances, which otherwise
        // start at identity scale and exposure 0.
        applyZoom();
        setExposure(exposure);
    }

    /**
     * Works as a toggle: if a dialog is already in the container it is closed. Otherwise a list of
     * the camera's supported white balance modes is shown, with the current one selected.
     */
    private void showWhiteBalanceMenu() {
        if (dialogContainer.getChildCount() > 0) {
            dialogContainer.removeAllViews();
        } else {
            if (getCamera() != null) {
                try {
                    final Camera.Parameters parameters = getCamera().getParameters();
                    List<String> supportedWhiteBalance = parameters.getSupportedWhiteBalance();
                    String currentWhiteBalance = parameters.getWhiteBalance();
                    if (supportedWhiteBalance != null && supportedWhiteBalance.size() > 0) {
                        List<OptionItem> items = new ArrayList<>();

                        for (String wb : supportedWhiteBalance) {
                            // A mode such as "cloudy-daylight" is looked up as the string resource
                            // cloudy_daylight; getIdentifier returns 0 when no such resource
                            // exists.
                            int labelId = getResources().getIdentifier(wb.replace('-', '_'), "string", getPackageName());
                            // modes without a matching string resource show their raw name
                            items.add(labelId == 0 ? new OptionItem(wb, wb)
                                    : new OptionItem(wb, getResources().getString(labelId)));
                        }

                        // indexOf returns -1 if the current mode is not in the supported list, so
                        // no item is preselected in that case.
                        OptionList optionList = new OptionList(items, supportedWhiteBalance.indexOf(currentWhiteBalance));
                        OptionDialog listDialog = new OptionDialog();
                        listDialog.show(dialogContainer, optionList);
                        listDialog.setOnOptionSelectedListener(new OptionDialog.OnOptionSelectedListener() {
                            @Override
                            public void onOptionSelected(OptionItem item) {
                                try {
                                    // Reuses the Parameters object read when the menu opened, so
                                    // setParameters sends that copy with only the white balance
                                    // changed. CameraHelper is also told, so the choice can be
                                    // saved with its settings.
                                    parameters.setWhiteBalance(item.getValue());
                                    cameraController.setWhiteBalance(item.getValue());
                                    getCamera().setParameters(parameters);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * A missing permission sends a request and returns at once; the code-200 result handler
     * retries. On success it disables the gallery and camera-switch buttons until stopRecording
     * turns them back on.
     */
    private void startRecording() {
        if (checkRecordPermissions() && !recording && getCamera() != null) {
            cameraController.prepareRecording();

            outputFile = createOutputFile(MEDIA_TYPE_VIDEO);
            if (outputFile == null) {
                Toast.makeText(this, "Unable to start recording. Could not create a file.", Toast.LENGTH_LONG).show();
                return;
            }

            // The video is encoded at the display pixel size read in readScreenSize. A false
            // result leaves recording false, and the duration timer is not started.
            recording = movieWriter.startRecording(outputFile.getAbsolutePath(), screenWidth, screenHeight);
            if (!recording) {
                Toast.makeText(this, "Unable to start recording.", Toast.LENGTH_LONG).show();
                return;
            }
            galleryButton.setEnabled(false);
            switchCameraButton.setEnabled(false);
            startDurationTimer();
        }
    }

    /**
     * Creates the timer only if none exists, so repeated resumes do not stack timers. Ticks start
     * at once and repeat every 500 ms, and each tick moves to the UI thread before it checks the
     * pending flag.
     */
    private void startFocusTimer() {
        if (focusTimer == null) {
            focusTimer = new Timer();
            focusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long currentMs = new Date().getTime();
                            // Example: with a movement at t=0, ticks at 500 and 1000 ms do
                            // nothing, because 1000 is not more than 1000. The tick at 1500 ms
                            // focuses.
                            if (autoFocusPending && currentMs - lastFocusTime > 1000) {
                                triggerAutoFocus();
                            }
                        }
                    });
                }
            }, 0, 500);
        }
    }

    /**
     * Does nothing unless a recording is running, which is why onPause can call it every time. It
     * stops the encoder, lets CameraHelper finish, resets the duration display and registers the
     * file.
     */
    private void stopRecording() {
        if (recording) {
            // The flag is cleared before the writer stops, so a second call during shutdown does
            // nothing.
            recording = false;
            movieWriter.stopRecording();
            cameraController.finishRecording();

            MediaRepository.getInstance().addVideo(outputFile);
            // The thumbnail is refreshed now with the flash, and again one second later without
            // it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateGalleryThumbnail(false);
                }
            }, 1000);

            updateGalleryThumbnail(true);
            resetDuration();
            galleryButton.setEnabled(true);
            switchCameraButton.setEnabled(true);
            ContentValues values = new ContentValues();

            values.put("Title", getString(R.string.app_name));
            values.put(MediaStore.Video.Media.DESCRIPTION, getString(R.string.app_name));
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            // BUCKET_ID is the hash of the lowercase parent path, and BUCKET_DISPLAY_NAME is the
            // folder name.
            values.put(MediaStore.Video.Media.BUCKET_ID, outputFile.getParent().toLowerCase(Locale.US).hashCode());
            values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, outputFile.getParentFile().getName());
            values.put("_data", outputFile.getAbsolutePath());
            registerMedia(outputFile, values);
        }
    }

    /**
     * Nulls the field after cancelling, because a cancelled java.util.Timer cannot be scheduled
     * again and startFocusTimer only creates one when the field is null.
     */
    private void cancelFocusTimer() {
        if (focusTimer != null) {
            focusTimer.cancel();
            focusTimer = null;
        }
    }

    /**
     * Saves the rendered preview, with filters applied, at the view's pixel size into a Pictures
     * folder named after the app. The callback turns the returned Uri into a file path for the
     * repository and the MediaStore entry.
     */
    private void savePhoto() {
        gpuImageView.saveToPictures(getString(R.string.app_name), new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg", gpuImageView.getWidth(), gpuImageView.getHeight(), new GPUImageView.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(Uri uri) {

                // The callback's content Uri is resolved to a file path through the MediaStore
                // DATA column.
                String path = getRealPathFromUri(getApplicationContext(), uri);
                MediaRepository.getInstance().addImage(path);
                updateGalleryThumbnail(true);
                // q tuk slagame image v media bazata i podavame referenciq
                try {
                    ContentValues values = new ContentValues();
                    values.put("Titile", getString(R.string.app_name));
                    values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
                    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                    File file = new File(path);
                    values.put(MediaStore.Images.Media.BUCKET_ID, file.getParent().toLowerCase(Locale.US).hashCode());
                    values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
                    values.put("_data", path);
                    registerMedia(file, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Queries the DATA column of the given Uri and returns the first row's value. The cursor is
     * closed in finally even if the column lookup throws.
     */
    public String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void updateFlashIcon() {
        flashButton.setSelected(flashOn);
    }

    private void toggleRecording() {
        if (recording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    /**
     * Tap-to-focus: converts the touched rectangle into a camera focus area, switches to auto
     * focus mode and places the focus icon at the tap. The actual autofocus runs later from the
     * focus timer.
     */
    private void focusAt(Rect rect, Point point) {
        if (getCamera() != null) {
            try {
                handler.removeCallbacks(hideFocusRunnable);
                focusImage.setImageResource(R.drawable.focus);
                Camera.Parameters params = getCamera().getParameters();
                if (params.getMaxNumFocusAreas() != 0) {
                    // map view coordinates to the camera's -1000..1000 focus area space
                    Rect focusRect = new Rect();
                    // Integer mapping into -1000..1000: on a 1080-wide view, left 540 gives
                    // 540*2000/1080-1000 = 0 and right 1080 gives 1000.
                    focusRect.set(rect.left * 2000 / gpuImageView.getWidth() - 1000,
                            rect.top * 2000 / gpuImageView.getHeight() - 1000,
                            rect.right * 2000 / gpuImageView.getWidth() - 1000,
                            rect.bottom * 2000 / gpuImageView.getHeight() - 1000);

                    ArrayList<Camera.Area> areas = new ArrayList<Camera.Area>();
                    areas.add(new Camera.Area(focusRect, 1000));

                    // Auto mode is set here so that triggerAutoFocus, which only acts in auto or
                    // macro mode, accepts the focus request.
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    params.setFocusAreas(areas);
                    getCamera().setParameters(params);

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Margins from the top-left corner centre the icon on the raw screen point,
                    // using the icon's current measured size.
                    layoutParams.setMargins(point.x - focusImage.getWidth() / 2, point.y - focusImage.getHeight() / 2, 0, 0);

                    focusImage.setVisibility(View.VISIBLE);
                    focusImage.setLayoutParams(layoutParams);

                }
            } catch (Exception e) {
                e.printStackTrace();
                focusImage.setImageResource(R.drawable.focus_failed);
                handler.postDelayed(hideFocusRunnable, 1000);
            }

            // Runs even after an exception, so the focus timer tries again about a second later.
            resetAutoFocusTimer();
        }
    }

    boolean buttonHeld = false;
    /**
     * Step size for press-and-hold; it grows by 0.1 on each repeat and goes back to 0.1 when the
     * button is released.
     */
    float repeatStep = 0.1f;

    /**
     * Shared by the zoom and exposure plus and minus buttons. It returns true to consume the
     * touch, so these buttons get no click events.
     */
    View.OnTouchListener repeatTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    buttonHeld = false;
                    // Keeps the pressed look visible for 100 ms after release, so a quick tap
                    // still shows feedback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setPressed(false);
                        }
                    }, 100);
                    break;
                case MotionEvent.ACTION_DOWN:
                    buttonHeld = true;
                    view.setPressed(true);
                    repeatAdjust(view);
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Applies one step, then calls itself again every 100 ms while the button is held. Example:
     * holding zoom-plus from 1.0 adds 0.1, 0.2, 0.3 and so on, reaching 1.6 after three repeats.
     * The first call after release resets the step.
     */
    private void repeatAdjust(final View view) {
        if (buttonHeld) {
            switch (view.getId()) {
                case R.id.btnZoomPlus:
                    setZoom(zoomLevel + repeatStep);
                    break;
                case R.id.btnZoomMinus:
                    setZoom(zoomLevel - repeatStep);
                    break;
                case R.id.btnAmpPlus:
                    setExposure(exposure + repeatStep);
                    break;

                case R.id.btnAmpMinus:
                    setExposure(exposure - repeatStep);
                    break;
                default:
                    break;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    repeatStep += 0.1;
                    repeatAdjust(view);
                }
            }, 100);
        } else {
            repeatStep = 0.1f;
        }
    }

    /**
     * flashOn is cleared only when setParameters succeeds; the exception is caught and the state
     * is kept.
     */
    private void turnOffFlash() {
        if (flashOn) {
            try {
                Camera.Parameters parameters = getCamera().getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                getCamera().setParameters(parameters);
                flashOn = false;
                updateFlashIcon();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Torch mode keeps the LED on all the time, not only during capture, so it also lights video.
     */
    private void turnOnFlash() {
        if (!flashOn) {
            try {
                Camera.Parameters parameters = getCamera().getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                getCamera().setParameters(parameters);
                flashOn = true;
                updateFlashIcon();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delegates to CameraHelper; it is called after opening the camera and after switching
     * cameras.
     */
    private void restartPreview() {
        cameraController.refreshPreview();
    }

    /**
     * Splits zoomLevel between hardware zoom and digital scaling. Below the top hardware ratio,
     * the camera uses the lower ratio of the matching bracket with no extra scale. At or above it,
     * the transform filter scales the rest. If the camera does not support zoom or throws,
     * zoomScale keeps its previous value.
     */
    private void applyZoom() {
        try {
            Camera camera = cameraController.getCamera();
            Camera.Parameters parameters = camera.getParameters();

            if (parameters.isZoomSupported()) {
                List<Integer> zoomRatios = parameters.getZoomRatios();
                // A missing list is treated as a single 1x ratio. That gives index 0, which is the
                // last index, so zoomScale becomes zoomLevel and all zoom is digital.
                if (zoomRatios == null || zoomRatios.size() == 0) {
                    zoomRatios = new ArrayList<>();
                    zoomRatios.add(100);
                }
                int zoomIndex = findZoomIndex(zoomRatios);
                if (parameters.getZoom() != zoomIndex) {
                    parameters.setZoom(zoomIndex);
                    cameraController.getCamera().setParameters(parameters);
                }
                if (zoomIndex < zoomRatios.size() - 1) {
                    zoomScale = 1f;
                } else {
                    // Example: a top ratio of 400 with zoomLevel 10 gives a scale of 10 / 4 = 2.5.
                    zoomScale = zoomLevel / (zoomRatios.get(zoomIndex) / 100f);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A uniform scale matrix is applied to the frame by the transform filter; a scale of 1
        // leaves it unchanged.
        float[] scaleMatrix = new float[16];
        Matrix.setIdentityM(scaleMatrix, 0);
        Matrix.scaleM(scaleMatrix, 0, zoomScale, zoomScale, zoomScale);
        transformFilter.setTransform3D(scaleMatrix);

        zoomText.setText(String.format(Locale.US, "%.1fX", zoomLevel));
    }

    /**
     * Uses densityDpi / 160; at 480 dpi, 8 dp becomes 24 px.
     */
    public float dpToPx(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Clamps the level to 1..55 and starts zoomScale equal to the level, so a camera without
     * hardware zoom gets fully digital scaling. applyZoom then lowers zoomScale when hardware zoom
     * helps.
     */
    public void setZoom(float level) {
        zoomLevel = level;

        if (zoomLevel > 55f) {
            zoomLevel = 55;
        } else if (zoomLevel < 1f) {
            zoomLevel = 1;
        }
        zoomScale = zoomLevel;

        applyZoom();
    }

    /**
     * Clamps exposure to -2..5, sends it to the exposure filter and shows it as a percentage of
     * that 7-unit range.
     */
    public void setExposure(float exp) {
        exposure = exp;

        if (exposure > 5f) {
            exposure = 5f;
        } else if (exposure < -2f) {
            exposure = -2f;
        }

        exposureFilter.setExposure(exposure);

        // Truncating to tenths first quantises the display. Exposure 0 gives (int) 20 * 100 / 70 =
        // 28.57, shown as "28.6%", and exposure 5 gives 70 and exactly 100, shown as "100%".
        float percent = (int) ((exposure + 2) * 10) * 100.0f / 70.0f;
        if (percent == 100) {
            expPercentText.setText("100%");
        } else {
            expPercentText.setText(String.format(Locale.US, "%.1f%%", percent));
        }
    }

    /**
     * Resets exposure to neutral; 0 shows as 28.6% on the scale.
     */
    View.OnClickListener refreshAmpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setExposure(0f);
        }
    };

    /**
     * Creates a new GPUImageView on each resume and adds it at index 0 behind the controls, since
     * onPause removes the previous one. Taps are turned into focus areas only while autofocus is
     * off.
     */
    void setupPreview() {
        gpuImageView = new GPUImageView(this);
        rootLayout.addView(gpuImageView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        cameraController.setPreviewView(gpuImageView);
        gpuImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!autoFocus) {
                        float x = event.getRawX();
                        float y = event.getRawY();

                        float touchX = event.getX();
                        float touchY = event.getY();
                        float touchMajor = event.getTouchMajor();
                        float touchMinor = event.getTouchMinor();
                        // The focus rectangle is the touch contact size centred on the
                        // view-relative point. The icon position uses raw screen coordinates.
                        Rect touchRect = new Rect((int) (touchX - touchMajor / 2), (int) (touchY - touchMinor / 2),
                                (int) (touchX + touchMajor / 2), (int) (touchY + touchMinor / 2));
                        focusAt(touchRect, new Point((int) x, (int) y));
                    }
                }
                // Returns false so the touch is not consumed and the view's normal handling still
                // runs.
                return false;
            }
        });
    }

    /**
     * Reads the display size once in onCreate; it is used for the recording size and the white
     * balance dialog height.
     */
    public void readScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * Hides the permission notice and opens this app's system details page, where denied
     * permissions can be granted.
     */
    public void btnTurnOn_Click(View v) {
        infoLayout.setVisibility(View.GONE);
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(i);
    }

    /**
     * Has an empty body; onDestroy unregisters it inside a try block.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    /**
     * Binds the views and listeners and restores saved zoom and autofocus. Camera and filter setup
     * wait for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        readScreenSize();

        topBar = findViewById(R.id.topBar);
        infoLayout = findViewById(R.id.layInfo);
        infoText = findViewById(R.id.txtInfo);
        zoomText = findViewById(R.id.txtZoom);
        expPercentText = findViewById(R.id.txtExpPercent);
        autoFocusText = findViewById(R.id.txtAutoFocus);
        lightModeText = findViewById(R.id.txtLightMode);
        durationText = findViewById(R.id.txtDuration);
        dialogContainer = findViewById(R.id.dialogContainer);
        animView = findViewById(R.id.viewAnim);
        rootLayout = findViewById(R.id.layRoot);
        focusImage = findViewById(R.id.imgFocus);
        gridOverlay = findViewById(R.id.gridView);

        flashButton = findViewById(R.id.btnFlash);
        captureButton = findViewById(R.id.btnCapture);
        recordButton = findViewById(R.id.btnRecord);
        galleryButton = findViewById(R.id.imgGallery);
        recordAnimView = findViewById(R.id.imgAnim);
        zoomLayout = findViewById(R.id.layZoom);
        expLayout = findViewById(R.id.layExp);
        zoomDisplayLayout = findViewById(R.id.layZoomDisplay);
        lightLayout = findViewById(R.id.layLight);

        lightModeText.setOnClickListener(this);
        autoFocusText.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);

        findViewById(R.id.btnGrid).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                gridOverlay.setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);
            }
        });

        findViewById(R.id.btnRefreshZoom).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setZoom(1f);
            }
        });
        findViewById(R.id.btnRefreshAmp).setOnClickListener(refreshAmpListener);
        findViewById(R.id.btnZoomPlus).setOnTouchListener(repeatTouchListener);
        findViewById(R.id.btnZoomMinus).setOnTouchListener(repeatTouchListener);
        findViewById(R.id.btnAmpPlus).setOnTouchListener(repeatTouchListener);
        findViewById(R.id.btnAmpMinus).setOnTouchListener(repeatTouchListener);

        cameraController = new CameraHelper(this);

        switchCameraButton = findViewById(R.id.btnSwitchCamera);
        switchCameraButton.setOnClickListener(this);
        // Switching cameras is hidden unless CameraHelper reports at least two cameras.
        if (cameraController.cameraCount < 2) {
            switchCameraButton.setVisibility(View.INVISIBLE);
        }

        // Maps the raw angle into buckets. 340..20 and 160..200 give 0, 70..110 gives 90 and
        // 250..290 gives 270. Angles between buckets keep the previous value, so small tilts do
        // not flip the controls.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    if (orientation >= 340 || orientation < 20) {
                        orientationDegrees = 0;
                    } else if (orientation >= 70 && orientation < 110) {
                        orientationDegrees = 90;
                    } else if (orientation >= 160 && orientation < 200) {
                        orientationDegrees = 0;
                    } else if (orientation >= 250 && orientation < 290) {
                        orientationDegrees = 270;
                    }

                    rotateUi(orientationDegrees);
                }
            }
        };

        // rotateUi and the dialog sizing need measured sizes, so they wait for the first layout,
        // and the listener removes itself so it runs once.
        topBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    topBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    topBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Example: screenWidth 1080 and a 150 px top bar give 1080 - 300 - 12 dp in
                // pixels.
                dialogContainer.getLayoutParams().height = (int) (screenWidth - topBar.getHeight() * 2 - dpToPx(12));

                // Uses any orientation seen before layout, or 0, then sets -2 so the equality
                // check in rotateUi cannot skip this first positioning.
                int degrees = lastOrientation == -1 ? 0 : lastOrientation;
                lastOrientation = -2;

                rotateUi(degrees);
            }
        });

        flashSupported = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // The record button is hidden below API 18 (JELLY_BEAN_MR2).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            recordButton.setVisibility(View.GONE);
        }
        durationTimer = new Timer();

        // These defaults apply on first run; the values are pushed into the camera and filters in
        // onResume.
        zoomLevel = PreferenceUtil.getFloat(this, "currentZoom", 1.0f);
        zoomScale = PreferenceUtil.getFloat(this, "currentScale", 1.0f);
        autoFocus = PreferenceUtil.getBoolean(this, "autoFocusEnabled", true);

        cameraController.loadSettings(this);
        autoFocusText.setSelected(autoFocus);
    }

    /**
     * Back closes the permission notice if it is showing. Otherwise it opens the splash screen and
     * finishes this activity.
     */
    @Override
    public void onBackPressed() {
        if (infoLayout.getVisibility() == View.VISIBLE) {
            infoLayout.setVisibility(View.GONE);
        } else {
            startActivity(new Intent(this, ps_Splash_Activity.class));
            finish();
        }
    }

    /**
     * Retries the action that asked for permission, or shows an explanation on the notice overlay
     * when any permission was refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array leaves allGranted true, so the retry is still posted.
        boolean allGranted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (requestCode == 100) {
            if (allGranted) {
                // The retry waits one second, and it is skipped if no preview view has been
                // created.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (gpuImageView != null) {
                            capturePhoto();
                        }
                    }
                }, 1000);
            } else {
                infoText.setText(getString(R.string.capture_permission));
                infoLayout.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == 200) {
            if (allGranted) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (gpuImageView != null) {
                            toggleRecording();
                        }
                    }
                }, 1000);
            } else {
                infoText.setText(getString(R.string.record_permission));
                infoLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * If the camera permission is denied, this moves to the permissions screen. Otherwise it
     * rebuilds the preview and camera pipeline, re-registers the sensors and starts the focus
     * timer. Any exception in that sequence shows one toast.
     */
    @Override
    protected void onResume() {
        super.onResume();
        focusImage.setVisibility(View.GONE);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(this, Permissions_Activity.class));
            this.finish();
        } else {
            try {
                // Order matters: the view is created before the camera is attached to it, and the
                // filters are set up after the camera opens so that applyZoom can read its zoom
                // ratios.
                setupPreview();
                cameraController.openCamera();
                restartPreview();
                setupFilters();
                setExposure(exposure);

                if (orientationListener.canDetectOrientation()) {
                    orientationListener.enable();
                }
                SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

                startFocusTimer();
                updateGalleryThumbnail(false);
                // The thumbnail above uses the repository as it stood before this reload.
                MediaRepository.getInstance().reload();
            } catch (Exception e) {
                Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
            }
        }


    }

    /**
     * Teardown order: flash off and recording stopped while the camera is still open, then
     * release, then remove the view so onResume can add a new one, and finally save settings.
     */
    @Override
    protected void onPause() {
        super.onPause();
        turnOffFlash();

        cancelFocusTimer();
        stopRecording();
        cameraController.releaseCamera();

        if (gpuImageView != null) {
            gpuImageView.onPause();
            rootLayout.removeView(gpuImageView);
        }

        orientationListener.disable();
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);

        saveSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The duration timer lives for the whole activity, unlike the focus timer, which is
        // cancelled on every pause.
        durationTimer.cancel();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    /**
     * Handles the buttons wired to this in onCreate.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCapture:
                capturePhoto();
                // An ad is shown 500 ms after the capture request, whether or not the photo was
                // saved.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Pasa_N_Ac.showAd(Main__Activity.this);
                    }
                }, 500);
                break;
            case R.id.btnSwitchCamera:
                if (cameraController.getCamera() != null) {
                    if (flashOn) {
                        turnOffFlash();
                    }
                    // After the switch, zoom is reapplied against the new camera's ratios, the
                    // preview is refreshed and exposure is sent again. The torch is turned off
                    // first.
                    cameraController.switchCamera();
                    applyZoom();
                    restartPreview();
                    setExposure(exposure);
                }
                break;
            case R.id.btnFlash:
                if (!flashSupported) {
                    Toast.makeText(getApplicationContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if (flashOn) {
                        turnOffFlash();
                    } else {
                        turnOnFlash();
                    }
                }
                break;
            case R.id.btnRecord:
                toggleRecording();
                break;
            case R.id.imgGallery:
                // Always opens the gallery. When the repository has items, it also opens the
                // viewer at position 0 on top, shows an ad and finishes this activity.
                Intent it = new Intent(this, Gallery_Activity.class);
                startActivity(it);
                if (MediaRepository.getInstance().getCount() > 0) {

                    Intent i = new Intent(this, Photo_mizView_Activity.class);
                    i.putExtra("pos", 0);
                    startActivity(i);
                    Pasa_N_Ac.showAd(this);
                    this.finish();
                }

                break;
            case R.id.txtAutoFocus:
                // Only flips the mode: when on, movement drives focusing; when off, taps on the
                // preview drive it.
                autoFocus = !autoFocus;
                autoFocusText.setSelected(autoFocus);
                break;
            case R.id.txtLightMode:
                showWhiteBalanceMenu();
                break;
        }

    }

    /**
     * Cancels any earlier task and schedules a new one on the shared duration timer. The count
     * goes up on the Timer thread; formatting and the blinking indicator run on the UI thread.
     */
    void startDurationTimer() {
        if (recordTimerTask != null)
            recordTimerTask.cancel();
        recordTimerTask = new TimerTask() {
            @Override
            public void run() {
                recordSeconds++;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: 3725 seconds gives hours 1, mins 2 and secs 5, shown as
                        // "01:02:05".
                        long hours = recordSeconds / 3600;
                        long mins = (recordSeconds - hours * 3600) / 60;
                        long secs = (recordSeconds - hours * 3600 - mins * 60);
                        String minute = "";
                        String second = "";
                        if (mins < 10)
                            minute = String.format(Locale.US, "0%d", mins);
                        else
                            minute = String.valueOf(mins);
                        if (secs < 10)
                            second = String.format(Locale.US, "0%d", secs);
                        else
                            second = String.valueOf(secs);
                        if (hours == 0)
                            durationText.setText("00:" + minute + ":" + second);
                        else
                            durationText.setText("0" + hours + ":" + minute + ":" + second);


                        // blink the recording indicator once per tick
                        if (recordAnimView.getVisibility() != View.VISIBLE) {
                            recordAnimView.setVisibility(View.VISIBLE);
                        } else {
                            recordAnimView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        };

        // The first tick is one second after the start, so the display reads 00:00:01 once a full
        // second has been recorded.
        durationTimer.schedule(recordTimerTask, 1 * 1000, 1 * 1000);
    }

    /**
     * Acts only while a task exists; it zeroes the counter, resets the text, hides the indicator
     * and cancels the task.
     */
    void resetDuration() {
        if (recordTimerTask != null) {
            recordSeconds = 0;
            durationText.setText("00:00:00");
            recordAnimView.setVisibility(View.GONE);
            recordTimerTask.cancel();
            recordTimerTask = null;
        }
    }
}
