/*
 * Asks the user to continue or cancel opening a lock after a time delay shown in the body, and
 * keeps the created dialog so callers can poll whether it is still on screen. setTimeDelay must
 * run before show, because the delay string is read only while the body is built.
 */
package ca.dalvenia.teleporte.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.dalvenia.teleporte.R;

public class OpenTimerDialog {
    /**
     * Formatted into lock_open_body; still null if setTimeDelay was never called.
     */
    private String timeDelay;
    /**
     * Null until show runs; each show replaces it, so isShowing reflects only the latest dialog.
     */
    private AlertDialog dialog = null;
    public OpenTimerDialog() {}

    public void setTimeDelay(String timeDelay) { this.timeDelay = timeDelay; }

    public void show(final Activity activity, final TeleporteDialogListener listener, final Object data) {
        if (activity == null || listener == null) {
            throw new AssertionError("Activity and listener cannot be null");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_two_text_views_with_image, null);
        ((TextView) view.findViewById(R.id.tvHeader)).setText(R.string.lock_open_title);
        ((ImageView)view.findViewById(R.id.imgImage)).setBackgroundResource(R.drawable.ic_timer);
        ((TextView) view.findViewById(R.id.tvBody)).setText(activity.getString(R.string.lock_open_body, timeDelay));
        builder.setView(view);

        // Both buttons return the caller's data, with POSITIVE for continue and NEGATIVE for
        // cancel.
        builder.setPositiveButton(activity.getResources().getString(R.string.setup_continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onDialogResult(TeleporteDialogResult.POSITIVE, OpenTimerDialog.class.toString(), data);
            }
        });

        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onDialogResult(TeleporteDialogResult.NEGATIVE, OpenTimerDialog.class.toString(), data);
            }
        });

        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns false before the first show, otherwise the live state of the last created dialog.
     */
    public boolean isShowing() {return this.dialog != null ? this.dialog.isShowing() : false;  }
}
