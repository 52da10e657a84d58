/*
 * Holds one message's text, styling, position, images and two click actions, one for the message
 * and one for its image. Each action is parsed once, when set, into id, type and arg, and the
 * getters read those parts. A null or unparsable action gives null for all three.
 */
package io.selvedex.sdk.inappmessage.view;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * One in-app message. A click action is JSON text such as
 * {"id": "a1", "type": "weblink", "arg": "https://example.com"}.
 */
public class InAppMessage {
    public String campaignId;
    public String text;
    public String textColor;
    public String backgroundColor;
    public String textAlign;
    // "align": "top" puts the banner at the top, anything else at the bottom.
    public JSONObject position = new JSONObject();
    public Bitmap portraitImage;
    public Bitmap landscapeImage;
    public String portraitImageUrl;
    public String landscapeImageUrl;
    public boolean portraitImageDownloaded;
    public boolean landscapeImageDownloaded;
    /**
     * Both actions start as {null, null, null}, so the getters can be called before any setter.
     */
    private String[] clickAction = parseAction(null);
    private String[] imageClickAction = parseAction(null);

    private static String[] parseAction(String json) {
        JSONObject action = new JSONObject();
        try {
            action = new JSONObject(json);
        } catch (Exception ignored) {
            // No or malformed action: nothing happens on a click.
        }
        // Example: {"id":"a1","type":"close"} gives ["a1", "close", null]. A missing key gives
        // null, not an empty string.
        return new String[]{action.optString("id", null), action.optString("type", null), action.optString("arg", null)};
    }

    public void setClickAction(String json) {
        clickAction = parseAction(json);
    }

    public void setImageClickAction(String json) {
        imageClickAction = parseAction(json);
    }

    public String getClickActionId() {
        return clickAction[0];
    }

    public String getClickActionType() {
        return clickAction[1];
    }

    public String getClickActionArg() {
        return clickAction[2];
    }

    public String getImageClickActionId() {
        return imageClickAction[0];
    }

    public String getImageClickActionType() {
        return imageClickAction[1];
    }

    public String getImageClickActionArg() {
        return imageClickAction[2];
    }

    public boolean isPortraitImageDownloaded() {
        return portraitImageDownloaded;
    }

    public boolean isLandscapeImageDownloaded() {
        return landscapeImageDownloaded;
    }
}
