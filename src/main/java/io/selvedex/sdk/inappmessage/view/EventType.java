/*
 * Event name strings for a shown message and a clicked one.
 */
package io.selvedex.sdk.inappmessage.view;

public enum EventType {
    IMPRESSION("impression"),
    CLICK("click");

    public final String value;

    EventType(String value) {
        this.value = value;
    }
}
