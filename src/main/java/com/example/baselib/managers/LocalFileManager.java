/*
 * The photo and video folders; files are named by their time.
 */
package com.example.baselib.managers;

import android.os.Environment;

import com.example.baselib.state.GlobalState;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class LocalFileManager {
    private static final LocalFileManager instance = new LocalFileManager();
    private File photoDir;
    private File videoDir;

    public static LocalFileManager getInstance() {
        return instance;
    }

    /**
     * Until init runs, getOutputMediaFile returns null and getMediaFiles returns an empty list.
     * The folders live under the external storage root.
     */
    public void init() {
        File root = new File(Environment.getExternalStorageDirectory(), "AndroidPCamera");
        photoDir = new File(root, "photo");
        videoDir = new File(root, "video");
        photoDir.mkdirs();
        videoDir.mkdirs();
    }

    public File getOutputMediaFile(int mediaType) {
        if (photoDir == null) {
            return null;
        }
        // Names are the current time down to the millisecond, so two requests within the same
        // millisecond get the same name.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        // Any media type other than MEDIA_TYPE_PICTURE gets an .mp4 path in the video folder.
        return mediaType == GlobalState.MEDIA_TYPE_PICTURE
                ? new File(photoDir, name + ".jpg") : new File(videoDir, name + ".mp4");
    }

    public List<File> getMediaFiles() {
        // Keyed by name in reverse order. Because every name starts with the time pattern, newer
        // files sort first across both folders.
        TreeMap<String, File> files = new TreeMap<>(Collections.reverseOrder());
        for (File dir : new File[]{photoDir, videoDir}) {
            // A folder that is null, or whose listing fails, just contributes nothing.
            File[] list = dir == null ? null : dir.listFiles();
            for (int i = 0; list != null && i < list.length; i++) {
                files.put(list[i].getName(), list[i]);
            }
        }
        return new ArrayList<>(files.values());
    }
}
