/*
 * Accepted textAlign strings for a message, such as "center".
 */
package io.selvedex.sdk.inappmessage.view;

public enum TextAlign {
    LEFT("left"),
    CENTER("center"),
    RIGHT("right");

    public final String value;

    TextAlign(String value) {
        this.value = value;
    }
}
