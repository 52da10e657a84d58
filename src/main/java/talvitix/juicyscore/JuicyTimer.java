/*
 * One-shot countdown driven by a Handler. start records an end time on the elapsed-realtime clock
 * and posts a message; each handled message either finishes the timer or reposts itself for the
 * remaining time. The handler, cancel, start and isRunning all lock on the timer. The cancelled
 * flag stops a message that was already dispatched and waiting for that lock when cancel ran.
 */
package talvitix.juicyscore;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

abstract class JuicyTimer {
    private final long durationMillis;

    private long endTimeMillis;
    private boolean running;

    public abstract void onFinish();

    public abstract void onCancel();

    private boolean cancelled = false;

    JuicyTimer(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    final synchronized void cancel() {
        cancelled = true;
        running = false;
        handler.removeMessages(MSG);
        // onCancel is invoked even if the timer was not running.
        onCancel();
    }

    synchronized boolean isRunning() {
        return running;
    }

    final synchronized JuicyTimer start() {
        cancelled = false;
        // A zero or negative duration finishes at once on the calling thread and posts nothing.
        if (durationMillis <= 0) {
            running = false;
            onFinish();
            return this;
        }
        running = true;
        endTimeMillis = SystemClock.elapsedRealtime() + durationMillis;
        handler.sendMessage(handler.obtainMessage(MSG));
        return this;
    }

    private static final int MSG = 1;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that constructs the
     * timer. That thread must have a looper, and onFinish runs on it.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            synchronized (JuicyTimer.this) {
                if (cancelled) {
                    return;
                }

                final long millisLeft = endTimeMillis - SystemClock.elapsedRealtime();

                if (millisLeft <= 0) {
                    running = false;
                    onFinish();
                    return;
                }

                // For example, a duration of 5000 started at 1000 ms gives an end of 6000. The
                // first message, at about 1000, reposts with 5000, and the next one finishes. An
                // early delivery just reposts for whatever remains.
                sendMessageDelayed(obtainMessage(MSG), millisLeft);
            }
        }
    };
}
