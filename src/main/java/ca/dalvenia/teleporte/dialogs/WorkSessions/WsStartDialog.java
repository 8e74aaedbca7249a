/*
 * Shows a confirmation dialog before a work session starts. Its body is built from four string
 * resources, with the upper-cased server and the time bolded through HTML tags. The checkbox saves
 * its checked state to the application configuration as soon as it is toggled. The Start button
 * reports a positive result to the listener, while Cancel only dismisses, so the listener hears
 * nothing on cancel.
 */
package ca.dalvenia.teleporte.dialogs.WorkSessions;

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

public class WsStartDialog {
    private String server;
    private String time;

    public WsStartDialog(String server, String time) {

        this.server = server;
        this.time = time;
    }

    public void show(final Activity activity, final TeleporteDialogListener listener, final Object data) {

        // Returns without showing anything when the activity is missing or finishing, or there is
        // no listener, so no dialog is attached to an activity that is closing.
        if (activity == null || activity.isFinishing() || listener == null) {
            Logger.error(this, "Cannot show a dialog when activity or listener is null");
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);


        LayoutInflater inflater = activity.getLayoutInflater();
        // A null parent is passed because the view is handed to the builder through setView, which
        // supplies its own container.
        View dialogView = inflater.inflate(R.layout.dialog_two_text_view_one_checkbox, null);
        final TextView tvHeader = dialogView.findViewById(R.id.tvHeader);
        final CheckBox chkShowDialog = dialogView.findViewById(R.id.chkShowDialog);
        tvHeader.setText(R.string.work_session_start);

        final TextView tvBody = dialogView.findViewById(R.id.tvBody);

        // bold the text server and time
        server = "<strong>".concat(server.toUpperCase()).concat("</strong>");
        time = "<strong>".concat(time).concat("</strong>");

        // dialogs text strings
        String sentence1 = activity.getString(R.string.work_session_dial_1, server) + "<br/><br/>";
        // The time fills both the second and fourth sentences, and the third takes no argument;
        // the br tags act as paragraph breaks because HTML rendering ignores plain newlines.
        String sentence2 = activity.getString(R.string.work_session_dial_2, time) + "<br/><br/>";
        String sentence3 = activity.getString(R.string.work_session_dial_3) + "<br/><br/>";
        String sentence4 = activity.getString(R.string.work_session_dial_4, time);

        chkShowDialog.setText(R.string.work_session_shared_prefs_start);
        // Each toggle reloads the configuration from the application, stores the checked state and
        // saves it at once, so the choice persists even when the user then presses Cancel.
        chkShowDialog.setOnCheckedChangeListener((compoundButton, b) -> {

            MainApplication app = (MainApplication) activity.getApplication();
            TeleporteConfigurations configuration = app.getTeleporteConfigurations();
            configuration.setshowWorkSessionStartPrompt(b);
            app.saveTeleporteConfigurations(configuration);
        });

        String dialogBody = sentence1 + sentence2 + sentence3 +sentence4;

        // API 24 and later take the flagged fromHtml overload; older releases only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            tvBody.setText(Html.fromHtml(dialogBody, Html.FROM_HTML_MODE_LEGACY));
        else
            tvBody.setText(Html.fromHtml(dialogBody));


        builder.setView(dialogView);
        // The tag passed is Class.toString(), so listeners receive "class " followed by the full
        // class name, and the data argument is always null.
        builder.setPositiveButton(
                activity.getResources().getString(R.string.work_session_start),
                (dialog, which) -> listener.onDialogResult(
                        TeleporteDialogResult.POSITIVE,
                        WsStartDialog.class.toString(),
                        null
                )
        );

        builder.setNegativeButton(
                activity.getResources().getString(R.string.cancel),
                (dialog, which) -> dialog.dismiss()
        );

        // Turning off cancel stops back presses and outside taps from closing the dialog, so only
        // the two buttons can end it.
        builder.setCancelable(false);
        builder.create().show();
    }
}
