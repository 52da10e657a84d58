/*
 * Record of one logged event: group, name, JSON parameters, event time and session interval. The
 * fields are final, but param is held by reference, so its contents can still change.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONObject;

public final class LogEvent {
    public final String group;
    public final String name;
    public final JSONObject param;
    public final long eventTime;
    public final long sessionInterval;

    public LogEvent(String group, String name, JSONObject param, long eventTime, long sessionInterval) {
        this.group = group;
        this.name = name;
        this.param = param;
        this.eventTime = eventTime;
        this.sessionInterval = sessionInterval;
    }
}
