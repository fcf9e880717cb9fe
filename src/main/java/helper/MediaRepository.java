/*
 * Holds one shared, lazily built list of absolute paths to the .jpg and .mp4 files in the app's
 * Pictures folder, with index 0 the newest. The folder is read on first use, later saves are
 * inserted at the front by addImage and addVideo, and reload rebuilds the whole list. The gallery
 * and viewer use positions that are indexes into this list, so each front insertion shifts every
 * existing item up by one.
 */
package helper;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The photos and videos the app saved in Pictures/<app_name>, newest first. */
public class MediaRepository {

    // the folder that Main__Activity and _Edit_Activity save into: Pictures/ + R.string.app_name
    private static final String FOLDER = "Telescope Zoom Camera";

    private static MediaRepository instance;

    private final List<String> paths = new ArrayList<>();

    public static synchronized MediaRepository getInstance() {
        if (instance == null) {
            instance = new MediaRepository();
            instance.reload();
        }
        return instance;
    }

    public synchronized void reload() {
        paths.clear();
        File[] files = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), FOLDER).listFiles();
        // listFiles returns null when the folder is missing or unreadable, which leaves the list
        // empty.
        if (files == null) {
            return;
        }
        // the names are yyyyMMdd_HHmmss time stamps, so the newest sort last
        Arrays.sort(files);
        for (File file : files) {
            // Lowercasing lets .JPG and .MP4 files in as well, and anything else in the folder is
            // skipped.
            String name = file.getName().toLowerCase();
            if (name.endsWith(".jpg") || name.endsWith(".mp4")) {
                paths.add(file.getAbsolutePath());
            }
        }
        // Sorting ascending and then reversing puts the newest first, which matches the front
        // insertions below.
        Collections.reverse(paths);
    }

    public synchronized void addImage(String path) {
        paths.add(0, path);
    }

    public synchronized void addVideo(File file) {
        paths.add(0, file.getAbsolutePath());
    }

    public synchronized int getCount() {
        return paths.size();
    }

    public synchronized String getLatestPath() {
        return paths.isEmpty() ? null : paths.get(0);
    }

    public synchronized String getPath(int position) {
        // Throws IndexOutOfBoundsException for any position outside 0..getCount()-1.
        return paths.get(position);
    }
}
