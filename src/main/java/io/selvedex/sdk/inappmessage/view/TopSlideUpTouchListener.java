/*
 * Turns a down/up pair on the banner into either a tap or a dismissal, measured along the Y axis
 * in screen coordinates. The edge sign makes movement toward the banner's own edge positive, so
 * one rule serves both top and bottom banners. A dismissal closes the dialog and then hands the
 * observer to the factory.
 */
package io.selvedex.sdk.inappmessage.view;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import io.selvedex.sdk.component.IObserver;

/**
 * On a top banner's decor view: a tap runs the click action, a swipe up dismisses the banner.
 */
public class TopSlideUpTouchListener implements View.OnTouchListener {
    private final SlideUpMessageViewFactory factory;
    private final InAppMessageDialog dialog;
    private final IObserver<InAppMessageDialog> dialogObserver;
    private final Runnable onClickAction;
    // -1 when the banner's edge is up, 1 when it is down.
    private final int edge;
    private float downY;

    public TopSlideUpTouchListener(SlideUpMessageViewFactory factory, InAppMessageDialog dialog,
                                   IObserver<InAppMessageDialog> dialogObserver, Runnable onClickAction) {
        this(factory, dialog, dialogObserver, onClickAction, -1);
    }

    TopSlideUpTouchListener(SlideUpMessageViewFactory factory, InAppMessageDialog dialog,
                            IObserver<InAppMessageDialog> dialogObserver, Runnable onClickAction, int edge) {
        this.factory = factory;
        this.dialog = dialog;
        this.dialogObserver = dialogObserver;
        this.onClickAction = onClickAction;
        this.edge = edge;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Raw Y is in screen coordinates, so the measure does not depend on where the view
            // sits.
            downY = event.getRawY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Top banner (edge −1): down at 300 and up at 100 give (100 − 300) × −1 = 200 > 0, a
            // dismissal. The same swipe downward gives −200, and nothing happens.
            float distance = (event.getRawY() - downY) * edge;
            // Movement under the density-scaled touch slop, in either direction, counts as a tap.
            // A cancelled gesture reaches neither branch.
            if (Math.abs(distance) < ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                onClickAction.run();
            } else if (distance > 0) {
                dialog.dismiss();
                factory.onDismiss(dialogObserver);
            }
        }
        // Taking the down event is what brings the rest of the gesture here.
        return true;
    }
}
