/*
 * Lists the names of locks left open in a work session under an intro line, with one dismiss
 * button that reports POSITIVE to the listener.
 */
package ca.dalvenia.teleporte.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.service.LockState;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.util.ArrayList;

public class OpenedLocksDialog {
    /**
     * Held by reference from the constructor and read at show time, so later changes to the list
     * appear in the next show.
     */
    private ArrayList<LockState> openedLocks;

    public OpenedLocksDialog(ArrayList<LockState> openedLocks) {
        this.openedLocks = openedLocks;

    }

    public void show(final Activity activity, final TeleporteDialogListener listener, final Object data) {
        // Unlike most of these dialogs, bad input is logged and ignored rather than thrown.
        if (activity == null || activity.isFinishing() || listener == null) {
            Logger.error(this,  "Cannot show a dialog when activity or listener is null");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_simple_two_text_views, null);
        ((TextView) view.findViewById(R.id.tvHeader)).setText(R.string.work_session_open_locks);
        builder.setView(view);
        final TextView body = ((TextView) view.findViewById(R.id.tvBody));
        String text = activity.getString(R.string.work_session_opened_locks_body);
        // Each lock adds a blank line, then tab, bullet, tab and its name; locks A and B give
        // intro\n\n\t•\tA\n\n\t•\tB, an empty list leaves only the intro, and a null list throws
        // NullPointerException.
        for (LockState lockState : openedLocks) {
            text = text.concat("\n\n")
                    .concat("\t"+"\u2022"+"\t" + lockState.getLockName());
        }
        body.setText(text);
        builder.setPositiveButton(activity.getResources().getString(R.string.btn_dismiss),  (dialog, which) -> listener.onDialogResult(TeleporteDialogResult.POSITIVE, OpenedLocksDialog.class.toString(), null));

        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
