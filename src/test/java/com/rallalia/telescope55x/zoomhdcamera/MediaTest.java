/*
 * Covers saving and browsing media from Main__Activity, Gallery_Activity and
 * Photo_mizView_Activity. Before each test, the app gets one camera and camera permission,
 * MediaRepository's singleton is cleared, and the ImageLoader is paused. With the loader paused,
 * getLoadingUriForView still reports the Uri each image view was asked to show. Capture and record
 * first request their permissions; tapAndGrant checks each request and answers it. The path checks
 * expect outputs in the Pictures folder named after the app.
 */
package com.rallalia.telescope55x.zoomhdcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import filter.RecordingFilter;
import helper.CameraHelper;
import helper.MediaRepository;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneShadows.GlReadBack.class, PhoneShadows.MediaScanner.class},
        instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class MediaTest {

    private Application app;
    private File folder;

    @Before
    public void phone() {
        app = Phone.withCameras(1);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app.getString(R.string.app_name));
        ReflectionHelpers.setStaticField(MediaRepository.class, "instance", null); // a new process
        PhoneShadows.MediaStoreStandIn.install();
        // the loader holds its tasks, so that each view keeps the Uri it was asked to show
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        ImageLoader.getInstance().pause();
    }

    @After
    public void resumeLoader() {
        // The loader is a single shared instance, so it is resumed after each test.
        ImageLoader.getInstance().resume();
    }

    private String saved(String name) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        // An empty file is enough, since only its name and extension are examined.
        file.createNewFile();
        return file.getAbsolutePath();
    }

    private static String shown(Activity activity, int id) {
        return ImageLoader.getInstance().getLoadingUriForView((ImageView) activity.findViewById(id));
    }

    /** Taps the button, checks the permission request it makes, and grants it. */
    private Main__Activity tapAndGrant(int button, int requestCode, String... permissions) {
        // Built without storage permission, so the tap has to request it.
        Main__Activity camera = Robolectric.buildActivity(Main__Activity.class).setup().get();
        camera.findViewById(button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(camera).getLastRequestedPermission();
        assertEquals(requestCode, asked.requestCode);
        // The request code and the exact order of permissions are both checked.
        assertArrayEquals(permissions, asked.requestedPermissions);

        shadowOf(app).grantPermissions(permissions);
        int[] granted = new int[permissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Permissions are granted on the shadow app, then the callback is invoked directly with
        // all granted.
        camera.onRequestPermissionsResult(requestCode, permissions, granted);
        return camera;
    }

    @Test
    public void captureAsksForStorageThenSavesFilteredPicture() throws Exception {
        Main__Activity camera = tapAndGrant(R.id.btnCapture, 100, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The picture appears in the repository only after the click returns, hence the wait.
        Phone.waitFor(() -> MediaRepository.getInstance().getCount() > 0);
        String path = MediaRepository.getInstance().getLatestPath();
        assertTrue(path, path.matches(folder.getAbsolutePath() + "/\\d{8}_\\d{6}\\.jpg"));
        assertTrue(new File(path).length() > 0);
        assertTrue(shown(camera, R.id.imgGallery).startsWith("file://" + path));
        assertTrue(PhoneShadows.MediaStoreStandIn.has(MediaStore.Images.Media.DATA, path)); // scanned
        assertTrue(PhoneShadows.MediaStoreStandIn.has(MediaStore.Images.Media.DESCRIPTION, app.getString(R.string.app_name)));
    }

    @Test
    public void recordAsksForStorageAndAudioThenRecordsCountsAndStops() throws Exception {
        Main__Activity camera = tapAndGrant(R.id.btnRecord, 200,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // A second of looper time passes before the recorder is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        RecordingFilter writer = ReflectionHelpers.getField(camera, "movieWriter");
        // The MediaRecorder is reached through RecordingFilter's private recorder field.
        ShadowMediaRecorder recorder = shadowOf(ReflectionHelpers.<MediaRecorder>getField(writer, "recorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.VideoEncoder.H264, recorder.getVideoEncoder());
        // The video width equals the display's width in pixels.
        assertEquals(camera.getResources().getDisplayMetrics().widthPixels, recorder.getVideoWidth());
        String path = recorder.getOutputPath();
        assertTrue(path, path.matches(folder.getAbsolutePath() + "/\\d{8}_\\d{6}\\.mp4"));
        Camera device = ReflectionHelpers.<CameraHelper>getField(camera, "cameraController").getCamera();
        // While recording, the camera's recording-hint parameter is "true"; after the stop it is
        // "false".
        assertEquals("true", device.getParameters().get("recording-hint"));
        assertFalse(camera.findViewById(R.id.imgGallery).isEnabled());
        // Gallery and camera switch are disabled for as long as recording lasts.
        assertFalse(camera.findViewById(R.id.btnSwitchCamera).isEnabled());

        TextView duration = camera.findViewById(R.id.txtDuration);
        Phone.waitFor(() -> duration.getText().toString().equals("00:00:01"));
        // The animation image is visible when the counter reads 1 second and gone when it reads 2.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.imgAnim).getVisibility());
        Phone.waitFor(() -> duration.getText().toString().equals("00:00:02"));
        assertEquals(View.GONE, camera.findViewById(R.id.imgAnim).getVisibility());

        // A second tap on the record button stops recording.
        camera.findViewById(R.id.btnRecord).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals("false", device.getParameters().get("recording-hint"));
        // After the stop, the video is the newest item, shown in the thumbnail and recorded in the
        // media store, and the counter reads zero again.
        assertEquals(path, MediaRepository.getInstance().getLatestPath());
        assertTrue(shown(camera, R.id.imgGallery).startsWith("file://" + path));
        assertTrue(PhoneShadows.MediaStoreStandIn.has(MediaStore.Video.Media.DATA, path));
        assertEquals("00:00:00", duration.getText().toString());
        assertTrue(camera.findViewById(R.id.imgGallery).isEnabled());
        assertTrue(camera.findViewById(R.id.btnSwitchCamera).isEnabled());
    }

    @Test
    public void leavingWhileRecordingStopsTheRecorderAndKeepsTheVideo() {
        // Permissions are granted beforehand, so the tap starts recording without a request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ActivityController<Main__Activity> controller = Robolectric.buildActivity(Main__Activity.class).setup();
        controller.get().findViewById(R.id.btnRecord).performClick();
        RecordingFilter writer = ReflectionHelpers.getField(controller.get(), "movieWriter");
        ShadowMediaRecorder recorder = shadowOf(ReflectionHelpers.<MediaRecorder>getField(writer, "recorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        controller.pause();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // Pausing stops and releases the recorder and still adds its file to the repository.
        assertEquals(recorder.getOutputPath(), MediaRepository.getInstance().getLatestPath());
    }

    @Test
    public void reloadFindsSavedPhotosAndVideosNewestFirstForTheThumbnail() throws Exception {
        String photo = saved("20240101_120000.jpg");
        String video = saved("20250101_120000.mp4");
        // The .txt file is ignored, so only two items are counted.
        saved("notes.txt");
        Main__Activity camera = Robolectric.buildActivity(Main__Activity.class).setup().get();
        MediaRepository media = MediaRepository.getInstance();
        assertEquals(2, media.getCount());
        // The 2025 name comes before the 2024 one.
        assertEquals(video, media.getPath(0));
        assertEquals(photo, media.getPath(1));
        assertTrue(shown(camera, R.id.imgGallery).startsWith("file://" + video));
    }

    @Test
    public void thumbnailOpensGalleryAndNewestItemOnlyWhenThereAreItems() throws Exception {
        Main__Activity camera = Robolectric.buildActivity(Main__Activity.class).setup().get();
        camera.findViewById(R.id.imgGallery).performClick();
        assertEquals(".Gallery_Activity", shadowOf(camera).getNextStartedActivity().getComponent().getShortClassName());
        // With no items, a tap starts only the gallery and leaves the camera screen open.
        assertNull(shadowOf(camera).getNextStartedActivity());
        assertFalse(camera.isFinishing());

        MediaRepository.getInstance().addImage(saved("20240101_120000.jpg"));
        camera.findViewById(R.id.imgGallery).performClick();
        Intent viewer = shadowOf(camera).getNextStartedActivity(); // the latest first
        assertEquals(".Photo_mizView_Activity", viewer.getComponent().getShortClassName());
        // With an item present, the viewer is started at position 0, the gallery after it, and the
        // camera screen finishes.
        assertEquals(0, viewer.getIntExtra("pos", -1));
        assertEquals(".Gallery_Activity", shadowOf(camera).getNextStartedActivity().getComponent().getShortClassName());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void galleryShowsEveryItemAndTapOpensItsPosition() throws Exception {
        saved("20240101_120000.jpg");
        saved("20250101_120000.mp4");
        Activity gallery = Robolectric.setupActivity(Gallery_Activity.class);
        GridView grid = gallery.findViewById(R.id.gridMedia);
        assertEquals(2, grid.getChildCount());
        assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) grid.getChildAt(1))
                .startsWith("file://" + MediaRepository.getInstance().getPath(1)));
        // Clicks position 1 with id 1; the viewer receives that position as pos.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent viewer = shadowOf(gallery).getNextStartedActivity();
        assertEquals(".Photo_mizView_Activity", viewer.getComponent().getShortClassName());
        assertEquals(1, viewer.getIntExtra("pos", -1));
    }

    @Test
    public void viewerShowsPhotoOrPlaysVideoAndShowsTheEditedCopy() throws Exception {
        String photo = saved("20240101_120000.jpg");
        String video = saved("20250101_120000.mp4");
        Activity player = Robolectric.buildActivity(Photo_mizView_Activity.class,
                new Intent(app, Photo_mizView_Activity.class).putExtra("pos", 0)).setup().get();
        // Position 0 is the video, so it plays in the VideoView and the edit button is hidden.
        ShadowVideoView playing = shadowOf((VideoView) player.findViewById(R.id.videoView));
        assertEquals(video, playing.getVideoPath());
        assertEquals(ShadowVideoView.START, playing.getCurrentVideoState());
        assertEquals(View.GONE, player.findViewById(R.id.btnEdit).getVisibility());

        Activity viewer = Robolectric.buildActivity(Photo_mizView_Activity.class,
                new Intent(app, Photo_mizView_Activity.class).putExtra("pos", 1)).setup().get();
        // Position 1 is the photo, which the loader shows in imgPhoto.
        assertTrue(shown(viewer, R.id.imgPhoto).startsWith("file://" + photo));
        viewer.findViewById(R.id.btnEdit).performClick();
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        assertEquals("._Edit_Activity", edit.getComponent().getShortClassName());
        assertEquals(1, edit.getIntExtra("pos", -1));

        String copy = saved("20260101_120000.jpg");
        MediaRepository.getInstance().addImage(copy);
        // With a newer copy added and RESULT_OK delivered, the viewer switches to showing that
        // copy.
        shadowOf(viewer).receiveResult(edit, Activity.RESULT_OK, null);
        assertTrue(shown(viewer, R.id.imgPhoto).startsWith("file://" + copy));
    }
}
