/*
 * Manages a bottom sheet that subclasses show on an activity and hide again, and tells registered
 * subscribers when it expands or hides. The first show inflates the layout into the activity's
 * root view, wires the close button to hide and installs a state callback. Later shows reuse that
 * view and only expand it. Separate helpers post delayed requests to show or hide the soft
 * keyboard and record which one was asked for last.
 */
package ca.dalvenia.teleporte;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import ca.dalvenia.teleporte.service.utils.Logger;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;

public abstract class LockSheet {

    /**
     * Stays null until the first show, which is how shouldInflate decides whether the sheet still
     * has to be built.
     */
    protected View view;
    /**
     * Created in show from the include container and null before the first show, so
     * setBottomSheetState must not run earlier.
     */
    protected BottomSheetBehavior bottomSheetBehavior;

    /**
     * Set when a keyboard request is posted, not when the keyboard actually appears or goes away.
     */
    protected boolean keyBoardVisible;

    protected ArrayList<LockSheetState> subscribers = new ArrayList<>();

    LockSheet() {}

    public interface LockSheetState {

        void sheetExpanded(Activity activity, int layoutId);
        void sheetHidden(Activity activity, int layoutId);

    }

    /**
     * The equality check skips duplicates, so attaching the same subscriber twice still gives one
     * notification per event.
     */
    protected void attachSheetSubscriber(LockSheetState sheetState) {

        if(!subscribers.contains(sheetState))
            subscribers.add(sheetState);

    }

    protected boolean shouldInflate() {
        return (this.view == null);
    }

    /**
     * The layout is inflated into the view with id rootView and the close button is found inside
     * it, but the container is found on the activity, so that id must exist in the activity once
     * inflation is done.
     */
    protected void show(final Activity activity, final int layoutId, int includeContainerId, int closeButtonId) {

        if (shouldInflate()) {
            ViewGroup root = activity.findViewById(R.id.rootView);
            this.view = activity.getLayoutInflater().inflate(layoutId, root);
            LinearLayout container = activity.findViewById(includeContainerId);
            View close = this.view.findViewById(closeButtonId);
            close.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    hide();

                }
            });

            this.bottomSheetBehavior = BottomSheetBehavior.from(container);
            this.bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onStateChanged(View bottomSheet, int newState) {

                    // Only the hidden and expanded states are forwarded; dragging, settling and
                    // collapsed are ignored.
                    switch (newState) {
                        case BottomSheetBehavior.STATE_HIDDEN:
                            notifySheetHidden(activity, layoutId);
                            break;
                        case BottomSheetBehavior.STATE_EXPANDED: {
                            notifySheetExpanded(activity, layoutId);
                            break;
                        }
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {

                }
            });

        }

        // Runs on every show. The direct notify reaches subscribers even when the sheet is already
        // expanded and no state change is reported, and they may hear it again from the callback
        // when one is.
        setBottomSheetState(BottomSheetBehavior.STATE_EXPANDED);
        notifySheetExpanded(activity, layoutId);
    }

    protected void setBottomSheetState(int state) {
        bottomSheetBehavior.setState(state);
    }

    protected void notifySheetExpanded(Activity activity, int layoutId) {
        for (LockSheetState sub: subscribers)
            sub.sheetExpanded(activity, layoutId);
    }

    protected void notifySheetHidden(Activity activity, int layoutId) {
        for (LockSheetState sub: subscribers)
            sub.sheetHidden(activity, layoutId);
    }

    protected void hide() {
        // Before the first show there is no behavior and this does nothing; otherwise subscribers
        // are told through the state callback once the sheet is hidden.
        if (bottomSheetBehavior != null)
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    protected void showSoftKeyboard(final Activity activity, int delayMillis) {

        if (activity == null)
            return;

        keyBoardVisible = true;
        // A Handler built without a looper posts to the calling thread's looper, so this must be
        // called from a thread that has one, normally the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Window window = activity.getWindow();
                final View decorView = window.getDecorView();
                // Focus is requested on the decor view first, and the keyboard is shown only for
                // whatever view holds focus afterwards; with no focused view nothing happens.
                decorView.requestFocus();

                InputMethodManager imm =(InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE);

                if (imm == null) {
                    Logger.error(this, "The inputMethodManager was null");
                    return;
                }

                if (activity.getCurrentFocus() != null)
                    imm.showSoftInput(activity.getCurrentFocus(), 0);

            }
        }, delayMillis);
    }

    protected void hideSoftKeyboard(final Activity activity, int delayMillis) {

        if (activity == null)
            return;

        keyBoardVisible = false;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);

                if (imm == null) {
                    Logger.error(this, "The inputMethodManager was null");
                    return;
                }

                // With no focused view there is no window token to hide from, so the request is
                // dropped.
                if (activity.getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0); // forces the keyboard to go away
            }
        }, delayMillis);
    }

    protected boolean isKeyBoardVisible() {
        return keyBoardVisible;
    }

}
