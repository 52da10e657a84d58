/*
 * Gathers touch-behaviour counts and lists that detectors report through static recorders, and
 * runs a scoring session. In a session, a hidden WebView loads the scoring page, which calls back
 * through a JavaScript bridge. The Session answers with collect()'s JSON passed to the page's data
 * function, and relays the page's session id or error to the app's listener. Recorders and collect
 * all lock the class, so a snapshot never sees a half-applied update. Callbacks are moved to the
 * main thread, where the WebView is used and the listener is told.
 */
package talvitix.juicyscore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the behaviour signals that the detectors report, and runs the scoring session that
 * hands them, with the device signals, to the scoring page.
 */
public class Juicyscore {

    /**
     * Called on the main thread, through the session's handler.
     */
    public interface OnSessionListener {
        void onSid(String sid);

        void onError(String error);
    }

    private static final String TAG = "Juicyscore";
    static final String JS_INTERFACE_NAME = "JuicyAndroid";
    static final String JS_DATA_FUNCTION = "juicy_data";
    /**
     * Thirty seconds from the start of the page load until onError(ERROR_TIMEOUT).
     */
    static final long SESSION_TIMEOUT_MILLIS = 30000;
    static final String ERROR_TIMEOUT = "timeout";

    /**
     * Counters and lists accumulate for the life of the process; collect reads them without
     * clearing them.
     */
    static int singleClicks;
    static int doubleClicks;
    static int contextMenus;
    // Touches in the top-left, top-right, bottom-left and bottom-right quarters.
    static final int[] quarters = new int[4];
    // Pairs of distance and milliseconds.
    static final List<long[]> mouseSpeeds = new ArrayList<>();
    static final List<Float> touchRadii = new ArrayList<>();
    static final List<Long> readTimes = new ArrayList<>();
    static final List<long[]> scrollDistances = new ArrayList<>();

    static Session session;

    static synchronized void onSingleClick() {
        singleClicks++;
    }

    static synchronized void setDoubleClick() {
        doubleClicks++;
    }

    static synchronized void onContextMenu() {
        contextMenus++;
    }

    static synchronized void setMouseSpeed(long distance, long millis) {
        mouseSpeeds.add(new long[]{distance, millis});
    }

    static synchronized void setQuarters(boolean left, boolean top) {
        // Index = row (0 top, 2 bottom) + column (0 left, 1 right). For example, left=false and
        // top=true give 0 + 1 = 1, the top-right cell.
        quarters[(top ? 0 : 2) + (left ? 0 : 1)]++;
    }

    static synchronized void setTouchRadius(float radius) {
        touchRadii.add(radius);
    }

    static synchronized void setReadTime(long millis) {
        readTimes.add(millis);
    }

    static synchronized void setScrollDistance(int distance, long millis) {
        scrollDistances.add(new long[]{distance, millis});
    }

    /**
     * What the page gets: the behaviour recorded so far and the device signals that are known.
     */
    static synchronized JSONObject collect(Context context) throws JSONException {
        // Each list becomes a JSON array, and each long[] pair becomes a nested [distance, millis]
        // array.
        JSONObject data = new JSONObject()
                .put("single_clicks", singleClicks)
                .put("double_clicks", doubleClicks)
                .put("context_menus", contextMenus)
                .put("quarters", new JSONArray(quarters))
                .put("mouse_speeds", new JSONArray(mouseSpeeds))
                .put("touch_radii", new JSONArray(touchRadii))
                .put("read_times", new JSONArray(readTimes))
                .put("scroll_distances", new JSONArray(scrollDistances));
        BatteryStatus.Info battery = BatteryStatus.getBatteryPercentage(context);
        // A null result from a device probe leaves its key out, so battery, wireless and
        // mock_location_apps may each be absent.
        if (battery != null) {
            data.put("battery", new JSONObject().put("percentage", battery.percentage)
                    .put("charging", battery.isCharging));
        }
        WirelessStatus.Info wireless = WirelessStatus.getStatus(context);
        if (wireless != null) {
            data.put("wireless", new JSONObject().put("wifi_enabled", wireless.wifiEnabled)
                    .put("wifi_level", wireless.wifiLevel)
                    .put("bluetooth_enabled", wireless.bluetoothEnabled));
        }
        // Only this probe is guarded: a RuntimeException from it is logged and the key omitted,
        // and the rest of the data is still returned.
        try {
            List<String> mockLocationApps = MockLocationUtil.getMockLocationApps(context);
            if (mockLocationApps != null) {
                data.put("mock_location_apps", new JSONArray(mockLocationApps));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "mock location apps unavailable", e);
        }
        return data;
    }

    /**
     * Starts a scoring session; call it on the main thread. The listener gets the page's session
     * id, or an error when the page reports one or gives no answer in time, once.
     */
    public static void init(Context context, OnSessionListener listener) {
        // Replaces any earlier session held in the static field. The constructor starts the timer
        // and the page load at once.
        session = new Session(context, listener);
    }

    static final class Session implements JavaScriptInterface.JavaScriptCallack {
        private final Context context;
        private final OnSessionListener listener;
        /**
         * Posts to the main looper whichever thread the bridge calls from.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        final WebView webView;
        final JavaScriptInterface bridge;
        private final JuicyTimer timer;

        @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
        Session(Context context, OnSessionListener listener) {
            this.context = context;
            this.listener = listener;
            // On expiry the listener gets ERROR_TIMEOUT. A cancel reports nothing, because whoever
            // cancels reports on its own.
            timer = new JuicyTimer(SESSION_TIMEOUT_MILLIS) {
                @Override
                public void onFinish() {
                    listener.onError(ERROR_TIMEOUT);
                }

                @Override
                public void onCancel() {
                }
            };
            bridge = new JavaScriptInterface(context, this);
            webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            // Exposes the bridge to page script under the name JuicyAndroid.
            webView.addJavascriptInterface(bridge, JS_INTERFACE_NAME);
            // The timer starts before loadUrl, so the page load itself counts against the thirty
            // seconds.
            timer.start();
            webView.loadUrl(BuildConfig.MB_HTML_URL);
        }

        // The page calls these on a WebView background thread.
        @Override
        public void onJavaScriptCallback() {
            // WebView methods must run on the thread the view belongs to, here the main one, so
            // the work is posted instead of done on the bridge thread.
            mainHandler.post(() -> {
                // Acts only while the timer runs. Each reporting path cancels the timer before
                // telling the listener, which keeps the listener to one answer.
                if (!timer.isRunning()) {
                    return;
                }
                String error = bridge.getError();
                // With no page error, the data is sent as, for example,
                // juicy_data({"single_clicks":2,...}); and the timer keeps running while the page
                // produces the sid. A JSONException from collect is reported like a page error.
                if (error == null) {
                    try {
                        webView.evaluateJavascript(
                                JS_DATA_FUNCTION + "(" + collect(context) + ");", null);
                        return;
                    } catch (JSONException e) {
                        error = e.toString();
                    }
                }
                timer.cancel();
                listener.onError(error);
            });
        }

        @Override
        public void onSidSet(String sid) {
            mainHandler.post(() -> {
                // A sid counts only if it arrives before the timeout or an error.
                if (timer.isRunning()) {
                    timer.cancel();
                    listener.onSid(sid);
                }
            });
        }

        @Override
        public void log(String msg) {
            Log.d(TAG, msg);
        }
    }
}
