/*
 * Gives each button its own detector, fed from a touch listener. Setting it replaces any touch
 * listener the button already had.
 */
package talvitix.juicyscore;

import android.view.View;

class ButtonTouchDetector {

    /**
     * Serves Button and ImageButton. Returning false leaves the touch to the button, so it still
     * clicks.
     */
    static void attach(View button) {
        MotionEventDetector detector = new MotionEventDetector(button.getContext());
        button.setOnTouchListener((view, event) -> {
            detector.onDispatchTouchEvent(event);
            return false;
        });
    }
}
