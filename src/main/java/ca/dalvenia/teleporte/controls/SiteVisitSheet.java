/*
 * Wraps a bottom sheet inflated into a host activity that shows a one-line message with a leading
 * icon. The constructor inflates the layout, wraps it in a BottomSheetBehavior and starts it
 * hidden. Callers then set the text with setMessage and call toggle(true), which expands the sheet
 * and schedules a timer task that hides it again on the UI thread.
 */
package ca.dalvenia.teleporte.controls;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;

import java.util.Timer;
import java.util.TimerTask;

public class SiteVisitSheet {
    ////////////////////// Instance Fields //////////////////////

    private final Activity activity;
    private final BottomSheetBehavior bottomSheetBehavior;
    private final LinearLayout layout;
    /**
     * Pending auto-hide task from the last display; replaced each time the sheet is shown.
     */
    private TimerTask hideTask;

    ////////////////////// Constructors //////////////////////

    public SiteVisitSheet(Activity activity, ViewGroup container) {
        this.activity = activity;

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflating with a non-null container attaches the sheet to it, which is why the lookup
        // below can go through the activity; the container must already be in the activity's view
        // hierarchy.
        inflater.inflate(R.layout.sheet_site_visit, container);

        this.layout = (LinearLayout) activity.findViewById(R.id.site_visit_sheet_layout);

        // BottomSheetBehavior.from throws if the layout is not a CoordinatorLayout child whose
        // layout params carry a BottomSheetBehavior.
        bottomSheetBehavior = BottomSheetBehavior.from(layout);
        // Starts hidden, so the sheet appears only after toggle(true).
        toggle(false);
    }

    ////////////////////// Instance Methods //////////////////////

    public void setMessage(String message, int drawableResId) {
        TextView tvMessage = (TextView) layout.findViewById(R.id.tvSiteVisitSheetMessage);
        // The icon is resolved even when the text view is missing, so an unknown resource id fails
        // here either way.
        Drawable icon = this.activity.getResources().getDrawable(drawableResId);

        if(tvMessage != null){
            tvMessage.setText(message);
            tvMessage.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            // Places the icon on the left edge at its own intrinsic size, with no drawable on the
            // other sides.
            tvMessage.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
    }

    public void setMessage(int stringId, int drawableResId) {
        this.setMessage(activity.getString(stringId), drawableResId);
    }

    public void toggle(boolean show) {
        if (bottomSheetBehavior == null) {
            return;
        }
        if (show) {
            this.displayBottomSheet();
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * Displays (expands) the {@link #bottomSheetBehavior} for a specified
     * amount of time.
     *
     * <p>
     * The default time is {@code 5} seconds.
     */
    private void displayBottomSheet() {
        long timeInterval = 5000L;

        // Cancels the previous timer if it has not been autonomously expired in order to
        // display the new information.
        if (this.hideTask != null && this.hideTask.scheduledExecutionTime() != 0) {
            this.hideTask.cancel();
        }

        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        this.hideTask = new TimerTask() {
            @Override
            public void run() {
                // The Timer thread cannot touch views, so the hide is posted to the UI thread.
                activity.runOnUiThread(() -> bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN));
            }
        };

        // Each display creates a new Timer; its task hands the hiding to the UI thread.
        new Timer().schedule(hideTask, timeInterval);
    }

    public boolean isSiteVisitSheetShowing() {
        // Only the fully expanded state counts; collapsed, dragging or settling all report false.
        return this.bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }
}
