/*
 * Shows a bottom sheet with a message and an image, and hides it by itself five seconds after it
 * is shown. The constructor inflates the sheet into the given parent, wraps it in a
 * BottomSheetBehavior and hides it at once. toggle(true) expands the sheet and schedules a
 * TimerTask that posts the hide back to the UI thread. toggle(false) hides it immediately. Showing
 * again cancels the earlier task when that task has a scheduled time, so the five seconds restart.
 */
package ca.dalvenia.teleporte.controls;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Timer;
import java.util.TimerTask;

public class NoteUploadSheet {
    private final BottomSheetBehavior bottomSheetBehavior;
    private final LinearLayout layout;
    private TimerTask timerTask;

    public NoteUploadSheet(Activity activity, ViewGroup viewGroup)
    {
        activity.getLayoutInflater().inflate(R.layout.sheet_lock_note_upload, viewGroup);

        //setup the layout
        layout = activity.findViewById(R.id.note_upload_sheet_layout);
        layout.setBaselineAligned(true);

        //create the behavior
        bottomSheetBehavior = BottomSheetBehavior.from(layout);

        //hide it
        toggle(false);
    }

    /**
     * Each view is updated only if the layout contains it, so a missing view is skipped instead of
     * throwing.
     */
    public void setMessage(String message, int resId)
    {
        TextView tvNoteMessage = layout.findViewById(R.id.tvNoteUploadSheetMessage);
        ImageView imgNoteUpload = layout.findViewById(R.id.imgNoteUpload);
        if(tvNoteMessage != null) {
            tvNoteMessage.setText(message);
        }
        if(imgNoteUpload != null) {
            imgNoteUpload.setImageResource(resId);
        }
    }

    public void toggle(boolean show)
    {
        if(bottomSheetBehavior == null) return;
        if(show) {
            displayBottomSheet();
        }
        else {

            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    private void displayBottomSheet()
    {
        //cancel existing hide timer if one exists
        if(timerTask != null && timerTask.scheduledExecutionTime() != 0) {
            timerTask.cancel();
        }

        //show the note upload bottom sheet, then hide it after five seconds
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread, so the hiding is posted to the UI thread.
                layout.post(() -> bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN));
            }
        };
        // Each show creates a new Timer, and the task runs once after 5000 ms.
        Timer timer = new Timer();
        timer.schedule(timerTask, 5000);
    }

    /**
     * Any state other than expanded, including collapsed, dragging or hidden, reports false.
     */
    public boolean isNoteUploadSheetShowing()
    {
        return bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }
}
