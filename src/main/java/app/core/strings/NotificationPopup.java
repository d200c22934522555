/*
 * Shows up to three notification banners in one shared popup window placed below the current
 * activity's toolbar. showNotifications posts its work to the main looper, fills the preset banner
 * views from each item's payload (icon, button or link, message, progress bar), hides the unused
 * slots, and then shows, repositions or resizes popupWindow. popupWindow, notificationViews,
 * application and anchorView are public fields that are not set here, so they must be assigned
 * before items are shown. popupRootView and forceReposition carry state between calls and decide
 * when the popup is shown again. A null or empty list dismisses the popup, and each banner button
 * or link removes its notification from StationCache by key.
 */
package app.core.strings;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.cache.StationCache;
import app.core.AppFacade;
import app.notification.model.NotificationItem;
import app.notification.model.NotificationPayload;

import com.melbevan.application.FordApplication;
import com.melbevan.mfm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificationPopup {

    /**
     * Created by the first getInstance call and shared after that.
     */
    public static NotificationPopup instance = null;
    /**
     * Filled by the constructor with the same three ARGB entries that ColorRegistry uses.
     */
    public static Map<String,Integer> colorMap = new HashMap<>();

    /**
     * When null, banners are still filled, but nothing is shown, moved or resized.
     */
    public PopupWindow popupWindow = null;
    /**
     * Must hold at least three banner views, because indexes 0 to 2 are shown or hidden.
     */
    public ArrayList<View> notificationViews = null;
    /**
     * Allows the popup to appear on its own: before API 25 when it is not already showing, and
     * from API 25 when the root view has changed.
     */
    public boolean autoShow = true;
    /**
     * Set by updateNotifications while the popup is visible; it forces a dismiss and re-show and
     * is cleared after the next placement.
     */
    public boolean forceReposition = false;
    public boolean hasNotifications = false;
    public FordApplication application = null;
    /**
     * Root view the popup was last placed over; from API 25 a different root view causes a
     * re-show.
     */
    public View popupRootView = null;
    /**
     * Its measured height becomes the popup height, and before API 25 it is also the anchor for
     * showAtLocation.
     */
    public View anchorView;

    public static NotificationPopup getInstance() {
        if (instance == null) {
            instance = new NotificationPopup();
        }
        return instance;
    }

    public NotificationPopup() {
        colorMap.put("blue",0xFF0000FF);
        colorMap.put("green",0xFF00FF00);
        colorMap.put("red", 0xFFFF0000);
    }

    public void dismiss() {
        // Clearing this makes the next showNotifications on API 25 or later treat the current root
        // view as new and show the popup again.
        this.popupRootView = null;

        if (this.popupWindow != null) {
            if (this.popupWindow.isShowing()) {
                this.popupWindow.dismiss();
            }
        }

    }

    /**
     * Shows the list again; a popup that is already showing is placed anew (the offset may have
     * changed).
     */
    public void updateNotifications(ArrayList<NotificationItem> notifications) {
        // Only a visible popup gets the flag; a hidden one follows the normal autoShow rules.
        if (this.popupWindow != null && this.popupWindow.isShowing()) {
            this.forceReposition = true;
        }
        showNotifications(notifications);
    }

    // Determine if the current activity is a PIN activity. We do not want to show banners while the
    // PIN is active.
    public final boolean isPinFlowActivity(Activity activity) {
        // When this returns true, the popup is not shown and the final size update is skipped.
        return activity instanceof com.melbevan.mfm.activities.PinActivity           || // setting PIN
                activity instanceof com.melbevan.mfm.activities.PinCheckActivity      || // entering PIN
                activity instanceof com.melbevan.mfm.activities.PinSuccessActivity    || // PIN is saved
                activity instanceof com.melbevan.mfm.activities.BiometricSetActivity;    // setting fingerprint
    }

    public void showNotifications(final ArrayList<NotificationItem> notifications) {
        // The list is read when the runnable runs, not when it is posted, so changes the caller
        // makes before then are what gets shown.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // Holds the notifOffset of the last banner filled and is used in
                // density-independent pixels when there is no toolbar.
                int offset = 0;
                if ((notifications != null) && (!notifications.isEmpty())) {

                    int count = notifications.size();

                    // Limit the number of notifications displayed to a max of 3
                    if (count > 3) {
                        count = 3;
                    }

                    int i = 0;

                    for (i = 0; i < count; i++) {
                        View view = notificationViews.get(i);
                        view.setVisibility(View.VISIBLE);

                        final NotificationItem item = notifications.get(i);
                        // The payload is read without a null check, so every item needs one.
                        NotificationPayload payload = item.payload;
                        // A missing or unknown type takes each switch's default branch.
                        final int typeOrdinal = (payload.type == null) ? -1 : payload.type.ordinal();
                        // Null, TRUE and FALSE each lead to different button and link handling
                        // below.
                        final Boolean dismissable = payload.dismissable;
                        final String redirect = payload.redirect;
                        offset = payload.notifOffset;
                        // Types 3 to 5 and 7 to 9 keep this error icon; the other cases replace
                        // it.
                        int iconResId = R.drawable.ic_warning_error;

                        // icon
                        switch (typeOrdinal) {
                            case 0:
                                // progress
                                iconResId = R.drawable.ic_information_progress;
                                break;
                            case 1:
                                iconResId = R.drawable.ic_confirmed_success;
                                break;
                            case 2:
                                // error
                                iconResId = R.drawable.ic_information_error;
                                break;
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 8:
                            case 9:
                                break;
                            case 6:
                            case 10:
                                // success
                                iconResId = R.drawable.ic_information_success;
                                break;
                            case 11:
                                iconResId = R.drawable.ic_information_warning;
                                break;
                            case 12:
                                iconResId = R.drawable.ic_star_warning;
                                break;
                            default:
                                // do not display icon
                                iconResId = -1;
                                break;
                        }

                        ImageView icon = view.findViewById(R.id.notificationIcon);
                        if (iconResId != -1) {
                            icon.setVisibility(View.VISIBLE);
                            icon.setImageResource(iconResId);
                        } else {
                            icon.setVisibility(View.GONE);
                        }

                        /**
                         * This section modifies the banner based on the notification type,
                         * redirect, and dismissable settings.
                         */
                        Button button = view.findViewById(R.id.notificationButton);
                        TextView link = view.findViewById(R.id.notificationLink);
                        // OR-ing the flag keeps the underline in place when the same view is
                        // filled again.
                        link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        String buttonText = null; // text displayed on the button
                        // Throws if the I18nFacade singleton has not been assigned.
                        I18nFacade i18n = I18nFacade.getInstance();
                        // button text (Vs. link)
                        switch (typeOrdinal) {
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 11:
                                buttonText = i18n.translate("global:notifications.viewMore");
                                break;
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                buttonText = i18n.translate("global:notifications.dismiss");
                                break;
                            case 12:
                                buttonText = i18n.translate("global:notifications.learnMore");
                                break;
                        }
                        // The same dismiss text labels the link and, in the button-only branch, a
                        // dismissable button.
                        String linkText = i18n.translate("global:notifications.dismiss");

                        // With no redirect or no button text, only the button is shown. Its label
                        // is the dismiss text when dismissable is TRUE, otherwise buttonText.
                        // Either way a click removes the notification by item key.
                        if (redirect == null || buttonText == null) {
                            link.setVisibility(View.GONE);
                            button.setVisibility(View.VISIBLE);
                            // if the notification is dismissable
                            if (Boolean.TRUE.equals(dismissable)) {
                                button.setText(linkText);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        StationCache.getInstance().removeNotification(item.key);
                                    }
                                });
                            } else {
                                button.setText(buttonText);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        StationCache.getInstance().removeNotification(item.key);
                                    }
                                });
                            }
                        } else {
                            // With both a redirect and button text, the button navigates and the
                            // link handles dismissal.
                            button.setVisibility(View.VISIBLE);
                            button.setText(buttonText);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Navigation runs first, then the notification is removed from
                                    // the cache.
                                    AppFacade.staticGotoPage(redirect);
                                    StationCache.getInstance().removeNotification(item.key);
                                }
                            });

                            // create the dismiss link text
                            if (Boolean.FALSE.equals(dismissable)) {
                                link.setVisibility(View.GONE);
                            } else {
                                link.setVisibility(View.VISIBLE);
                                link.setText(linkText);
                                link.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        StationCache.getInstance().removeNotification(item.key);
                                    }
                                });
                            }
                        }

                        // set the title or message
                        TextView notificationMessage = view.findViewById(R.id.notificationMessage);
                        notificationMessage.setText(item.title);

                        ProgressBar progressBar = view.findViewById(R.id.notificationProgress);

                        // A null progress means a finished or static banner; a value means an
                        // ongoing task.
                        Integer progress = payload.progress;
                        // The bar's progress before this update is where the animation below
                        // starts.
                        int shownProgress = progressBar.getProgress();
                        // The animation below starts from shownProgress, so the value set here is
                        // quickly replaced as the animation runs.
                        progressBar.setProgress((progress != null) ? progress.intValue() : 0);

                        // Stays 0 for types other than 1 and 2, but the bar is invisible in those
                        // cases.
                        int color = 0;
                        if (progress == null) {
                            // if banner shows: success or failed, set progress to 100%
                            // reset the progress bar
                            progressBar.setVisibility(View.INVISIBLE);
                            // A full bar lets success (type 1) and error (type 2) show as a solid
                            // green or red strip.
                            progressBar.setProgress(100);
                            switch (typeOrdinal) {
                                case 1:
                                    color = NotificationPopup.this.application.getResources().getColor(R.color.colorNotifGreen);
                                    progressBar.setVisibility(View.VISIBLE);
                                    break;
                                case 2:
                                    color = NotificationPopup.this.application.getResources().getColor(R.color.colorNotifRed);
                                    progressBar.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    progressBar.setVisibility(View.INVISIBLE);
                                    break;
                            }
                            progressBar.getProgressDrawable().setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                        } else {
                            // banner shows a progress bar
                            progressBar.setVisibility(View.VISIBLE);
                            // The custom drawable is set again on every progress update.
                            progressBar.setProgressDrawable(NotificationPopup.this.application.getResources().getDrawable(R.drawable.custombar));
                            ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressBar, "progress",
                                    shownProgress, progress.intValue());
                            // For example, a bar showing 40 with a new progress of 70 animates
                            // from 40 to 70 over one second.
                            progressAnimator.setDuration(1000);
                            progressAnimator.start();
                        }
                    }

                    // Hides the unused slots; with two items, only slot 2 is hidden.
                    if (count < 3) {
                        while (count < 3) {
                            notificationViews.get(count).setVisibility(View.GONE);
                            count++;
                        }
                    }
                } else {
                    // Returning here leaves all positioning and resizing untouched.
                    NotificationPopup.this.dismiss();
                    return;
                }

                if (NotificationPopup.this.popupWindow != null) {
                    // The width is kept, and the height is re-measured from anchorView, or stays
                    // the popup's current height when there is no anchor.
                    int currentPopupWidth = NotificationPopup.this.popupWindow.getWidth();
                    int currentPopupHeight;

                    currentPopupHeight = NotificationPopup.this.popupWindow.getHeight();
                    if (NotificationPopup.this.anchorView != null) {
                        NotificationPopup.this.anchorView.invalidate();
                        NotificationPopup.this.anchorView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        currentPopupHeight = NotificationPopup.this.anchorView.getMeasuredHeight();
                    }

                    // Before API 25 the popup is anchored at anchorView and y is only the toolbar
                    // or offset; from API 25 it is anchored at the root view, and y also includes
                    // the status bar height.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) { // 25
                        Activity activity = NotificationPopup.this.application.currentActivity;
                        if (activity == null || NotificationPopup.this.popupWindow == null) {
                            return;
                        }
                        // && binds tighter than ||, so this reads as (not showing and autoShow) or
                        // forceReposition.
                        boolean showPopup = !NotificationPopup.this.popupWindow.isShowing() && NotificationPopup.this.autoShow || NotificationPopup.this.forceReposition;
                        if (showPopup) {
                            // A showing PopupWindow ignores showAtLocation, so it is dismissed
                            // first so the new position takes effect.
                            if (NotificationPopup.this.popupWindow.isShowing()) {
                                NotificationPopup.this.popupWindow.dismiss();
                            }
                            NotificationPopup.this.popupRootView = activity.getWindow().getDecorView().getRootView();
                            Toolbar toolbar = NotificationPopup.this.popupRootView.findViewById(R.id.tool_bar);
                            // For example, an offset of 8 at density 3.0 gives 24 px; a toolbar,
                            // when found, replaces this with its own height.
                            float y = offset * NotificationPopup.this.application.getResources().getDisplayMetrics().density;
                            if (toolbar != null) {
                                y = toolbar.getHeight();
                            }
                            // On PIN screens the popup has already been dismissed and is not shown
                            // again, though popupRootView is still recorded.
                            if (!NotificationPopup.this.isPinFlowActivity(activity)) {
                                NotificationPopup.this.popupWindow.showAtLocation(NotificationPopup.this.anchorView, Gravity.TOP | Gravity.LEFT, 0, (int) y);
                            }
                            // The flag is cleared even when a PIN screen prevented the show.
                            if (NotificationPopup.this.forceReposition) {
                                NotificationPopup.this.forceReposition = false;
                            }
                        }

                        // Skips the final size update on PIN screens.
                        if (NotificationPopup.this.isPinFlowActivity(activity)) {
                            return;
                        }
                    } else {
                        if ((NotificationPopup.this.application == null) || (NotificationPopup.this.application.currentActivity == null) || (NotificationPopup.this.popupWindow == null)) {
                            return;
                        }
                        Activity activity = NotificationPopup.this.application.currentActivity;
                        View rootView = activity.getWindow().getDecorView().getRootView();
                        boolean showPopup = false;
                        // The popup is shown again when the activity's root view differs from the
                        // last one, such as after switching activity or after dismiss cleared
                        // popupRootView.
                        if (rootView != null && NotificationPopup.this.autoShow && (NotificationPopup.this.popupRootView != rootView)) {
                            showPopup = true;
                        }

                        if (showPopup || NotificationPopup.this.forceReposition) {
                            if (NotificationPopup.this.popupWindow.isShowing()) {
                                NotificationPopup.this.popupWindow.dismiss();
                            }
                            NotificationPopup.this.popupRootView = rootView;

                            // The status bar height comes from the platform's own dimension
                            // resource.
                            int resourceId = NotificationPopup.this.application.getResources().getIdentifier("status_bar_height", "dimen", "android");
                            float statusBarOffset = application.getResources().getDimensionPixelSize(resourceId);
                            Toolbar toolbar = NotificationPopup.this.popupRootView.findViewById(R.id.tool_bar);
                            float screenOffset = offset * NotificationPopup.this.application.getResources().getDisplayMetrics().density;
                            if (toolbar != null) {
                                screenOffset = toolbar.getHeight();
                            }

                            // For example, a 72 px status bar plus a 168 px toolbar places the
                            // popup's top edge at y = 240.
                            float y = statusBarOffset + screenOffset;
                            if (!NotificationPopup.this.isPinFlowActivity(activity)) {
                                NotificationPopup.this.popupWindow.showAtLocation(rootView, Gravity.TOP | Gravity.LEFT, 0, (int) y);
                            }
                            if (NotificationPopup.this.forceReposition) {
                               NotificationPopup.this.forceReposition = false;
                            }
                        }

                        // Skips the final size update on PIN screens.
                        if (isPinFlowActivity(activity)) {
                            return;
                        }
                    }

                    // Reached only when neither branch returned early; it applies the kept width
                    // and the newly measured height.
                    NotificationPopup.this.popupWindow.update(currentPopupWidth, currentPopupHeight);
                }
            }
        });
    }

}
