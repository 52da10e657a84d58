/*
 * Robolectric tests that run a Juicyscore session end to end. `Juicyscore.init` loads the page
 * into the session WebView, and the test plays the page's part by calling the registered
 * JavaScript bridge from another thread. It then checks the script sent back into the page and
 * what reaches the app through `OnSessionListener`. The bridge can only be fetched after `init`,
 * and the tests also cover the error, late-data, timeout and SafetyNet attestation paths.
 */
package talvitix.juicyscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNetApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Each listener call becomes one string, such as "sid sid-7" or "error blocked", so a single
     * `assertEquals` checks both the order and the number of calls.
     */
    private final List<String> results = new ArrayList<>();

    private final Juicyscore.OnSessionListener listener = new Juicyscore.OnSessionListener() {
        @Override
        public void onSid(String sid) {
            results.add("sid " + sid);
        }

        @Override
        public void onError(String error) {
            results.add("error " + error);
        }
    };

    /** Calls the bridge as page script does, on a thread of its own, then runs the main thread. */
    private static void fromPage(Runnable call) throws InterruptedException {
        Thread page = new Thread(call);
        page.start();
        // Joining before idling lets whatever the page thread posts to the main looper run in the
        // `idle()` that follows; idling first could miss it.
        page.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Needs `Juicyscore.init` to have run: it checks that the session WebView loaded
     * `BuildConfig.MB_HTML_URL` and returns the object registered under `JS_INTERFACE_NAME`.
     */
    private static JavaScriptInterface startedBridge() {
        ShadowWebView webView = shadowOf(Juicyscore.session.webView);
        assertEquals(BuildConfig.MB_HTML_URL, webView.getLastLoadedUrl());
        return (JavaScriptInterface) webView.getJavascriptInterface(Juicyscore.JS_INTERFACE_NAME);
    }

    @Test
    public void sessionSendsCollectedDataAndHandsTheSidToTheApp() throws Exception {
        // A sticky broadcast with level 40 of scale 100 should come out as percentage 40 in the
        // collected data.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Juicyscore.onSingleClick();
        // `singleClicks` is a static counter, so it is read after the click and compared as is,
        // not against a fixed number.
        int singleClicks = Juicyscore.singleClicks;

        Juicyscore.init(activity, listener);
        JavaScriptInterface bridge = startedBridge();
        fromPage(() -> bridge.callback("{\"id\":\"juicy_init\"}"));

        String script = shadowOf(Juicyscore.session.webView).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith(Juicyscore.JS_DATA_FUNCTION + "("));
        // The script has the form `JS_DATA_FUNCTION(json)`, and the text between the first '(' and
        // the last ')' is parsed as the JSON payload.
        JSONObject data = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        assertEquals(singleClicks, data.getInt("single_clicks"));
        assertEquals(40, data.getJSONObject("battery").getInt("percentage"));
        // Sending the data gives the app nothing yet; only the page's later `onData` call produces
        // the sid.
        assertTrue(results.isEmpty());

        fromPage(() -> bridge.onData("sid-7"));
        assertEquals(List.of("sid sid-7"), results);
    }

    @Test
    public void pageErrorAndTimeoutReachTheAppAsErrors() throws Exception {
        Juicyscore.init(activity, listener);
        JavaScriptInterface bridge = startedBridge();
        fromPage(() -> bridge.callback("{\"id\":\"juicy_init\",\"error\":\"blocked\"}"));
        // The session already ended with an error, so this late data adds no second listener call.
        fromPage(() -> bridge.onData("late"));
        assertEquals(List.of("error blocked"), results);

        results.clear();
        Juicyscore.init(activity, listener);
        // Advancing the looper clock by exactly `SESSION_TIMEOUT_MILLIS` after a fresh `init` is
        // enough to end the session with `ERROR_TIMEOUT`.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Juicyscore.SESSION_TIMEOUT_MILLIS));
        assertEquals(List.of("error " + Juicyscore.ERROR_TIMEOUT), results);
    }

    @Test
    public void attestationAnswersThroughTheListener() throws Exception {
        List<Object> answers = new ArrayList<>();
        SafetyNetUtil safetyNet = new SafetyNetUtil(new SafetyNetUtil.ISafetyNetResponse() {
            @Override
            public void onSuccess(String jwsResult) {
                answers.add(jwsResult);
            }

            @Override
            public void onError(Exception e) {
                answers.add(e);
            }
        });

        safetyNet.sendRequest(activity, "nonce-0123456789abcdef", "js-token");
        // Polls at most 100 times with 20 ms sleeps, idling every looper each time, because the
        // answer may be posted on any of them.
        for (int i = 0; i < 100 && answers.isEmpty(); i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            Thread.sleep(20);
        }
        assertEquals(CommonStatusCodes.API_NOT_CONNECTED, ((ApiException) answers.get(0)).getStatusCode());

        // The success listener is called directly so the success path can be checked, and the JWS
        // string must come through unchanged.
        safetyNet.new AttestationSuccessListener().onSuccess(new SafetyNetApi.AttestationResponse() {
            @Override
            public String getJwsResult() {
                return "header.payload.signature";
            }
        });
        assertEquals("header.payload.signature", answers.get(1));
    }
}
