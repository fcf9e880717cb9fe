package com.rallalia.telescope55x.zoomhdcamera;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * The parts of the phone that Robolectric lacks, for the tests that save pictures: the GPU's read-back
 * (no GL surface ever comes here), the media store and the media scanner, which files a picture there.
 */
final class PhoneShadows {

    /** The GL read-back of GPUImageView and GPUImage: the rendered picture, here a blank one. */
    @Implements(value = GPUImageView.class, isInAndroidSdk = false)
    public static class GlReadBack extends org.robolectric.shadows.ShadowViewGroup {
        @Implementation
        protected Bitmap capture(int width, int height) {
            // A blank bitmap of exactly the requested size, so a saved picture keeps the requested
            // dimensions.
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
    }

    @Implements(value = GPUImage.class, isInAndroidSdk = false)
    public static class GlImageReadBack {
        @Implementation
        protected Bitmap getBitmapWithFilterApplied() {
            // Always 8x8, whatever the image's size.
            return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * The media store as a target-28 app has it: rows with their file's path in _data. (Robolectric's own
     * refuses _data, as a phone does only for apps that target Android 10 and later.)
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static, so rows outlive any one provider and any one test; only install() clears them.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        static MediaStoreStandIn install() {
            rows.clear();
            // Registers under MediaStore.AUTHORITY, so resolver calls to the media store reach
            // this class.
            return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        }

        /**
         * Matches the exact string; a row without the column never matches. value must not be
         * null.
         */
        static boolean has(String column, String value) {
            for (ContentValues row : rows) {
                if (value.equals(row.getAsString(column))) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The appended id is the row's index, starting at 0, which query reads back.
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the Uri's trailing id is used; selection, args and order are ignored. The id
            // must be one that insert returned.
            ContentValues row = rows.get((int) ContentUris.parseId(uri));
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // A projected column the row lacks comes back null.
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is ever deleted or updated; both report 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The media scanner: files the path in the media store and answers with its content Uri. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            ContentValues row = new ContentValues();
            // Only the first path is filed, and mimeTypes are ignored.
            row.put(MediaStore.MediaColumns.DATA, paths[0]);
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            if (callback != null) {
                // The callback runs at once on the calling thread, not later as a real scan would.
                callback.onScanCompleted(paths[0], uri);
            }
        }
    }
}
