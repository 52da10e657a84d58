/*
 * Tracks reading intervals in one static timestamp shared by every caller. For example, a reset at
 * 10000 ms and a click at 12500 ms reports 2500. Gaps of 300 ms or less are dropped but still
 * restart the interval, and a first call with no earlier mark only records the time.
 */
package talvitix.juicyscore;

class ReadDetector {

    private static long lastReadTime;

    static void reportReadTime() {
        long now = System.currentTimeMillis();
        if (lastReadTime != 0) {
            long deltaTime = now - lastReadTime;
            if (deltaTime > 300) {
                Juicyscore.setReadTime(deltaTime);
            }
        }
        lastReadTime = now;
    }

    static void resetReadTimer() {
        lastReadTime = System.currentTimeMillis();
    }
}
