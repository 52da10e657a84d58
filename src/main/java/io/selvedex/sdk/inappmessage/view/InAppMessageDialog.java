/*
 * A plain Dialog tied to an activity, typed as the message dialog.
 */
package io.selvedex.sdk.inappmessage.view;

import android.app.Activity;
import android.app.Dialog;

public class InAppMessageDialog extends Dialog {
    public InAppMessageDialog(Activity activity) {
        super(activity);
    }
}
