/*
 * Keeps, per campaign and orientation, an image URL and its click action, and serves the image as
 * a map of bitmap, URL, freshly-downloaded flag and click action. putImage must come first, or
 * fetchImage finds nothing. fetchImage looks up the entry, reuses a bitmap already kept for that
 * URL, and otherwise downloads it when asked, keeping it for later calls.
 */
package io.selvedex.sdk.inappmessage.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.selvedex.sdk.component.AbxLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the image URL and image click action of each campaign and orientation, and downloads and
 * keeps their bitmaps.
 */
public class ImageFetcher {

    /**
     * One worker thread, so tasks given to it run one at a time in the order submitted.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    // "campaignId:orientation" to the image URL and the image click action JSON.
    private final Map<String, String[]> images = new ConcurrentHashMap<>();
    /**
     * Keyed by URL, so campaigns or orientations that share a URL share one bitmap.
     */
    private final Map<String, Bitmap> bitmaps = new ConcurrentHashMap<>();

    /**
     * orientation is "portrait" or "landscape".
     */
    public void putImage(String campaignId, String orientation, String imageUrl, String clickAction) {
        images.put(campaignId + ":" + orientation, new String[]{imageUrl, clickAction});
    }

    /**
     * Returns the ImageInfoKey map, or null when no image is held for the campaign and
     * orientation, or none is kept and download is false or fails.
     */
    public HashMap<String, Object> fetchImage(String campaignId, String orientation, boolean download) {
        // Example: campaign "c1" in portrait looks up the key "c1:portrait".
        String[] image = images.get(campaignId + ":" + orientation);
        if (image == null) {
            return null;
        }
        Bitmap bitmap = bitmaps.get(image[0]);
        boolean downloaded = false;
        // The download is network I/O on the calling thread, which Android refuses on the main
        // thread.
        if (bitmap == null && download) {
            bitmap = download(image[0]);
            if (bitmap != null) {
                bitmaps.put(image[0], bitmap);
                downloaded = true;
            }
        }
        if (bitmap == null) {
            return null;
        }
        HashMap<String, Object> imageData = new HashMap<>();
        imageData.put(ImageInfoKey.IMAGE_BITMAP.key, bitmap);
        imageData.put(ImageInfoKey.IMAGE_URL.key, image[0]);
        // True only when this call did the download; a later call for the same URL finds the
        // bitmap kept and reports false.
        imageData.put(ImageInfoKey.IS_DOWNLOADED.key, downloaded);
        imageData.put(ImageInfoKey.CLICK_ACTION.key, image[1]);
        return imageData;
    }

    private static Bitmap download(String imageUrl) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            // An HTTP error status makes getInputStream throw an IOException, and data that isn't
            // an image decodes to null; either way fetchImage returns null and nothing is kept.
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            AbxLog.d("ImageFetcher: download of " + imageUrl + " failed: " + e, true);
            return null;
        }
    }
}
