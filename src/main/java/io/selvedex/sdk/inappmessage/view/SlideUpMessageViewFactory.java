/*
 * Builds and shows a slide-up banner dialog for an in-app message, doing all view work inside a
 * runnable posted to the activity's UI thread. show inflates the layout, stops if
 * InAppMessageManager's shared isMessageShown flag is already set, then sets the click action,
 * text styling and window placement before showing the dialog. After a successful show it sets the
 * flag, sends an impression event and hands the dialog to the caller's observer. bindImage shows
 * the bitmap for the current orientation, or a progress bar plus a CountDownTimer that retries the
 * download on the fetcher's executor and rebinds on the UI thread. onDismiss clears the flag,
 * stops the timer and reports null to the observer.
 */
package io.selvedex.sdk.inappmessage.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ClickActionHandler;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.configuration.ConfigurationController;
import io.selvedex.sdk.domain.model.LogEvent;
import io.selvedex.sdk.inappmessage.manager.InAppMessageManager;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SlideUpMessageViewFactory implements InAppMessageViewFactory {

    final private String alignment = "top";

    ImageFetcher imageFetcher;
    private List<IObserver<LogEvent>> observers;
    /**
     * Shared by the UI thread (bindImage, onDismiss, image clicks) and the fetch task on the
     * executor thread, so it is volatile and each reader copies or null-checks it before
     * cancelling; null means no retry cycle is active.
     */
    volatile CountDownTimer countDownTimer;

    /**
     * The observer list starts with the ConfigurationController singleton, so every impression and
     * click LogEvent built here reaches it.
     */
    public SlideUpMessageViewFactory(ImageFetcher imageFetcher) {
        this.observers = new ArrayList<>();
        ConfigurationController configuration = ConfigurationController.getInstance();
        this.observers.add(configuration);
        this.imageFetcher = imageFetcher;
    }

    @Override
    public final void show(final Activity activity, final InAppMessage inAppMessageData, final IObserver<InAppMessageDialog> dialogObserver) {
        // Inflated with no parent before the UI post; setContentView attaches it to the dialog,
        // and the click and image lambdas below capture this same view.
        View view = activity.getLayoutInflater().inflate(R.layout.layout_slideup_message, null);

        activity.runOnUiThread(() -> {

            // Checked inside the UI runnable, so two show calls are handled one after another on
            // the UI thread: the second sees the flag that the first sets after a successful
            // dialog.show.
            if (InAppMessageManager.getInstance().isMessageShown.get()) {
                AbxLog.d("InAppMessage already shown", true);
                return;
            }

            try {
                final InAppMessageDialog dialog = new InAppMessageDialog(activity);

                dialog.setContentView(view);
                dialog.setCanceledOnTouchOutside(false);
                // Cancel and dismiss both route to onDismiss, which tolerates running twice: the
                // flag is simply set false again, the timer is null-checked, and the observer gets
                // null again.
                dialog.setOnCancelListener((dialogInterface) -> onDismiss(dialogObserver));
                dialog.setOnDismissListener((dialogInterface) -> onDismiss(dialogObserver));

                // Orientation decides which bitmap bindImage binds and which image fields the
                // impression event reports.
                boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

                bindImage(view, isPortrait, inAppMessageData, dialog, activity);

                // Fallback action that only logs; it stays in place when the click action type
                // matches none of the known values, and the touch listener still receives it.
                Runnable onClickAction = () -> AbxLog.d("StickyBanner : unknown button action", true);

                // Here we assign what exactly should happen when we click on the in-app message.
                if (ActionType.CLOSE.value.equals(inAppMessageData.getClickActionType())) {
                    // Dismiss runs first, so onDismiss has already cleared the shown flag and the
                    // retry timer before the click event is logged and the dispatcher is called
                    // with the raw id, type and arg.
                    onClickAction = () -> {

                        dialog.dismiss();
                        HashMap<String, Object> keys = new HashMap<>();
                        keys.put("abx:gf:event_type", EventType.CLICK.value);
                        keys.put("abx:gf:campaign_id", inAppMessageData.campaignId);
                        keys.put("abx:gf:action_id", inAppMessageData.getClickActionId());
                        notifyObservers(new LogEvent("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(keys, CommonUtils.FixType.PREFIX), 0L, 0L));

                        ClickActionHandler.Dispatcher.getInstance().dispatch(inAppMessageData.getClickActionId(), inAppMessageData.getClickActionType(), inAppMessageData.getClickActionArg(), true);
                    };
                } else if (ActionType.DEEPLINK_AND_CLOSE.value.equals(inAppMessageData.getClickActionType()) || ActionType.WEBLINK.value.equals(inAppMessageData.getClickActionType()) || ActionType.WEBLINK_AND_CLOSE.value.equals(inAppMessageData.getClickActionType())) {
                    // For deeplink and weblink types the arg is opened as an ACTION_VIEW URI
                    // through the view's context; this lambda never dismisses the dialog, and the
                    // dispatcher still receives the action type afterwards.
                    onClickAction = () -> {
                        String url = inAppMessageData.getClickActionArg();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        HashMap<String, Object> keys = new HashMap<>();
                        keys.put("abx:gf:event_type", EventType.CLICK.value);
                        keys.put("abx:gf:campaign_id", inAppMessageData.campaignId);
                        keys.put("abx:gf:action_id", inAppMessageData.getClickActionId());
                        notifyObservers(new LogEvent("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(keys, CommonUtils.FixType.PREFIX), 0L, 0L));
                        try {
                            view.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // A URL with no matching activity is only logged; the dispatch below
                            // still runs.
                            AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + url, true);
                        }
                        ClickActionHandler.Dispatcher.getInstance().dispatch(inAppMessageData.getClickActionId(), inAppMessageData.getClickActionType(), inAppMessageData.getClickActionArg(), true);
                    };
                } else {
                    AbxLog.d("StickyBannerMessageViewFactory: unknown button action '" + inAppMessageData.getClickActionType() + "'", true);
                }

                // Set the text and styling.
                TextView messageTextView = view.findViewById(R.id.com_selvedex_inappmessage_slideup_textview);
                messageTextView.setText(inAppMessageData.text);
                // A null color ends in the NullPointerException catch below, a malformed one in
                // the IllegalArgumentException catch.
                messageTextView.setTextColor(Color.parseColor(inAppMessageData.textColor));
                // setTextAlignment needs API 17; on older releases, and for any textAlign other
                // than the three matched values, the layout's own alignment stays. RIGHT and LEFT
                // map to view end and start, so they swap in right-to-left layouts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (TextAlign.CENTER.value.equals(inAppMessageData.textAlign)) {
                        messageTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else if (TextAlign.RIGHT.value.equals(inAppMessageData.textAlign)) {
                        messageTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                    } else if (TextAlign.LEFT.value.equals(inAppMessageData.textAlign)) {
                        messageTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    }
                }
                LinearLayout frameLayout = view.findViewById(R.id.com_selvedex_inappmessage_slideup_frame);
                // A missing or malformed background color is caught like the text color, ending
                // the runnable before dialog.show, so no impression is sent and the shown flag
                // stays false.
                frameLayout.setBackgroundColor(Color.parseColor(inAppMessageData.backgroundColor));

                // Place the banner at the top or bottom of the screen (default bottom).
                if ("top".equals(inAppMessageData.position.optString("align"))) {
                    Window window = dialog.getWindow();
                    window.getAttributes().windowAnimations = R.style.TopSlideUpAnimation;
                    // Touches on the window's decor view go to this listener, which is given the
                    // factory, dialog, observer and the click action chosen above.
                    window.getDecorView().setOnTouchListener(new TopSlideUpTouchListener(this, dialog, dialogObserver, onClickAction));
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.gravity = Gravity.TOP;
                    // With dimming cleared and FLAG_NOT_TOUCH_MODAL set, touches outside the
                    // banner's window pass to the activity beneath, so the activity stays usable
                    // and visible while the banner shows.
                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                } else {
                    Window window = dialog.getWindow();
                    window.getAttributes().windowAnimations = R.style.BottomSlideUpAnimation;
                    window.getDecorView().setOnTouchListener(new BottomSlideUpTouchListener(this, dialog, dialogObserver, onClickAction));
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.gravity = Gravity.BOTTOM;
                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                }

                dialog.show();
                // If the dialog failed to appear, the method returns before setting the shown
                // flag, logging an impression or notifying the observer.
                if (!dialog.isShowing()) {
                    return;
                }
                InAppMessageManager.getInstance().isMessageShown.set(true);

                HashMap<String, Object> keys = new HashMap<>();
                keys.put("abx:gf:event_type", EventType.IMPRESSION.value);
                keys.put("abx:gf:campaign_id", inAppMessageData.campaignId);
                // Image keys are added only when the bitmap for the current orientation already
                // exists at show time; a banner still waiting on its download reports no image
                // fields.
                if (isPortrait) {
                    if (inAppMessageData.portraitImage != null) {
                        keys.put("abx:gf:image_url", inAppMessageData.portraitImageUrl);
                        keys.put("abx:gf:is_image_downloaded", inAppMessageData.isPortraitImageDownloaded());
                        // From KitKat the allocation size is reported, which can exceed the pixel
                        // size when a bitmap reuses a larger buffer; for example a 100x50
                        // ARGB_8888 bitmap gives getByteCount 100*50*4 = 20000 bytes.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            keys.put("abx:gf:image_size", inAppMessageData.portraitImage.getAllocationByteCount());
                        } else
                            keys.put("abx:gf:image_size", inAppMessageData.portraitImage.getByteCount());
                    }
                } else {
                    if (inAppMessageData.landscapeImage != null) {
                        keys.put("abx:gf:image_url", inAppMessageData.landscapeImageUrl);
                        keys.put("abx:gf:is_image_downloaded", inAppMessageData.isLandscapeImageDownloaded());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            keys.put("abx:gf:image_size", inAppMessageData.landscapeImage.getAllocationByteCount());
                        } else
                            keys.put("abx:gf:image_size", inAppMessageData.landscapeImage.getByteCount());
                    }
                }

                notifyObservers(new LogEvent("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(keys, CommonUtils.FixType.PREFIX), 0L, 0L));
                // The observer receives the live dialog only after the impression is logged;
                // onDismiss later sends it null.
                dialogObserver.update(dialog);
            } catch (NullPointerException e) {
                // Only these two exception types are caught; each ends the runnable after logging,
                // leaving whatever views and listeners were already set.
                AbxLog.d("CreateInAppMessage : nullPointerException\n " + e, true);
            } catch (IllegalArgumentException e) {
                AbxLog.d("CreateInAppMessage : illegalArgumentException\n " + e, true);
            }

        });

    }

    /**
     * Switches between three sibling views, namely the image, a progress bar and a fallback frame,
     * so exactly one is visible. Called from show, from a successful retry, and from a tap on the
     * fallback frame.
     */
    private void bindImage(View view, boolean isPortrait, final InAppMessage inAppMessageData, final InAppMessageDialog dialog, final Activity context) {
        Bitmap bitmap;
        if (isPortrait)
            bitmap = inAppMessageData.portraitImage;
        else
            bitmap = inAppMessageData.landscapeImage;

        // Image, loading indicator and fallback image views.
        ImageView imageView = view.findViewById(R.id.com_selvedex_inappmessage_slideup_imageview);
        FrameLayout progressBarLayout = view.findViewById(R.id.com_adbirx_inappmessage_slideup_progressbar_layout);
        FrameLayout defaultImageFrameLayout = view.findViewById(R.id.com_selvedex_inappmessage_slideup_default_imageview_layout);

        if (bitmap == null) {
            // No image yet: show the progress bar and retry the download while the dialog is showing.
            progressBarLayout.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            defaultImageFrameLayout.setVisibility(View.GONE);
            // 9000 ms total with a 3000 ms interval gives ticks at about 0, 3000 and 6000 ms, so
            // up to three fetch attempts before onFinish shows the fallback at 9000 ms.
            countDownTimer = new CountDownTimer(9000, 3000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // No fetch is queued once the dialog is gone, so a dismissed banner stops
                    // downloading.
                    if (dialog == null || !dialog.isShowing()) return;

                    imageFetcher.executor.submit(() -> {
                        // The task can sit in the executor queue; by the time it runs, a prior
                        // success or onDismiss may have cleared the field, and then the fetch is
                        // skipped.
                        if (countDownTimer == null) return;

                        HashMap<String, Object> imageData = imageFetcher.fetchImage(inAppMessageData.campaignId, isPortrait ? "portrait" : "landscape", true);
                        // A null result leaves everything unchanged, and the next tick tries
                        // again.
                        if (imageData != null) {
                            if (isPortrait) {
                                inAppMessageData.portraitImage = (Bitmap) imageData.get(ImageInfoKey.IMAGE_BITMAP.key);
                                inAppMessageData.portraitImageUrl = (String) imageData.get(ImageInfoKey.IMAGE_URL.key);
                                inAppMessageData.portraitImageDownloaded = (Boolean) imageData.get(ImageInfoKey.IS_DOWNLOADED.key);
                            } else {
                                inAppMessageData.landscapeImage = (Bitmap) imageData.get(ImageInfoKey.IMAGE_BITMAP.key);
                                inAppMessageData.landscapeImageUrl = (String) imageData.get(ImageInfoKey.IMAGE_URL.key);
                                inAppMessageData.landscapeImageDownloaded = (Boolean) imageData.get(ImageInfoKey.IS_DOWNLOADED.key);
                            }
                            // The image's click action is also replaced from the fetched data, so
                            // the rebind below attaches the click listener for it.
                            inAppMessageData.setImageClickAction((String) imageData.get(ImageInfoKey.CLICK_ACTION.key));
                            // Rebinding on the UI thread with the new bitmap reaches the else
                            // branch, which hides the progress bar and shows the image.
                            context.runOnUiThread(() -> bindImage(view, isPortrait, inAppMessageData, dialog, context));
                            // cancel if timer is not null; read once, as the UI thread may clear
                            // the field meanwhile
                            CountDownTimer timer = countDownTimer;
                            if (timer != null) {
                                timer.cancel();
                                countDownTimer = null;
                            }
                        }
                    });
                }

                @Override
                public void onFinish() {
                    // If the dialog is still up after the retries, the progress bar gives way to
                    // the fallback frame; tapping it calls bindImage again, which with a
                    // still-missing bitmap starts a fresh nine-second cycle.
                    if (dialog != null && dialog.isShowing()) {
                        context.runOnUiThread(() -> {
                            defaultImageFrameLayout.setVisibility(View.VISIBLE);
                            progressBarLayout.setVisibility(View.GONE);
                            imageView.setVisibility(View.GONE);
                        });
                        defaultImageFrameLayout.setOnClickListener(clickedView -> {
                            context.runOnUiThread(() -> bindImage(view, isPortrait, inAppMessageData, dialog, context));
                        });
                    }
                    this.cancel();
                }
            }.start();
        } else {
            // A bitmap is present, so any retry cycle still running is stopped before the image is
            // shown.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }

            progressBarLayout.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            defaultImageFrameLayout.setVisibility(View.GONE);
            imageView.setImageBitmap(bitmap);
            // A click listener is attached only when an image action id exists; otherwise the
            // image is not clickable.
            if (inAppMessageData.getImageClickActionId() != null) {
                imageView.setOnClickListener(new InAppMessageViewFactory.ImageClickListener(inAppMessageData.campaignId, inAppMessageData.getImageClickActionId(), inAppMessageData.getImageClickActionType(), inAppMessageData.getImageClickActionArg(), dialog, () -> {
                    HashMap<String, Object> keys = new HashMap<>();
                    keys.put("abx:gf:action_id", inAppMessageData.getImageClickActionId());
                    keys.put("abx:gf:event_type", EventType.CLICK.value);
                    keys.put("abx:gf:campaign_id", inAppMessageData.campaignId);
                    notifyObservers(new LogEvent("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(keys, CommonUtils.FixType.PREFIX), 0L, 0L));

                    // For the four close-type actions, the retry timer is cancelled here as well,
                    // since the dialog is expected to close.
                    if (ActionType.CLOSE.value.equals(inAppMessageData.getImageClickActionType()) || ActionType.WEBLINK_AND_CLOSE.value.equals(inAppMessageData.getImageClickActionType()) || ActionType.DEEPLINK_AND_CLOSE.value.equals(inAppMessageData.getImageClickActionType()) || ActionType.DONT_SHOW_ME_TODAY_AND_CLOSE.value.equals(inAppMessageData.getImageClickActionType())) {
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                    }
                }, imageFetcher));
            }
        }
    }

    /**
     * Releases the manager's shown flag so a later show can proceed, stops any retry timer so no
     * more fetches are queued, and tells the observer no dialog is active.
     */
    final void onDismiss(IObserver<InAppMessageDialog> dialogObserver) {
        InAppMessageManager.getInstance().isMessageShown.getAndSet(false);

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (dialogObserver != null) dialogObserver.update(null);
    }

    /**
     * Delivers the event to each observer in list order on the calling thread; a throwing observer
     * stops delivery to those after it.
     */
    private void notifyObservers(LogEvent domainEvent) {
        for (IObserver<LogEvent> o : this.observers) {
            o.update(domainEvent);
        }
    }

}
