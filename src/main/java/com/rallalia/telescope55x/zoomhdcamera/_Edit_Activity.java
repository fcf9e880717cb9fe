/*
 * Shows one image in a GPUImageView through a fixed chain of brightness, contrast, saturation and
 * hue filters, and lets the user tune them with a single SeekBar, crop the image with UCrop and
 * save the filtered result as a JPEG. The four tab buttons decide which filter the slider drives:
 * each button selects only itself and loads that filter's stored progress into the slider.
 * onCreate has to run its steps in order (screen size, views, filter group, then setupListeners,
 * which loads and shows the bitmap) before it restores the selection. The per-filter progress
 * fields, the selected tab and the current source URI are kept in the instance state so a
 * recreated activity rebuilds the same picture.
 */
package com.rallalia.telescope55x.zoomhdcamera;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import tools.FilterAdjuster;
import helper.MediaRepository;

public class _Edit_Activity extends AppCompatActivity {

    /**
     * Stored slider positions, one per filter, kept while the user switches tabs. Each starting
     * value equals the resetProgress its button sets, so Refresh returns a filter to where it
     * began.
     */
    private int brightnessProgress = 50;
    private int contrastProgress = 25;
    private int hueProgress = 0;
    private int saturationProgress = 50;
    /**
     * Slider value the Refresh button restores. Whichever tab button was clicked last sets it.
     */
    private int resetProgress;
    private TextView brightnessButton;
    private TextView contrastButton;
    private TextView saturationButton;
    private TextView hueButton;
    private TextView cropButton;
    private SeekBar seekBar;
    private RelativeLayout rootLayout;
    /**
     * Replaced by a new instance each time displayBitmap runs, on first load and after every crop.
     */
    private GPUImageView gpuImageView;
    private FilterAdjuster brightnessControl;
    private FilterAdjuster contrastControl;
    private FilterAdjuster saturationControl;
    private FilterAdjuster hueControl;
    private GPUImageFilterGroup filterGroup;
    private View progressLayout;
    /**
     * Index passed to MediaRepository to find the image file when no URI was restored. It defaults
     * to 0.
     */
    private int position;
    private int screenWidth, screenHeight;
    private Bitmap sourceBitmap;
    private Uri sourceUri;
    /**
     * Only written to the saved state. The seek bar listener routes values by the buttons'
     * selected flags, not by this field.
     */
    private int selectedButtonTag = 0; // 0 for brightness, 1 for contrast, 2 for saturation, 3 for hue

    private void bindViews() {
        brightnessButton = findViewById(R.id.btnBrightness);
        contrastButton = findViewById(R.id.btnContrast);
        saturationButton = findViewById(R.id.btnSaturation);
        hueButton = findViewById(R.id.btnHue);
        cropButton = findViewById(R.id.btnCrop);
        seekBar = findViewById(R.id.seekBar);
        rootLayout = findViewById(R.id.layRoot);
        progressLayout = findViewById(R.id.layProgress);
    }

