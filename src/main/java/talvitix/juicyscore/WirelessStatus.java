/*
 * Snapshots whether Wi-Fi is on, with a signal level from 0 to 99, and whether Bluetooth is on.
 * Any exception while querying yields null instead of a partial Info.
 */
package talvitix.juicyscore;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WirelessStatus {

    public static class Info {
        public boolean wifiEnabled;
        public int wifiLevel;
        public boolean bluetoothEnabled;
    }

    public static Info getStatus(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Info info = new Info();
            if (wifiManager.isWifiEnabled()) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                info.wifiEnabled = true;
                // calculateSignalLevel with 100 levels maps the RSSI onto 0 to 99, higher meaning
                // stronger. It is taken from the connection info whenever Wi-Fi is on, connected
                // or not.
                info.wifiLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);
            } else {
                info.wifiEnabled = false;
                info.wifiLevel = 0;
            }

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A device without Bluetooth has no default adapter and reports false.
            if ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled()) {
                info.bluetoothEnabled = true;
            } else {
                info.bluetoothEnabled = false;
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }
}
