/*
 * Singleton observer of log events that writes each one as an always-printed debug line, shaped
 * like "LogEvent group:name {json}".
 */
package io.selvedex.sdk.configuration;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.LogEvent;

public final class ConfigurationController implements IObserver<LogEvent> {
    private static final ConfigurationController INSTANCE = new ConfigurationController();

    public static ConfigurationController getInstance() {
        return INSTANCE;
    }

    @Override
    public void update(LogEvent event) {
        AbxLog.d("LogEvent " + event.group + ":" + event.name + " " + event.param, true);
    }
}
