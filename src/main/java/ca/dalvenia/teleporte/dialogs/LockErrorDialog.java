/*
 * Shows a fixed lock-state error dialog with Yes and No buttons; only Yes reaches the listener, as
 * POSITIVE with null data.
 */
package ca.dalvenia.teleporte.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.dalvenia.teleporte.R;

public class LockErrorDialog {
    public void show(final Activity activity, final TeleporteDialogListener listener, final Object data) {
        if (activity == null || listener == null) {
            throw new AssertionError("Activity and listener cannot be null");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_simple_two_text_views, null);
        ((TextView) view.findViewById(R.id.tvHeader)).setText(R.string.dialog_title_error);
        ((TextView) view.findViewById(R.id.tvBody)).setText(R.string.lock_state_error);
        builder.setView(view);

        // The class string tells the listener which dialog answered; the data argument is not
        // passed back.
        builder.setPositiveButton(activity.getResources().getString(R.string.yes), (dialog, which) -> listener.onDialogResult(TeleporteDialogResult.POSITIVE, LockErrorDialog.class.toString(), null));
        // No closes the dialog without any listener call, so callers learn nothing about this
        // choice.
        builder.setNegativeButton(activity.getResources().getString(R.string.no), (dialog, which) -> dialog.dismiss());

        // Not cancelable, so Back cannot close it and a button press is the only way out.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
