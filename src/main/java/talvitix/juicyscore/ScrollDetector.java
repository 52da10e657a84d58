/*
 * Reports the scroll distances of one view by listening on its view tree observer and comparing
 * the view's scroll offsets with those seen at the previous notification.
 */
package talvitix.juicyscore;

import android.view.View;
import android.view.ViewTreeObserver;

class ScrollDetector {

    static void attach(View view) {
        // The observer fires for scroll changes anywhere in the tree. A notification in which this
        // view did not move reports nothing but still resets the time base.
        view.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            private int lastScrollX = view.getScrollX();
            private int lastScrollY = view.getScrollY();
            // The starting offsets and time are taken at attach time, so the first interval is
            // measured from attaching.
            private long lastScrollTime = System.currentTimeMillis();

            @Override
            public void onScrollChanged() {
                int scrollX = view.getScrollX();
                int scrollY = view.getScrollY();
                long now = System.currentTimeMillis();
                int deltaX = Math.abs(lastScrollX - scrollX);
                int deltaY = Math.abs(lastScrollY - scrollY);
                long deltaTime = now - lastScrollTime;

                if (deltaX != 0) {
                    Juicyscore.setScrollDistance(deltaX, deltaTime);
                }
                // The axes are reported separately with the same time: moving from (0,100) to
                // (30,340) in 80 ms gives (30, 80), then (240, 80).
                if (deltaY != 0) {
                    Juicyscore.setScrollDistance(deltaY, deltaTime);
                }

                lastScrollX = scrollX;
                lastScrollY = scrollY;
                lastScrollTime = now;
            }
        });
    }
}
