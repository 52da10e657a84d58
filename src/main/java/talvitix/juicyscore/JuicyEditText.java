/*
 * An EditText that reports clipboard actions and reading signals. Cut, copy and paste from the
 * text context menu are forwarded with the clipboard text, first to the public listeners and then
 * to the internal one. Gaining focus closes the current reading interval, and each creation of the
 * context menu is counted. Listeners are notified only when the clipboard holds non-empty text.
 */
package talvitix.juicyscore;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class JuicyEditText extends EditText {

    /**
     * Public listeners, called in registration order before the internal one; a listener added
     * twice is called twice.
     */
    private List<OnCopyCutPasteListener> listeners = new ArrayList<>();
    /**
     * A single package-private slot: setting it replaces the previous listener, and null disables
     * it.
     */
    private OnCopyCutPasteListener internalListener;

    public JuicyEditText(Context context) {
        this(context, null);
    }

    public JuicyEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public JuicyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A missing or empty clip notifies no one, so listeners always receive a non-empty string; the
     * cut and paste variants behave the same way.
     */
    private void notifyCopy() {
        String clipText = getPrimaryClipText();
        if (!TextUtils.isEmpty(clipText)) {
            for (OnCopyCutPasteListener l : listeners) {
                l.onCopy(clipText);
            }
            if (internalListener != null) {
                internalListener.onCopy(clipText);
            }
        }
    }

    private void notifyCut() {
        String clipText = getPrimaryClipText();
        if (!TextUtils.isEmpty(clipText)) {
            for (OnCopyCutPasteListener l : listeners) {
                l.onCut(clipText);
            }
            if (internalListener != null) {
                internalListener.onCut(clipText);
            }
        }
    }

    private void notifyPaste() {
        String clipText = getPrimaryClipText();
        if (!TextUtils.isEmpty(clipText)) {
            for (OnCopyCutPasteListener l : listeners) {
                l.onPaste(clipText);
            }
            if (internalListener != null) {
                internalListener.onPaste(clipText);
            }
        }
    }

    /**
     * Only the first clip item's text is used. A missing clipboard service, an empty clip, or an
     * item without text gives null.
     */
    private String getPrimaryClipText() {
        ClipboardManager clipboard =
                (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clipData = clipboard.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() > 0) {
                CharSequence text = clipData.getItemAt(0).getText();
                if (!TextUtils.isEmpty(text)) {
                    return String.valueOf(text);
                }
            }
        }
        return null;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Only gaining focus counts; losing focus leaves the read timer running.
        if (focused)
            ReadDetector.reportReadTime();
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // With no listeners the clipboard is not read at all. On cut and copy listeners run after
        // the platform has put the selection on the clipboard, so they receive the selected text;
        // on paste they run before, so they receive the text about to be inserted.
        if (!listeners.isEmpty() || internalListener != null) {
            switch (id) {
                case android.R.id.cut:
                    boolean cut = super.onTextContextMenuItem(id);
                    notifyCut();
                    return cut;
                case android.R.id.copy:
                    boolean copied = super.onTextContextMenuItem(id);
                    notifyCopy();
                    return copied;
                case android.R.id.paste:
                    notifyPaste();
                    break;
                default:
                    break;
            }
        }
        // Paste, every other id, and all ids when no listener exists reach the platform here.
        return super.onTextContextMenuItem(id);
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        // Runs after the platform has built the menu, once for each creation.
        Juicyscore.onContextMenu();
    }

    @SuppressWarnings("unused")
    public void addOnCopyCutPasteListener(OnCopyCutPasteListener l) {
        listeners.add(l);
    }

    @SuppressWarnings("unused")
    public void removeOnCopyCutPasteListener(OnCopyCutPasteListener l) {
        // Removes only the first equal entry when a listener was added more than once.
        listeners.remove(l);
    }

    @SuppressWarnings("unused")
    public void clearOnCopyCutPasteListener() {
        // Clears the public listeners only; the internal listener stays.
        listeners.clear();
    }

    void setInternalOnCopyCutPasteListener(OnCopyCutPasteListener l) {
        internalListener = l;
    }

    public interface OnCopyCutPasteListener {
        void onCopy(String content);

        void onCut(String content);

        void onPaste(String content);
    }

    /**
     * No-op base, so a caller can override just the callbacks it needs.
     */
    public static class SimpleOnCopyCutPasteListener
            implements OnCopyCutPasteListener {

        @Override
        public void onCopy(String content) {

        }

        @Override
        public void onCut(String content) {

        }

        @Override
        public void onPaste(String content) {

        }
    }
}