    /**
     * Decodes the full image with no downsampling. A stream BitmapFactory cannot decode gives
     * null, which displayBitmap ignores. FileNotFoundException from opening the URI reaches the
     * caller.
     */
    private Bitmap loadBitmap(Uri sourceUri) throws FileNotFoundException {
        InputStream imageStream = getContentResolver().openInputStream(sourceUri);
        try {
            return BitmapFactory.decodeStream(imageStream, null, null);
        } finally {
            try {
                imageStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Besides wiring clicks, this loads and displays the source image. It must therefore run after
     * the screen size, the views and filterGroup are set. On a load failure it calls finish(),
     * which onCreate checks afterwards.
     */
    private void setupListeners() {
        findViewById(R.id.btnBack).setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String saveFolderName = getString(R.string.app_name);
                // Names follow the time to the second, so two saves within the same second write
                // to the same file.
                String createFileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
                // A rotation of 0 makes SaveImageTask write the filtered bitmap unrotated.
                saveImage(saveFolderName, createFileName, 0,
                        new GPUImageView.OnPictureSavedListener() {
                    @Override
                    public void onPictureSaved(Uri uri) {
                        // Runs on the main thread, posted by SaveImageTask only after compress
                        // reported success.
                        MediaRepository.getInstance().addImage(uri.getPath());

                        try {
                            File file = new File(uri.getPath());
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(MediaStore.Images.ImageColumns.TITLE, getString(R.string.app_name));
                            contentValues.put(MediaStore.Images.ImageColumns.DESCRIPTION, getString(R.string.app_name));
                            contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                            // The bucket ID is the hash of the lower-cased parent folder path, so
                            // images in the same folder share a bucket. Any failure in this block
                            // is only logged, and the activity still returns RESULT_OK.
                            contentValues.put(MediaStore.Images.ImageColumns.BUCKET_ID, file.getParent().toLowerCase(Locale.US).hashCode());
                            contentValues.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
                            contentValues.put("_data", file.getAbsolutePath());
                            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        setResult(RESULT_OK);
                        onBackPressed();
                    }
                });
            }
        });

        findViewById(R.id.btnRefresh).setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the slider fires onProgressChanged, which applies the reset value to the
                // selected filter and stores it in that filter's progress field.
                seekBar.setProgress(resetProgress);
            }
        });

        // A URI restored from the saved state, possibly a crop result, wins over the repository
        // path at position. The authority string must match the FileProvider declared for the app,
        // or getUriForFile throws.
        if (this.sourceUri == null) {
            this.sourceUri = FileProvider.getUriForFile(this, "com.rallalia.telescope55x.zoomhdcamera.provider",
                    new File(MediaRepository.getInstance().getPath(position)));
        }

        try {
            this.sourceBitmap = loadBitmap(this.sourceUri);
            // displayBitmap also attaches filterGroup to the new view.
            displayBitmap(this.sourceBitmap);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed to open the image", Toast.LENGTH_LONG).show();
            // finish() does not end onCreate early. onCreate checks isFinishing() after
            // setupListeners returns.
            finish();
        }

        brightnessButton.setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection must change before setProgress. Once the seek bar listener is
                // attached, the slider change is routed to the newly selected filter, not the
                // previous one.
                brightnessButton.setSelected(true);
                contrastButton.setSelected(false);
                saturationButton.setSelected(false);
                hueButton.setSelected(false);
                resetProgress = 50;
                seekBar.setProgress(brightnessProgress);
                selectedButtonTag = 0;
            }
        });

        contrastButton.setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brightnessButton.setSelected(false);
                contrastButton.setSelected(true);
                saturationButton.setSelected(false);
                hueButton.setSelected(false);
                // Contrast resets to 25, unlike brightness and saturation at 50.
                resetProgress = 25;
                seekBar.setProgress(contrastProgress);
                selectedButtonTag = 1;
            }
        });

        saturationButton.setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brightnessButton.setSelected(false);
                contrastButton.setSelected(false);
                saturationButton.setSelected(true);
                hueButton.setSelected(false);
                resetProgress = 50;
                seekBar.setProgress(saturationProgress);
                selectedButtonTag = 2;
            }
        });

        hueButton.setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brightnessButton.setSelected(false);
                contrastButton.setSelected(false);
                saturationButton.setSelected(false);
                hueButton.setSelected(true);
                // Hue resets to 0, the low end of the slider.
                resetProgress = 0;
                seekBar.setProgress(hueProgress);
                selectedButtonTag = 3;
            }
        });

        cropButton.setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Crop output always goes to the same file in the external storage root, so each
                // crop overwrites the last. The result returns through onActivityResult under
                // UCrop.REQUEST_CROP.
                Uri destinationUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp00_avatar.jpg"));
                UCrop.Options options = new UCrop.Options();
                options.setToolbarColor(ContextCompat.getColor(getApplicationContext(), R.color.orange));
                options.setActiveWidgetColor(ContextCompat.getColor(getApplicationContext(), R.color.orange));
                options.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_orange));
                UCrop.of(sourceUri, destinationUri).withOptions(options).start(_Edit_Activity.this);
            }
        });
    }

    /**
     * Scales the bitmap to fill the screen's shorter side with its aspect ratio kept, then centres
     * it along the other axis. Example on a 1080x1920 portrait screen with a 2000x1500 bitmap:
     * x=1000, y=750, w=1080, s=1.08, h=810, py=(1920-810)/2=555. When the scaled image is larger
     * than the screen, the offset is clamped to 0, so the image is pinned to the left or top edge
     * instead of centred. A null bitmap leaves the current view in place.
     */
    private void displayBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // The halving is integer division before conversion to float, so an odd size loses
            // half a pixel: a width of 2001 gives x=1000.
            float x = (bitmap.getWidth() / 2), y = (bitmap.getHeight() / 2);
            float w = 0, h = 0, px = 0, py = 0;

            if (screenWidth > screenHeight) {
                h = screenHeight;
                float s = h / y;
                w = x * s;
                px = (screenWidth - w) / 2;
                if (px < 0) px = 0;
            } else {
                w = screenWidth;
                float s = w / x;
                h = y * s;
                py = (screenHeight - h) / 2;
                if (py < 0) py = 0;
            }

            // Keeps only one GPUImageView in the layout. Index 0 puts the new view beneath the
            // existing children so the buttons and slider stay on top.
            if (gpuImageView != null)
                rootLayout.removeView(gpuImageView);

            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams((int) w, (int) h);
            gpuImageView = new GPUImageView(this);
            rootLayout.addView(gpuImageView, 0, parms);
            gpuImageView.setX(px);
            gpuImageView.setY(py);
            gpuImageView.setImage(bitmap);
            // The same filterGroup is reused, so the current filter settings carry over to a
            // cropped image.
            gpuImageView.setFilter(this.filterGroup);
        }
    }

    /**
     * Reads the DATA column of the first row the content URI returns. The cursor is closed in
     * finally even when the lookup throws.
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

    /**
     * Full display size in pixels, which displayBitmap uses to size and place the image view.
     */
    public void initScreenSize() {
        DisplayMetrics d = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(d);
        screenWidth = d.widthPixels;
        screenHeight = d.heightPixels;
    }

    public void saveImage(String folderName, String fileName, int rotation, GPUImageView.OnPictureSavedListener callback) {
        // The overlay stays visible until SaveImageTask's onPostExecute hides it, whether or not
        // the save worked.
        progressLayout.setVisibility(View.VISIBLE);
        new SaveImageTask(this, folderName, fileName, rotation, callback).execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled crops are ignored. sourceUri changes only when opening the result does not
        // throw, so later crops and the saved state use the cropped file.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case UCrop.REQUEST_CROP:
                    final Uri resultUri = UCrop.getOutput(data);
                    try {
                        this.sourceBitmap = loadBitmap(resultUri);
                        displayBitmap(this.sourceBitmap);
                        this.sourceUri = resultUri;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_edit);

        position = 0;
        // Image index from the "pos" extra, or 0 when no extras are present.
        if (getIntent() != null && getIntent().getExtras() != null)
            position = getIntent().getIntExtra("pos", 0);

        if (bundle != null) {
            brightnessProgress = bundle.getInt("brightnessProgress", brightnessProgress);
            contrastProgress = bundle.getInt("contrastProgress", contrastProgress);
            saturationProgress = bundle.getInt("saturationProgress", saturationProgress);
            hueProgress = bundle.getInt("hueProgress", hueProgress);
            selectedButtonTag = bundle.getInt("selectedButtonTag", selectedButtonTag);
            // sourceUri stays null when no crop or earlier URI was saved, and setupListeners then
            // builds it from position.
            sourceUri = bundle.getParcelable("sourceUri");
        }

        // Both must be ready before setupListeners, which sizes the image view and references the
        // buttons.
        initScreenSize();
        bindViews();

        // The filters render in list order: brightness, contrast, saturation, then hue. Each
        // FilterAdjuster wraps the same filter object that goes into the group, so adjusting it
        // changes what the group draws.
        GPUImageBrightnessFilter brightness = new GPUImageBrightnessFilter();
        GPUImageContrastFilter contrast = new GPUImageContrastFilter(1.0f);
        GPUImageSaturationFilter saturation = new GPUImageSaturationFilter();
        GPUImageHueFilter hue = new GPUImageHueFilter(0.0f);

        brightnessControl = new FilterAdjuster(brightness);
        contrastControl = new FilterAdjuster(contrast);
        saturationControl = new FilterAdjuster(saturation);
        hueControl = new FilterAdjuster(hue);

        List<GPUImageFilter> filters = new LinkedList<>();
        filters.add(brightness);
        filters.add(contrast);
        filters.add(saturation);
        filters.add(hue);

        filterGroup = new GPUImageFilterGroup(filters);

        setupListeners();
        // Continuing would touch gpuImageView, which is never created when the image failed to
        // load.
        if (isFinishing()) {
            return;
        }

        // These performClick calls run before the seek bar listener is attached. They restore only
        // the selected tab and slider position, which is why the saved values are then pushed into
        // the filters explicitly.
        if (bundle != null) {
            // Restore selected button and corresponding controls
            switch (selectedButtonTag) {
                case 0:
                    brightnessButton.performClick();
                    break;
                case 1:
                    contrastButton.performClick();
                    break;
                case 2:
                    saturationButton.performClick();
                    break;
                case 3:
                    hueButton.performClick();
                    break;
            }
            // Apply the saved progress values to the filters
            brightnessControl.adjust(brightnessProgress);
            contrastControl.adjust(contrastProgress);
            saturationControl.adjust(saturationProgress);
            hueControl.adjust(hueProgress);
            gpuImageView.requestRender();  // Redraw with applied filters
        } else {
            brightnessButton.performClick();  // Default to brightness if no saved state
        }

        // Attached last so the programmatic clicks above do not reach it.
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The first selected button decides which filter receives the value. Its progress
                // field is updated too, so tab switches and saved state reuse the value.
                if (brightnessButton.isSelected()) {
                    brightnessControl.adjust(progress);
                    brightnessProgress = progress;
                } else if (contrastButton.isSelected()) {
                    contrastControl.adjust(progress);
                    contrastProgress = progress;
                } else if (saturationButton.isSelected()) {
                    saturationControl.adjust(progress);
                    saturationProgress = progress;
                } else if (hueButton.isSelected()) {
                    hueControl.adjust(progress);
                    hueProgress = progress;
                }
                gpuImageView.requestRender();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The keys must match those read back in onCreate. sourceUri is saved so a cropped image
        // survives recreation.
        outState.putInt("brightnessProgress", brightnessProgress);
        outState.putInt("contrastProgress", contrastProgress);
        outState.putInt("saturationProgress", saturationProgress);
        outState.putInt("hueProgress", hueProgress);
        outState.putInt("selectedButtonTag", selectedButtonTag);
        if (sourceUri != null) {
            outState.putParcelable("sourceUri", sourceUri);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Renders the filtered image off the main thread, optionally rotates it and writes it as a
     * JPEG. The listener is posted back to the main thread through a Handler.
     */
    private class SaveImageTask extends AsyncTask<Void, Void, Void> {

        private final String folderName;
        private final String fileName;
        private final GPUImageView.OnPictureSavedListener callback;
        private final int rotation;
        private final Handler handler;
        /**
         * Written on the background thread and read in onPostExecute. It stays false when
         * rendering throws before writeBitmap runs.
         */
        private boolean saved;

        public SaveImageTask(_Edit_Activity _EditActivity, String folderName, String fileName, int rotate, GPUImageView.OnPictureSavedListener callback) {
            this(folderName, fileName, 0, 0, rotate, callback);
        }

        public SaveImageTask(String folderName, String fileName, int height, int width, int rotation, GPUImageView.OnPictureSavedListener callback) {
            this.folderName = folderName;
            this.fileName = fileName;
            this.rotation = rotation;
            this.callback = callback;
            // A Handler created without a Looper binds to the constructing thread, which is the
            // main thread when saveImage creates the task.
            this.handler = new Handler();
        }

        private void writeBitmap(String folder, String name, Bitmap bitmap) {
            // Target is <public Pictures>/<folder>/<name>. mkdirs creates the folder on the first
            // save and does nothing once it exists.
            final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder + "/" + name);
            try {
                file.getParentFile().mkdirs();
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    // JPEG at quality 100. The compress result alone decides whether the listener
                    // fires and whether the failure toast shows.
                    saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                }
                if (saved && callback != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPictureSaved(Uri.fromFile(file));
                        }
                    });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            try {
                Bitmap bitmap = gpuImageView.getGPUImage().getBitmapWithFilterApplied();

                // matrix.postRotate turns the image by that many degrees. createBitmap with
                // filtering returns a new, rotated bitmap.
                if (rotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                writeBitmap(folderName, fileName, bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Hides the overlay shown by saveImage. A toast reports failure, while success is
            // handled by the posted listener.
            progressLayout.setVisibility(View.GONE);
            if (!saved) {
                Toast.makeText(_Edit_Activity.this, "Failed to save the image", Toast.LENGTH_LONG).show();
            }
        }
    }
}
