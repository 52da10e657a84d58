/*
 * Declares how a message view is shown for an activity, with an observer that is handed the
 * dialog. Also supplies the click listener that image views use. A click runs in a fixed order:
 * the logging runnable, then a view intent for the link types, then dismissal for the closing
 * types. The app's handler runs last, so it sees the action after the dialog has closed.
 */
package io.selvedex.sdk.inappmessage.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ClickActionHandler;
import io.selvedex.sdk.component.IObserver;

public interface InAppMessageViewFactory {

    void show(Activity activity, InAppMessage inAppMessageData, IObserver<InAppMessageDialog> dialogObserver);

    /**
     * Runs an image's click action: logs it through logAction, opens the URL of the link kinds,
     * dismisses for the close kinds, then hands the action to the app's handler.
     */
    class ImageClickListener implements View.OnClickListener {
        private final String actionId;
        private final String actionType;
        private final String actionArg;
        private final InAppMessageDialog dialog;
        private final Runnable logAction;

        public ImageClickListener(String campaignId, String actionId, String actionType, String actionArg,
                                  InAppMessageDialog dialog, Runnable logAction, ImageFetcher imageFetcher) {
            this.actionId = actionId;
            this.actionType = actionType;
            this.actionArg = actionArg;
            this.dialog = dialog;
            this.logAction = logAction;
        }

        @Override
        public void onClick(View view) {
            logAction.run();
            // weblink_and_close and deeplink_and_close are in both groups, so they open the link
            // and also dismiss.
            boolean isLink = ActionType.WEBLINK.value.equals(actionType)
                    || ActionType.WEBLINK_AND_CLOSE.value.equals(actionType)
                    || ActionType.DEEPLINK_AND_CLOSE.value.equals(actionType);
            if (isLink) {
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionArg)));
                } catch (ActivityNotFoundException e) {
                    AbxLog.d("ImageClickListener: ActivityNotFoundException, image action url was " + actionArg, true);
                }
            }
            if (ActionType.CLOSE.value.equals(actionType) || ActionType.WEBLINK_AND_CLOSE.value.equals(actionType)
                    || ActionType.DEEPLINK_AND_CLOSE.value.equals(actionType)
                    || ActionType.DONT_SHOW_ME_TODAY_AND_CLOSE.value.equals(actionType)) {
                dialog.dismiss();
            }
            // Runs for every type, including unknown or null ones, and marks the action as coming
            // from an in-app message.
            ClickActionHandler.Dispatcher.getInstance().dispatch(actionId, actionType, actionArg, true);
        }
    }
}
