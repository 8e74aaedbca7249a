/*
 * Confirms signing out while work sessions are still active. Under a two-paragraph explanation it
 * lists, as bullets, the tenant name of each session passed in data. Sign out and cancel both
 * report to the listener, as POSITIVE and NEGATIVE, tagged with this class's name, and the dialog
 * can't be closed any other way. show logs and returns early when the activity is null or
 * finishing or the listener is null.
 */
package ca.dalvenia.teleporte.dialogs.WorkSessions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogListener;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogResult;
import ca.dalvenia.teleporte.service.WorkSession;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class WsSignOutWarning
{
    public void show(final Activity activity, final TeleporteDialogListener listener, Object data)
    {
        // guard for the activity and listener being alive
        if (activity == null || activity.isFinishing() || listener == null)
        {
            Logger.error(this, "Cannot show a dialog when activity or listener is null");
            return;
        }

        // data must be null or a list of WorkSession; null leaves the names empty, and any other
        // type fails the cast with ClassCastException. Names keep the list's order, duplicates
        // included.
        List<String> activeNames = new ArrayList<>();
        if (data != null)
        {
            List<WorkSession> sessions = (ArrayList<WorkSession>) data;
            for (WorkSession session : sessions)
            {
                activeNames.add(session.getTenantName());
            }
        }

        // create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // add the layout
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.dialog_simple_three_text_views, null);

        // header
        TextView itemTextView = layout.findViewById(R.id.tvHeader);
        itemTextView.setText(R.string.btn_sign_out);

        // text body 1
        TextView tvBody1 = layout.findViewById(R.id.tvBody1);
        // This text is plain rather than HTML, so "\n\n" makes the blank line between the two
        // messages.
        tvBody1.setText(
                activity.getString(R.string.work_session_sign_out)
                        .concat("\n\n")
                        .concat(activity.getString(R.string.work_session_sign_out_active_sessions))
        );

        // text body 2
        TextView tvBody2 = layout.findViewById(R.id.tvBody2);
        // Builds the bullet list from the collected names, with 40 passed as given; if no sessions
        // were passed, it gets an empty array.
        tvBody2.setText(
                UiHelper.makeBulletList(
                        40,
                        activeNames.toArray(new String[activeNames.size()])
                )
        );

        // set the dialog view
        builder.setView(layout);

        // The tag is "class " plus the fully qualified name, from Class.toString().
        final String DIALOG_TYPE = WsSignOutWarning.class.toString();
        // Add the buttons
        builder.setPositiveButton(activity.getResources().getString(R.string.btn_sign_out), (dialog, id) ->
        {
            listener.onDialogResult(TeleporteDialogResult.POSITIVE, DIALOG_TYPE, null);
        });
        // Cancel reports NEGATIVE instead of only dismissing, so the caller learns that sign-out
        // was declined.
        builder.setNegativeButton(activity.getResources().getString(R.string.btn_cancel), (dialog, id) ->
        {
            listener.onDialogResult(TeleporteDialogResult.NEGATIVE, DIALOG_TYPE, null);
        });
        // The back key and outside touches can't dismiss it, so one of the two callbacks always
        // runs.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
