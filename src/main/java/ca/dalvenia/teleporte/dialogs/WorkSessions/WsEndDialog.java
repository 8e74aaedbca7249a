/*
 * Shows a non-cancelable confirmation that ends a work session. The body is HTML built from the
 * server name, start time and time spent, and the listener gets POSITIVE when the user confirms. A
 * checkbox in the same dialog writes the user's choice into the app configuration each time it
 * changes, whichever button is pressed afterwards. Cancel only dismisses and sends nothing to the
 * listener.
 */
package ca.dalvenia.teleporte.dialogs.WorkSessions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.dalvenia.teleporte.MainApplication;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogListener;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogResult;
import ca.dalvenia.teleporte.service.TeleporteConfigurations;
import ca.dalvenia.teleporte.service.utils.Logger;

public class WsEndDialog
{
    /**
     * These values go into the message as given, except that show rewrites server to its bold HTML
     * form and stores that back in this field.
     */
    private String server;
    private String timeStarted;
    private String timeSpent;

    public WsEndDialog(String server, String timeStarted, String timeSpent)
    {
        this.server = server;
        this.timeStarted = timeStarted;
        this.timeSpent = timeSpent;
    }

    public void show(final Activity activity, final TeleporteDialogListener listener, Object data)
    {
        // Class.toString() yields "class " followed by the fully qualified name, and listeners
        // receive it as the tag that tells the dialogs apart.
        final String DIALOG_TYPE = WsEndDialog.class.toString();

        // guard for the activity and listener being alive
        if (activity == null || activity.isFinishing() || listener == null)
        {
            Logger.error(this, "Cannot show a dialog when activity or listener is null");
            return;
        }

        // create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // add the layout
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.dialog_two_text_view_one_checkbox, null);
        TextView header = layout.findViewById(R.id.tvHeader);
        CheckBox cbShowPopup = layout.findViewById(R.id.chkShowDialog);
        header.setText(R.string.work_session_end);

        TextView body = layout.findViewById(R.id.tvBody);

        // The strong tags make the name bold once Html.fromHtml parses the body below; e.g. "srv1"
        // becomes "<strong>srv1</strong>" in the first paragraph.
        server = "<strong>" + server + "</strong>";
        String bodyHtml1 = activity.getString(R.string.work_session_end_dial_1, server, timeStarted);
        // Two HTML line breaks give the blank line between paragraphs, because Html.fromHtml
        // treats plain newlines as whitespace.
        bodyHtml1 += "<br/><br/>";
        String bodyHtml2 = activity.getString(R.string.work_session_end_dial_2, timeSpent);
        cbShowPopup.setText(R.string.work_session_shared_prefs_end);
        // Each toggle fetches the configuration from the application, sets the end-prompt flag to
        // the checked state and saves it at once, so the setting persists even if the user then
        // cancels.
        cbShowPopup.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            MainApplication app = (MainApplication) activity.getApplication();
            TeleporteConfigurations configs = app.getTeleporteConfigurations();

            configs.setshowWorkSessionEndPrompt(isChecked);
            app.saveTeleporteConfigurations(configs);
        });

        String finalBody = bodyHtml1 + bodyHtml2;
        // The two-argument fromHtml exists only from Android N; older devices fall back to the
        // single-argument form, whose behaviour the LEGACY mode matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            body.setText(Html.fromHtml(finalBody, Html.FROM_HTML_MODE_LEGACY));
        }
        else
        {
            //noinspection deprecation
            body.setText(Html.fromHtml(finalBody));
        }

        builder.setView(layout);

        // Add the buttons
        builder.setPositiveButton(activity.getResources().getString(R.string.work_session_end), (dialog, id) ->
        {
            listener.onDialogResult(TeleporteDialogResult.POSITIVE, DIALOG_TYPE, null);
        });

        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), (dialog, id) ->
        {
            dialog.dismiss();
        });
        // The back key and outside touches can't close it, so only the two buttons end the dialog.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
