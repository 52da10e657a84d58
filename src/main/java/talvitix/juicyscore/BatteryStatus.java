/*
 * Reads the last sticky battery broadcast without registering a receiver, and turns its level,
 * scale and status extras into a percentage and a charging flag. Any exception yields null instead
 * of an Info.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryStatus {

    public static class Info {
        public int percentage;
        public boolean isCharging;
    }

    public static Info getBatteryPercentage(Context context) {
        try {
            Info info = new Info();
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, ifilter);

            int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
            int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

            // The cast truncates: level 45 of scale 100 gives 45, and level 2 of scale 3 gives 66.
            info.percentage = (int) ((level / (double) scale) * 100.0);
            // When no battery broadcast was returned, this dereference throws and the method
            // returns null.
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            // A full battery counts as charging as well.
            info.isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            return info;
        } catch (Exception e) {
            return null;
        }
    }

}
