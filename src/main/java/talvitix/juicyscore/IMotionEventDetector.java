/*
 * Common entry point through which detectors receive raw touch events.
 */
package talvitix.juicyscore;

import android.view.MotionEvent;

/**
 * Feed it every touch of a screen, e.g. from the Activity's dispatchTouchEvent.
 */
public interface IMotionEventDetector {
    void onDispatchTouchEvent(MotionEvent event);
}
