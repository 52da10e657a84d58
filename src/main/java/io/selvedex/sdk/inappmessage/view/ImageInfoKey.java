/*
 * Map keys. The values are a Bitmap, a String URL, a Boolean, and the click action JSON text or
 * null.
 */
package io.selvedex.sdk.inappmessage.view;

/**
 * Keys of the map that ImageFetcher.fetchImage returns.
 */
public enum ImageInfoKey {
    IMAGE_BITMAP("image_bitmap"),
    IMAGE_URL("image_url"),
    IS_DOWNLOADED("is_downloaded"),
    CLICK_ACTION("click_action");

    public final String key;

    ImageInfoKey(String key) {
        this.key = key;
    }
}
