/*
 * Builds the gesture detector that turns raw touches into click signals: a confirmed single tap is
 * counted and closes the current reading interval, and a double tap is flagged.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;

class ClickDetector {

    static GestureDetectorCompat createGestureDetector(Context context) {
        return new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            // This fires only after the double-tap timeout passes without a second tap, so a
            // double tap never also counts as a single click.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Juicyscore.onSingleClick();
                ReadDetector.reportReadTime();
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Juicyscore.setDoubleClick();
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }
        });
    }
}
