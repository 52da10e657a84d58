/*
 * Robolectric tests that drive the slide-up message factory on a real Activity. Each test shows a
 * message and runs the main looper until idle. It then checks the dialog's views, its window
 * gravity, the shared shown flag, the log lines under the "selvedex" tag and the actions the
 * recording handler receives. Image tests serve a generated PNG or an error status from a local
 * HTTP server, and wait on the fetcher's single worker thread before checking the views.
 */
package io.selvedex.sdk.inappmessage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import io.selvedex.sdk.R;
import io.selvedex.sdk.component.ClickActionHandler;
import io.selvedex.sdk.inappmessage.manager.InAppMessageManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SlideUpMessageViewFactoryTest {

    /**
     * JUnit makes a new instance for each test method, so these fields start fresh every time.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ImageFetcher imageFetcher = new ImageFetcher();
    /**
     * Records every dialog the observer is given, including the null that follows a dismissal.
     */
    private final List<InAppMessageDialog> observed = new ArrayList<>();
    private final List<String> dispatched = new ArrayList<>();
    private HttpServer server;

    @After
    public void tearDown() {
        // The manager is a process-wide singleton; resetting its flag keeps one test's shown
        // message from blocking the next test.
        InAppMessageManager.getInstance().isMessageShown.set(false);
        if (server != null) server.stop(0);
    }

    /**
     * Builds a fully styled message with a ready portrait bitmap, so no download happens unless a
     * test clears it.
     */
    private static InAppMessage message(String align, String clickAction) throws Exception {
        InAppMessage message = new InAppMessage();
        message.campaignId = "c1";
        message.text = "Hello";
        message.textColor = "#FFFFFF";
        message.backgroundColor = "#000000";
        message.textAlign = TextAlign.CENTER.value;
        message.position = new JSONObject().put("align", align);
        message.portraitImage = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        message.setClickAction(clickAction);
        return message;
    }

    private InAppMessageDialog show(InAppMessage message) {
        // Registers the recording handler on every show because the Dispatcher is shared. Returns
        // the first dialog observed, or null when nothing was shown.
        ClickActionHandler.Dispatcher.getInstance().setClickActionHandler(
                (id, type, arg, isInAppMessage) -> dispatched.add(id + " " + type + " " + arg));
        new SlideUpMessageViewFactory(imageFetcher).show(activity, message, observed::add);
        // Runs whatever the factory posted to the main looper before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return observed.isEmpty() ? null : observed.get(0);
    }

    /**
     * A down and an up 50 ms apart at x=20; only the Y values matter to the slide-up listener.
     */
    private static void touch(InAppMessageDialog dialog, float fromY, float toY) {
        View decor = dialog.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, fromY, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("selvedex").stream().anyMatch(item -> item.msg.contains(text));
    }

    /**
     * Port 0 lets the system pick a free port. A 200 sends the 8x8 PNG with its exact length; any
     * other status sends headers only, since a length of -1 means no body. Each request increments
     * hits.
     */
    private String serve(int status, AtomicInteger hits) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(status, status == 200 ? png.size() : -1);
            if (status == 200) exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png";
    }

    /**
     * The worker is single-threaded, so when the empty task finishes, every fetch submitted before
     * it has finished too. Idling then runs what those fetches posted back.
     */
    private void waitForFetches() throws Exception {
        imageFetcher.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsOneStyledMessageAtATimeAndDismissClearsIt() throws Exception {
        InAppMessageDialog dialog = show(message("top", null));
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(R.id.com_selvedex_inappmessage_slideup_textview);
        assertEquals("Hello", text.getText().toString());
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        assertEquals(View.TEXT_ALIGNMENT_CENTER, text.getRawTextAlignment());
        View frame = dialog.findViewById(R.id.com_selvedex_inappmessage_slideup_frame);
        assertEquals(Color.BLACK, ((ColorDrawable) frame.getBackground()).getColor());
        // align "top" gives TOP gravity; "bottom", at the end of the test, gives BOTTOM.
        assertEquals(Gravity.TOP, dialog.getWindow().getAttributes().gravity);
        assertTrue(logged("impression"));

        // A second show while the first dialog is on screen is refused, so the observer still
        // holds one dialog.
        show(message("bottom", null));
        assertEquals(1, observed.size());

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // A dismissal reports null to the observer and clears the shown flag.
        assertNull(observed.get(observed.size() - 1));
        assertFalse(InAppMessageManager.getInstance().isMessageShown.get());

        observed.clear();
        assertEquals(Gravity.BOTTOM, show(message("bottom", null)).getWindow().getAttributes().gravity);
    }

    @Test
    public void nullOrMalformedColourShowsNothing() throws Exception {
        InAppMessage message = message("top", null);
        message.textColor = null;
        assertNull(show(message));
        // A null colour and a five-digit colour each stop the show, and each logs a line naming
        // its exception.
        assertTrue(logged("nullPointerException"));

        message = message("top", null);
        message.backgroundColor = "#12345";
        assertNull(show(message));
        assertTrue(logged("illegalArgumentException"));
    }

    @Test
    public void missingImageIsDownloadedAndItsClickActionRuns() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        imageFetcher.putImage("c1", "portrait", serve(200, hits),
                "{\"id\":\"img\",\"type\":\"weblink\",\"arg\":\"https://example.com/offer\"}");
        InAppMessage message = message("top", null);
        message.portraitImage = null;

        InAppMessageDialog dialog = show(message);
        // Until the fetch finishes, the progress layout is showing.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.com_adbirx_inappmessage_slideup_progressbar_layout).getVisibility());
        waitForFetches();

        View image = dialog.findViewById(R.id.com_selvedex_inappmessage_slideup_imageview);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertTrue(message.isPortraitImageDownloaded());
        // A single request: the bitmap is fetched once and then kept.
        assertEquals(1, hits.get());

        // The image click uses the click action stored with the image in the fetcher, not the
        // message's action, which is null here.
        image.performClick();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("https://example.com/offer", started.getDataString());
        assertEquals(List.of("img weblink https://example.com/offer"), dispatched);
    }

    @Test
    public void fallbackShowsAfterThreeFailedFetches() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        imageFetcher.putImage("c1", "portrait", serve(404, hits), null);
        InAppMessage message = message("top", null);
        message.portraitImage = null;

        InAppMessageDialog dialog = show(message);
        // Each round lets the pending fetch finish, then advances the main clock by 3000 ms so the
        // next attempt can run. Three 404s end with the fallback image showing instead of the
        // spinner.
        for (int i = 0; i < 3; i++) {
            waitForFetches();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        }
        waitForFetches();

        assertEquals(3, hits.get());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.com_selvedex_inappmessage_slideup_default_imageview_layout).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.com_adbirx_inappmessage_slideup_progressbar_layout).getVisibility());
    }

    @Test
    public void tapRunsCloseAndWeblinkActions() throws Exception {
        InAppMessageDialog dialog = show(message("top", "{\"id\":\"a1\",\"type\":\"close\"}"));
        // A 1-pixel move stays within the touch slop, so it is a tap. The close action dismisses
        // the dialog and is dispatched as "a1 close null", with the missing arg printed as null.
        touch(dialog, 20, 21);
        assertFalse(dialog.isShowing());
        assertTrue(logged("click"));
        assertEquals(List.of("a1 close null"), dispatched);

        observed.clear();
        dialog = show(message("top", "{\"id\":\"a2\",\"type\":\"weblink\",\"arg\":\"https://example.com/\"}"));
        // A tap on a weblink starts an ACTION_VIEW intent for the action's arg.
        touch(dialog, 20, 20);
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/", started.getDataString());
    }

    @Test
    public void swipeTowardTheEdgeDismissesAndUnknownActionOnlyLogs() throws Exception {
        // With the unknown type "bogus", a tap only logs: it neither dismisses nor dispatches.
        InAppMessageDialog dialog = show(message("bottom", "{\"id\":\"a3\",\"type\":\"bogus\"}"));
        touch(dialog, 20, 20);
        assertTrue(dialog.isShowing());
        assertTrue(logged("unknown button action"));
        // On a bottom banner, a 10-pixel move up goes away from the edge and does not dismiss.
        touch(dialog, 20, 10);
        assertTrue(dialog.isShowing());

        // 200 pixels down, toward the bottom edge: (220 − 20) × 1 = 200 > 0, so the banner is
        // dismissed and the observer gets null.
        touch(dialog, 20, 220);
        assertFalse(dialog.isShowing());
        assertNull(observed.get(observed.size() - 1));
        assertTrue(dispatched.isEmpty());
    }
}
