/*
 * Holds one process-wide shown flag; being an AtomicBoolean, any thread can read or set it without
 * a lock.
 */
package io.selvedex.sdk.inappmessage.manager;

import java.util.concurrent.atomic.AtomicBoolean;

public final class InAppMessageManager {
    private static final InAppMessageManager INSTANCE = new InAppMessageManager();

    // Set while an in-app message is on screen.
    public final AtomicBoolean isMessageShown = new AtomicBoolean(false);

    public static InAppMessageManager getInstance() {
        return INSTANCE;
    }
}
