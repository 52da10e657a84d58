/*
 * Strings of a click action's "type" field; the "_and_close" kinds open a link or act, then
 * dismiss.
 */
package io.selvedex.sdk.inappmessage.view;

public enum ActionType {
    CLOSE("close"),
    WEBLINK("weblink"),
    WEBLINK_AND_CLOSE("weblink_and_close"),
    DEEPLINK_AND_CLOSE("deeplink_and_close"),
    DONT_SHOW_ME_TODAY_AND_CLOSE("dont_show_me_today_and_close");

    public final String value;

    ActionType(String value) {
        this.value = value;
    }
}
