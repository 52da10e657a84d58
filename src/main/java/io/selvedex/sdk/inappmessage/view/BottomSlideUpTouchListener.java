/*
 * Touch handling for a bottom banner: the shared slide-up listener with edge 1, so a downward
 * swipe from Y 100 to 300 gives 200 > 0 and dismisses.
 */
package io.selvedex.sdk.inappmessage.view;

import io.selvedex.sdk.component.IObserver;

/**
 * On a bottom banner's decor view: a tap runs the click action, a swipe down dismisses the
 * banner.
 */
public class BottomSlideUpTouchListener extends TopSlideUpTouchListener {
    public BottomSlideUpTouchListener(SlideUpMessageViewFactory factory, InAppMessageDialog dialog,
                                      IObserver<InAppMessageDialog> dialogObserver, Runnable onClickAction) {
        super(factory, dialog, dialogObserver, onClickAction, 1);
    }
}
