/*
 * Asks the user to end an expired work session and holds the end button disabled until the note
 * has at least five non-blank characters. show stores the activity, builds the layout and keeps
 * the created dialog in a field. The shared TextWatcher then reads the note on each edit, updates
 * a counter against 500 and calls toggleEnabled, which needs that dialog field. Confirming hands
 * the listener POSITIVE with the raw note text, and cancel only dismisses.
 */
package ca.dalvenia.teleporte.dialogs.WorkSessions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogListener;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogResult;
import ca.dalvenia.teleporte.service.WorkSession;
import ca.dalvenia.teleporte.service.utils.Logger;

public class WsExpiredWarningDialog
{
    /**
     * activity, editText, characterCount and dialog are assigned during show and shared with the
     * watcher and toggleEnabled; they stay null until show runs.
     */
    private Activity activity;
    private WorkSession workSession;
    private String timeSpent;
    private EditText editText;
    private TextView characterCount;
    private AlertDialog dialog;

    public WsExpiredWarningDialog(WorkSession workSession, String timeSpent)
    {
        this.workSession = workSession;
        this.timeSpent = timeSpent;
    }

    /**
     * Attached to the note field in show, so it runs only on edits made after activity,
     * characterCount and the field itself have been set.
     */
    private TextWatcher formWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Reads the field instead of s and trims it, so spaces at the ends don't count: "  abc
            // " gives 3 and keeps the button disabled, while "hello" gives 5 and enables it.
            String text = editText.getText().toString().trim();
            int len = text.length();

            // toggle the button, notes need at least 5 characters
            if (text.length() >= 5)
            {
                toggleEnabled(true);
            }
            else
            {
                toggleEnabled(false);
            }

            // The counter shows the trimmed length beside a fixed 500, passed as strings into the
            // format resource; only the count is reported here.
            characterCount.setText(activity.getString(
                    R.string.support_character_count,
                    String.valueOf(len),
                    String.valueOf(500)
            ));
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    public void show(final Activity activity, final TeleporteDialogListener listener, Object data)
    {
        // guard for the activity and listener being alive
        if (activity == null || activity.isFinishing() || listener == null)
        {
            Logger.error(this, "Cannot show a dialog when activity or listener is null");
            return;
        }

        this.activity = activity;

        // create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // add the layout
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.dialog_work_session_warning, null);

        editText = layout.findViewById(R.id.edWorkSessionNotes);
        // add the form watcher so we can constrain the text presented by the user
        editText.addTextChangedListener(formWatcher);
        // The hint receives the same minimum of 5 that the watcher checks, so the two numbers have
        // to change together.
        editText.setHint(activity.getString(R.string.work_session_hint, 5));

        // hide the UI for displaying the dialog, but still have it in there
        layout.findViewById(R.id.btnShowLocks).setVisibility(View.GONE);

        TextView header = layout.findViewById(R.id.tvHeader);
        header.setText(R.string.work_session_title);

        TextView tvDuration = layout.findViewById(R.id.tvDuration);
        tvDuration.setText(activity.getString(R.string.work_session_end_dial_2, timeSpent));

        // Starts the counter at zero, since the watcher only fires once the text changes.
        characterCount = layout.findViewById(R.id.tvCharacterCount);
        characterCount.setText(activity.getString(
                R.string.support_character_count,
                String.valueOf(0),
                String.valueOf(500)
        ));

        TextView body = layout.findViewById(R.id.tvBody);

        // The tenant name from the work session is upper-cased and bolded before being placed in
        // the first paragraph.
        String bodyHtml1 = activity.getString(
                R.string.work_session_expired_dial_1, "<strong>" + workSession.getTenantName().toUpperCase() + "</strong>"
        );
        bodyHtml1 += "<br/><br/>";
        String bodyHtml2 = activity.getString(R.string.work_session_expired_dial_2);
        String finalBody = bodyHtml1 + bodyHtml2;
        // The two-argument fromHtml exists only from Android N; older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            body.setText(Html.fromHtml(finalBody, Html.FROM_HTML_MODE_LEGACY));
        }
        else
        {
            //noinspection deprecation
            body.setText(Html.fromHtml(finalBody));
        }

        // add to builder
        builder.setView(layout);

        // Add the buttons
        builder.setPositiveButton(activity.getResources().getString(R.string.work_session_end), (diag, btn) ->
        {
            // Sends the untrimmed note text, with the open-locks dialog's class name as the type
            // tag.
            listener.onDialogResult(
                    TeleporteDialogResult.POSITIVE,
                    WsOpenLocksWarningDialog.class.toString(),
                    editText.getText().toString()
            );
        });

        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), (diag, which) ->
        {
            diag.dismiss();
        });

        // The back key and outside touches can't dismiss it.
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();

        // Runs after show because AlertDialog creates its buttons only when shown; this starts the
        // end button disabled until the note is long enough.
        toggleEnabled(false);
    }

    /**
     * Enables or disables the positive button. If show hasn't assigned dialog yet, it logs and
     * returns rather than dereferencing null.
     */
    private void toggleEnabled(boolean enabled)
    {
        if (dialog == null)
        {
            Logger.error(this, "Can't toggle a null dialogs button");
            return;
        }

        Button btnYes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnYes.setEnabled(enabled);
    }
}
