/*
 * Robolectric tests for the signal collectors: battery, Wi-Fi and Bluetooth, button taps, scrolls,
 * raw screen touches, read time before focus, clipboard actions and context menus. Touch input is
 * built with `MotionEvent.obtain` and either dispatched to views wired by `UIManager` or fed
 * straight to a motion detector. Results are read from static counters and lists on `Juicyscore`.
 * Each test reads those values first and asserts only the change, so anything recorded earlier
 * does not matter. The main looper clock is advanced between gestures so that delayed click
 * decisions get made.
 */
package talvitix.juicyscore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignalsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The layout that views are added to and that `UIManager` is given to scan.
     */
    private final LinearLayout root = new LinearLayout(activity);

    private static MotionEvent touch(int action, long downTime, long time, float x, float y) {
        // Size is fixed at 0.5f, which is the value later expected in `touchRadii`; pressure is 1f
        // and precision is 1 on both axes.
        return MotionEvent.obtain(downTime, time, action, x, y, 1f, 0.5f, 0, 1f, 1f, 0, 0);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, now, now, x, y));
        // The up event comes 20 ms later and is offset by (3, 4), a 5 px move, which is where the
        // expected speed entry {5, 20} comes from.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, now, now + 20, x + 3, y + 4));
    }

    private static void idle(long millis) {
        // Runs main-looper tasks due within the given time, so delayed work such as settling a tap
        // as a single click can happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void batteryComesFromTheStickyBroadcastOrIsNull() {
        // With no sticky battery broadcast yet, the result is null rather than an `Info` with
        // zeros.
        assertNull(BatteryStatus.getBatteryPercentage(activity));

        // Level 2 of scale 3 is expected to give 66, the fraction rounded down, and the FULL
        // status is expected to count as charging.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 2).putExtra(BatteryManager.EXTRA_SCALE, 3)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        BatteryStatus.Info info = BatteryStatus.getBatteryPercentage(activity);
        assertEquals(66, info.percentage);
        assertTrue(info.isCharging);
    }

    @Test
    public void wirelessReportsWifiLevelAndBluetooth() {
        WifiManager wifi = activity.getApplicationContext().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // With an RSSI of -30 and Wi-Fi enabled, the level asserted below is 99.
        shadowOf(wifiInfo).setRssi(-30);
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        WirelessStatus.Info info = WirelessStatus.getStatus(activity);
        assertTrue(info.wifiEnabled);
        assertEquals(99, info.wifiLevel);
        assertTrue(info.bluetoothEnabled);
    }

    @Test
    public void buttonTouchesAreRecordedAndStillClick() {
        Button button = new Button(activity);
        ImageButton imageButton = new ImageButton(activity);
        LinearLayout inner = new LinearLayout(activity);
        inner.addView(imageButton);
        root.addView(button);
        root.addView(inner);
        activity.setContentView(root);
        List<View> clicked = new ArrayList<>();
        button.setOnClickListener(clicked::add);
        imageButton.setOnClickListener(clicked::add);
        // The ImageButton sits inside a nested layout, so this call must walk down through child
        // groups; `clicked` reaching 2 shows the app's own click listeners still fire.
        UIManager.AddButtonsEventsDetector(root);
        int singleClicks = Juicyscore.singleClicks;

        tap(button, 5, 5);
        // Idling 400 ms after each tap gives the click detection time to count it as a single
        // click.
        idle(400);
        tap(imageButton, 5, 5);
        idle(400);

        assertEquals(singleClicks + 2, Juicyscore.singleClicks);
        assertArrayEquals(new long[]{5, 20}, Juicyscore.mouseSpeeds.get(Juicyscore.mouseSpeeds.size() - 1));
        assertEquals(2, clicked.size());
    }

    @Test
    public void scrollsAreRecorded() {
        ScrollView scrollView = new ScrollView(activity);
        View content = new View(activity);
        content.setMinimumHeight(5000);
        scrollView.addView(content);
        root.addView(scrollView, new LinearLayout.LayoutParams(100, 200));
        activity.setContentView(root);
        // Runs the tasks already posted to the main looper before the detectors are attached.
        idle(0);
        UIManager.AddScrollEventsDetectors(root);
        int recorded = Juicyscore.scrollDistances.size();

        scrollView.scrollTo(0, 120);
        // What the view root does on its next frame on a device.
        ReflectionHelpers.callInstanceMethod(scrollView.getViewTreeObserver(), "dispatchOnScrollChanged");

        assertEquals(recorded + 1, Juicyscore.scrollDistances.size());
        // The first entry of the recorded scroll is 120, the distance scrolled from the top.
        assertEquals(120, Juicyscore.scrollDistances.get(recorded)[0]);
    }

    @Test
    public void screenTouchesRecordSpeedQuarterSizeAndTaps() {
        // The detector is fed events directly, with no view dispatch involved.
        IMotionEventDetector detector = UIManager.CreateMotionDetector(activity);
        int topLeft = Juicyscore.quarters[0];
        int bottomRight = Juicyscore.quarters[3];
        int singleClicks = Juicyscore.singleClicks;
        int doubleClicks = Juicyscore.doubleClicks;
        long now = SystemClock.uptimeMillis();

        detector.onDispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, now, now, 10, 10));
        detector.onDispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, now, now + 20, 13, 14));
        detector.onDispatchTouchEvent(touch(MotionEvent.ACTION_UP, now, now + 40, 13, 14));
        idle(400);
        assertEquals(singleClicks + 1, Juicyscore.singleClicks);
        // Down, move and up at (10,10) and (13,14) are all in the top-left quarter, and each of
        // the three events adds one to `quarters[0]`.
        assertEquals(topLeft + 3, Juicyscore.quarters[0]);
        // {5, 20} matches the step from the down event to the move: 5 px from (10,10) to (13,14)
        // in 20 ms.
        assertArrayEquals(new long[]{5, 20}, Juicyscore.mouseSpeeds.get(Juicyscore.mouseSpeeds.size() - 1));
        assertEquals(0.5f, Juicyscore.touchRadii.get(Juicyscore.touchRadii.size() - 1), 0.001f);

        now = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            // Two taps 100 ms apart at (5000, 5000), in the bottom-right quarter, must count as
            // one double click with no extra single click, and their four events add 4 to
            // `quarters[3]`.
            detector.onDispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, now + i * 100, now + i * 100, 5000, 5000));
            detector.onDispatchTouchEvent(touch(MotionEvent.ACTION_UP, now + i * 100, now + i * 100 + 30, 5000, 5000));
        }
        idle(400);
        assertEquals(doubleClicks + 1, Juicyscore.doubleClicks);
        assertEquals(singleClicks + 1, Juicyscore.singleClicks);
        assertEquals(bottomRight + 4, Juicyscore.quarters[3]);

        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Pointer index 1 is shifted into the action bits, so this is a second finger going down
        // at (0, 0).
        detector.onDispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1f, 1f, 0, 0, 0, 0));
        at[1].x = 6;
        at[1].y = 8;
        // The second finger lifts at (6, 8) 30 ms later, a 10 px move, which gives the expected
        // {10, 30}.
        detector.onDispatchTouchEvent(MotionEvent.obtain(now, now + 530, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1f, 1f, 0, 0, 0, 0));
        assertArrayEquals(new long[]{10, 30}, Juicyscore.mouseSpeeds.get(Juicyscore.mouseSpeeds.size() - 1));
    }

    @Test
    public void readTimeIsTheGapUntilFocusAndShortGapsAreDropped() throws InterruptedException {
        JuicyEditText first = new JuicyEditText(activity);
        JuicyEditText second = new JuicyEditText(activity);
        root.addView(first);
        root.addView(second);
        activity.setContentView(root);
        // Focus starts on the second field so that focusing the first one later is a real focus
        // change.
        second.requestFocus();
        int recorded = Juicyscore.readTimes.size();

        UIManager.startReadContent();
        // A real sleep rather than a looper idle, after which the gap recorded on focus must
        // exceed 300 ms.
        Thread.sleep(350);
        first.requestFocus();
        assertEquals(recorded + 1, Juicyscore.readTimes.size());
        assertTrue(Juicyscore.readTimes.get(recorded) > 300);

        second.requestFocus();
        // A focus change right after the first adds no new entry.
        assertEquals(recorded + 1, Juicyscore.readTimes.size());
    }

    @Test
    public void copyAndPasteReachListenersUnlessClipboardIsEmptyAndMenuIsCounted() {
        JuicyEditText edit = new JuicyEditText(activity);
        List<String> pasted = new ArrayList<>();
        edit.addOnCopyCutPasteListener(new JuicyEditText.SimpleOnCopyCutPasteListener() {
            @Override
            public void onCopy(String content) {
                pasted.add("copy " + content);
            }

            @Override
            public void onPaste(String content) {
                pasted.add(content);
            }
        });
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        clipboard.clearPrimaryClip();
        // Pasting from an emptied clipboard must not reach the listener, so `pasted` holds only
        // the later paste.
        edit.onTextContextMenuItem(android.R.id.paste);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "hello"));
        edit.onTextContextMenuItem(android.R.id.paste);
        edit.setSelection(1, 4);
        // The paste put "hello" into the field, so copying characters 1 to 4 hands "ell" to
        // `onCopy`.
        edit.onTextContextMenuItem(android.R.id.copy);
        assertEquals(List.of("hello", "copy ell"), pasted);

        int contextMenus = Juicyscore.contextMenus;
        edit.createContextMenu(new ContextMenuBuilder(activity));
        // Creating the context menu once adds one to the static `contextMenus` counter.
        assertEquals(contextMenus + 1, Juicyscore.contextMenus);
    }
}
