/*
 * Turns dispatched touch events into interaction signals. Every event first goes to the click
 * gesture detector. Then, for each relevant pointer, the screen quarter is reported. A down stores
 * the pointer's start and reports the touch size, a move reports the speed of the segment since
 * the previous point, and an up reports the last segment and forgets the pointer.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;

@SuppressWarnings({"UnusedDeclaration"})
class MotionEventDetector implements IMotionEventDetector {

    // Last known point of each pointer that is down, keyed by pointer id: added on down, replaced
    // on move, deleted on up.
    private SparseArray<Event> lastEvents = new SparseArray<>();
    private GestureDetectorCompat gestureDetector;
    private Context context;

    MotionEventDetector(Context context) {
        this.context = context;
        this.gestureDetector = ClickDetector.createGestureDetector(context);
    }

    // For example, going from (100,100) to (103,104) over 16 ms gives a distance of 5, reported as
    // (5, 16). Segments shorter than 0.5 px round to 0 and are not reported.
    private void reportMouseSpeed(float lastX, float lastY, long lastEventTime,
                                  float x, float y, long eventTime) {
        double deltaX = x - lastX;
        double deltaY = y - lastY;

        double distance = Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));
        long roundDistance = Math.round(distance);
        long deltaTime = eventTime - lastEventTime;
        if (roundDistance > 0) {
            Juicyscore.setMouseSpeed(roundDistance, deltaTime);
        }
    }

    @Override
    public void onDispatchTouchEvent(MotionEvent event) {
        // The gesture detector sees every event, including pointers the loop below skips; its
        // return value is not used.
        gestureDetector.onTouchEvent(event);

        int action = event.getActionMasked();
        for (int i = 0; i < event.getPointerCount(); ++i) {
            // A second finger's down or up concerns only the pointer at the action index.
            if ((action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
                    && i != event.getActionIndex()) continue;
            int pid = event.getPointerId(i);
            float x = event.getX(i);
            float y = event.getY(i);
            long eventTime = event.getEventTime();

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            float halfWidth = displayMetrics.widthPixels / 2f;
            float halfHeight = displayMetrics.heightPixels / 2f;

            // For example, on a 1080 by 1920 display a touch at (300, 1500) passes true (540 >
            // 300) and false (960 < 1500).
            Juicyscore.setQuarters(halfWidth > x, halfHeight > y);

            // down and up events stop at the pointer that went down or up, move events visit all
            // of them
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    lastEvents.put(pid, new Event(x, y, eventTime));
                    // getSize without an index reads pointer index 0, so a second finger's down
                    // still reports the first pointer's size.
                    Juicyscore.setTouchRadius(event.getSize());
                }
                return;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {
                    Event lastEvent = lastEvents.get(pid);
                    // An up whose down this detector never saw has no stored start and reports
                    // nothing.
                    if (lastEvent != null) {
                        reportMouseSpeed(lastEvent.x, lastEvent.y, lastEvent.timeMillis,
                                x, y, eventTime);
                        lastEvents.delete(pid);
                    }
                }
                return;
                case MotionEvent.ACTION_MOVE: {
                    Event lastEvent = lastEvents.get(pid);
                    if (lastEvent != null) {
                        reportMouseSpeed(lastEvent.x, lastEvent.y, lastEvent.timeMillis,
                                x, y, eventTime);
                    }
                    // The point is stored even when no start existed, so a pointer first seen
                    // mid-gesture starts reporting from its next move.
                    lastEvents.put(pid, new Event(x, y, eventTime));
                }
                break;
            }
        }
    }

    private class Event {
        private float x, y;
        private long timeMillis;

        Event(float x, float y, long timeMillis) {
            this.x = x;
            this.y = y;
            this.timeMillis = timeMillis;
        }
    }
}
