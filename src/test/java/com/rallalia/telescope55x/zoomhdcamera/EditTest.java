/*
 * Drives _Edit_Activity, which edits one saved photo. The screen holds a GPUImageView in layRoot
 * with a group of brightness, contrast, saturation and hue filters, a single SeekBar shared by
 * four buttons, a crop step through UCrop, and a save action. Before each test, two small JPEGs
 * are written into the Pictures folder named after the app, MediaRepository's singleton is
 * cleared, and the editor is opened at position 1, which holds the 2024 file. Filter values are
 * read from the GPUImage filters' private fields by reflection.
 */
package com.rallalia.telescope55x.zoomhdcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

import helper.MediaRepository;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneShadows.GlImageReadBack.class, instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class EditTest {

    private Application app;
    private File folder;
    private ActivityController<_Edit_Activity> controller;
    private _Edit_Activity editor;

    @Before
    public void openPhotoInEditor() throws Exception {
        app = Phone.withCameras(0);
        // FileProvider keeps its roots across tests, each of which has its own storage
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // Installed before any files or repository exist.
        PhoneShadows.MediaStoreStandIn.install();
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app.getString(R.string.app_name));
        File other = photo(new File(folder, "20240101_120000.jpg"));
        photo(new File(folder, "20250101_120000.jpg"));
        // Clearing the singleton makes getInstance build a new repository from the two files just
        // written.
        ReflectionHelpers.setStaticField(MediaRepository.class, "instance", null);
        // The 2025 file sorts first, so position 1 is the 2024 one.
        assertEquals(other.getAbsolutePath(), MediaRepository.getInstance().getPath(1));
        controller = Robolectric.buildActivity(_Edit_Activity.class,
                new Intent(app, _Edit_Activity.class).putExtra("pos", 1)).setup();
        editor = controller.get();
    }

    private static File photo(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 40 × 30 image saved as JPEG at quality 90 is enough to give a file that
            // decodes.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private GPUImageView shownView() {
        return (GPUImageView) ((ViewGroup) editor.findViewById(R.id.layRoot)).getChildAt(0);
    }

    private GPUImageFilter filter(int index) {
        return ((GPUImageFilterGroup) shownView().getFilter()).getFilters().get(index);
    }

    /**
     * Reads a private float field of the filter at the given index in the group.
     */
    private float value(int index, String field) {
        return ReflectionHelpers.<Float>getField(filter(index), field);
    }

    private SeekBar seekBar() {
        return editor.findViewById(R.id.seekBar);
    }

    @Test
    public void opensThePhotoAtPosThroughFileProviderWithTheFourFilters() {
        Uri source = ReflectionHelpers.getField(editor, "sourceUri");
        // The photo is opened through the app's FileProvider authority, not as a file Uri.
        assertEquals("com.rallalia.telescope55x.zoomhdcamera.provider", source.getAuthority());
        assertTrue(source.getPath().endsWith("/20240101_120000.jpg"));
        List<GPUImageFilter> filters = ((GPUImageFilterGroup) shownView().getFilter()).getFilters();
        assertTrue(filters.get(0) instanceof GPUImageBrightnessFilter);
        assertTrue(filters.get(1) instanceof GPUImageContrastFilter);
        assertTrue(filters.get(2) instanceof GPUImageSaturationFilter);
        assertTrue(filters.get(3) instanceof GPUImageHueFilter);
        assertTrue(editor.findViewById(R.id.btnBrightness).isSelected());
        // Brightness starts selected, at its neutral progress of 50.
        assertEquals(50, seekBar().getProgress());
    }

    @Test
    public void eachButtonSelectsItsControlAndTheBarSetsItsFilterFromNeutral() {
        int[] buttons = {R.id.btnBrightness, R.id.btnContrast, R.id.btnSaturation, R.id.btnHue};
        String[] fields = {"brightness", "contrast", "saturation", "hue"};
        // Progress-to-value mappings that fit these pairs: brightness (p - 50) / 50, contrast p /
        // 25, saturation p / 50, and hue p × 3.6.
        int[] neutral = {50, 25, 50, 0};
        float[] neutralValue = {0f, 1f, 1f, 0f};
        float[] fullValue = {1f, 4f, 2f, 360f};
        for (int i = 0; i < 4; i++) {
            editor.findViewById(buttons[i]).performClick();
            for (int other = 0; other < 4; other++) {
                // Exactly one button is selected: the one just tapped.
                assertEquals(other == i, editor.findViewById(buttons[other]).isSelected());
            }
            assertEquals(neutral[i], seekBar().getProgress());
            seekBar().setProgress(100);
            assertEquals(fullValue[i], value(i, fields[i]), 0.001f);
            seekBar().setProgress(neutral[i] + 1);
            seekBar().setProgress(neutral[i]);
            assertEquals(neutralValue[i], value(i, fields[i]), 0.001f);
        }
        editor.findViewById(R.id.btnContrast).performClick();
        // Each control keeps its own progress; contrast, left at neutral, shows 25 again.
        assertEquals(25, seekBar().getProgress());
    }

    @Test
    public void resetPutsTheSelectedControlBack() {
        editor.findViewById(R.id.btnContrast).performClick();
        seekBar().setProgress(80);
        // Refresh resets only the selected control: contrast goes back to 25, which is value 1.
        editor.findViewById(R.id.btnRefresh).performClick();
        assertEquals(25, seekBar().getProgress());
        assertEquals(1f, value(1, "contrast"), 0.001f);
    }

    /**
     * Checks the crop request: its code, UCropActivity as the target, sourceUri as input and the
     * orange toolbar colour. It then delivers RESULT_OK with a new file's Uri as if the crop had
     * finished.
     */
    private Uri cropTo(File cropped) throws Exception {
        editor.findViewById(R.id.btnCrop).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(ReflectionHelpers.<Uri>getField(editor, "sourceUri"), crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        assertEquals(ContextCompat.getColor(app, R.color.orange),
                crop.intent.getIntExtra(UCrop.Options.EXTRA_TOOL_BAR_COLOR, 0));
        Uri result = Uri.fromFile(photo(cropped));
        shadowOf(editor).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, result));
        return result;
    }

    @Test
    public void cropResultIsShownAndBecomesThePhotoBeingEdited() throws Exception {
        GPUImageView before = shownView();
        Uri cropped = cropTo(new File(app.getCacheDir(), "cropped.jpg"));
        assertEquals(cropped, ReflectionHelpers.getField(editor, "sourceUri"));
        // A crop replaces the GPUImageView with a new one.
        assertNotSame(before, shownView());
    }

    @Test
    public void saveWritesFilteredCopyFirstInMediaAndReturnsOk() throws Exception {
        editor.findViewById(R.id.btnSave).performClick();
        // The wait is needed because the click alone does not finish the screen.
        Phone.waitFor(editor::isFinishing);
        String path = MediaRepository.getInstance().getLatestPath();
        // The saved name is eight digits, an underscore and six digits, with the extension .jpg.
        assertTrue(path, path.matches(folder.getAbsolutePath() + "/\\d{8}_\\d{6}\\.jpg"));
        assertTrue(new File(path).length() > 0);
        // The saved copy is recorded in the media store under its file path.
        assertTrue(PhoneShadows.MediaStoreStandIn.has(MediaStore.Images.Media.DATA, path));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void recreatedEditorRestoresProgressSelectionAndCroppedPhoto() throws Exception {
        editor.findViewById(R.id.btnContrast).performClick();
        seekBar().setProgress(80);
        Uri cropped = cropTo(new File(app.getCacheDir(), "cropped.jpg"));
        editor.findViewById(R.id.btnHue).performClick();
        seekBar().setProgress(10);

        // The values checked after recreate follow the mappings: 80 / 25 = 3.2 for contrast and 10
        // × 3.6 = 36 for hue.
        editor = controller.recreate().get();
        assertTrue(editor.findViewById(R.id.btnHue).isSelected());
        assertFalse(editor.findViewById(R.id.btnContrast).isSelected());
        assertEquals(10, seekBar().getProgress());
        assertEquals(3.2f, value(1, "contrast"), 0.001f);
        assertEquals(36f, value(3, "hue"), 0.001f);
        assertEquals(cropped, ReflectionHelpers.getField(editor, "sourceUri"));

        // the photo is gone by the next time: the editor closes with a message
        new File(cropped.getPath()).delete();
        // With the cropped file deleted, the rebuilt editor finishes and shows a toast.
        editor = controller.recreate().get();
        assertTrue(editor.isFinishing());
        assertEquals("Failed to open the image", ShadowToast.getTextOfLatestToast());
    }
}
