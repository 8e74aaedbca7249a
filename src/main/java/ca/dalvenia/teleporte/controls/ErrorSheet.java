/*
 * Bottom sheet for error messages, inflated once into a container and driven by
 * BottomSheetBehavior. It starts hidden; toggle expands or hides it, and setMessage fills its
 * text. A click hides the sheet when autoDismiss is on and then tells the callback, while sliding
 * fully down reports hidden.
 */
package ca.dalvenia.teleporte.controls;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Bottom sheet that shows an error message.
 * It is inflated once into the given container, then
 * updated through setMessage and shown or hidden through toggle.
 */

public class ErrorSheet implements View.OnClickListener {
    private final BottomSheetBehavior bottomSheetBehavior;
    private final Activity activity;
    private final LinearLayout layout;
    private Callback callback = null;
    private boolean autoDismiss = true;

    public interface Callback {
        void hidden();
        void clicked();
    }

    public ErrorSheet(Activity activity, ViewGroup topContainer) {
        this.activity = activity;
        activity.getLayoutInflater().inflate(R.layout.sheet_error, topContainer);
        // The layout is found through the activity rather than the container, so the container
        // must belong to the activity's window.
        layout = activity.findViewById(R.id.error_sheet_layout);
        // BottomSheetBehavior.from throws unless the layout is a direct child of a
        // CoordinatorLayout and uses the bottom-sheet behavior.
        bottomSheetBehavior = BottomSheetBehavior.from(layout);
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);
        layout.setClickable(true);
        layout.setOnClickListener(this);
        toggle(false); // Start by hiding
    }

    @Override
    public void onClick(View v) {
        // The sheet hides before the callback runs; with autoDismiss off, it stays open after a
        // click.
        if (autoDismiss) {
            toggle(false);
        }
        if (callback != null) {
            callback.clicked();
        }
    }

    public void setCallback(Callback cb) {
        callback = cb;
    }

    public void setMessage(String message) {
        TextView tv = layout.findViewById(R.id.tvErrorSheetMessage);
        // When the inflated layout has no message view, the text is dropped silently.
        if (tv != null) {
            tv.setText(message);
        }
    }

    public void setMessage(int resId) {
        setMessage(activity.getString(resId));
    }

    public void setAutoDismiss(boolean auto) {
        autoDismiss = auto;
    }

    // Expand or hide the sheet
    public void toggle(boolean show) {
        if (bottomSheetBehavior == null) {
            return;
        }
        if (show) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * This field initializer runs before the constructor body, so the callback already exists when
     * the constructor registers it.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
            // Offsets of -1 or less mean the sheet has slid fully out of view, which is when
            // hidden is reported; state changes alone report nothing.
            if (slideOffset <= -1.0f) {
                if (callback != null) {
                    callback.hidden();
                }
            }
        }
    };
}
