/*
 * Lets the app register one click-action handler in a process-wide Dispatcher, which forwards each
 * action to it, or drops it when no handler is set.
 */
package io.selvedex.sdk.component;

/**
 * The app's handler for the click actions of in-app messages, handed in through the Dispatcher.
 */
public interface ClickActionHandler {
    void onClickAction(String actionId, String actionType, String actionArg, boolean isInAppMessage);

    final class Dispatcher {
        private static final Dispatcher INSTANCE = new Dispatcher();
        private volatile ClickActionHandler handler;

        public static Dispatcher getInstance() {
            return INSTANCE;
        }

        public void setClickActionHandler(ClickActionHandler handler) {
            this.handler = handler;
        }

        public void dispatch(String actionId, String actionType, String actionArg, boolean isInAppMessage) {
            // Reads the volatile field once, so a handler cleared by another thread between the
            // check and the call can't become null mid-call.
            ClickActionHandler h = handler;
            if (h != null) {
                h.onClickAction(actionId, actionType, actionArg, isInAppMessage);
            }
        }
    }
}
