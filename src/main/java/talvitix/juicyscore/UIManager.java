/*
 * Public entry points that attach the button, scroll and motion detectors and that start a reading
 * interval. Views can be supplied singly, as arrays, as iterables or as whole view hierarchies.
 * The single, array and iterable overloads only loop and delegate, while the ViewGroup variants
 * walk the hierarchy recursively.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

public class UIManager {

    public static void AddButtonEventsDetector(Button button)
    {
        ButtonTouchDetector.attach(button);
    }

    public static void AddButtonEventsDetector(Button[] buttons)
    {
        for (Button b:buttons) {
            ButtonTouchDetector.attach(b);
        }
    }

    public static void AddButtonEventsDetector(Iterable<Button> buttons)
    {
        for (Button b:buttons) {
            ButtonTouchDetector.attach(b);
        }
    }

    /**
     * Descends depth-first through nested groups and attaches to every Button and ImageButton
     * below the group; the group passed in is not itself checked.
     */
    public static void AddButtonsEventsDetector(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);

            if (view instanceof Button)
                ButtonTouchDetector.attach(view);

            if (view instanceof ImageButton)
                ButtonTouchDetector.attach(view);

            if (view instanceof ViewGroup)
                AddButtonsEventsDetector((ViewGroup) view);
        }
    }

    public static void AddImageButtonEventsDetector(ImageButton button)
    {
        ButtonTouchDetector.attach(button);
    }

    public static void AddImageButtonEventsDetector(ImageButton[] buttons)
    {
        for (ImageButton b:buttons) {
            ButtonTouchDetector.attach(b);
        }
    }

    public static void AddImageButtonEventsDetector(Iterable<ImageButton> buttons)
    {
        for (ImageButton b:buttons) {
            ButtonTouchDetector.attach(b);
        }
    }

    public static void AddScrollEventsDetector(View view)
    {
        ScrollDetector.attach(view);
    }

    public static void AddScrollEventsDetector(View[] views)
    {
        for (View v:views) {
            ScrollDetector.attach(v);
        }
    }

    public static void AddScrollEventsDetector(Iterable<View> views)
    {
        for (View v:views) {
            ScrollDetector.attach(v);
        }
    }

    /**
     * Attaches to every descendant, groups included, but not to the group passed in. Each attach
     * adds its own observer listener, so calling this twice doubles the reports.
     */
    public static void AddScrollEventsDetectors(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);

            ScrollDetector.attach(view);

            if (view instanceof ViewGroup)
                AddScrollEventsDetectors((ViewGroup) view);
        }
    }

    /**
     * The caller must forward its touch events to onDispatchTouchEvent of the returned detector;
     * nothing is hooked up automatically.
     */
    public static MotionEventDetector CreateMotionDetector(Context context)
    {
        return new MotionEventDetector(context);
    }

    /**
     * Starts a reading interval without reporting one, so the next click or focus gain measures
     * from here.
     */
    public static void startReadContent()
    {
        ReadDetector.resetReadTimer();
    }
}
