/*
 * Warns that locks are still open while a work session ends, and holds the end button disabled
 * until the note has at least five non-blank characters. The class is also the click listener for
 * a show-locks button. onClick hides this dialog, asks the work session manager for the session's
 * opened locks and shows them in a second dialog, which re-shows this one when it reports any
 * result. Because hide keeps the same dialog instance, the typed note and the button state survive
 * that round trip. Confirming hands the listener POSITIVE with the note text.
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
import ca.dalvenia.teleporte.dialogs.OpenedLocksDialog;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogListener;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogResult;
import ca.dalvenia.teleporte.service.WorkSession;
import ca.dalvenia.teleporte.service.managers.WorkSessionManager;
import ca.dalvenia.teleporte.service.utils.Logger;

public class WsOpenLocksWarningDialog implements View.OnClickListener
{
    /**
     * workSession and workSessionManager come from the constructor and are needed for the tenant
     * name and the lock lookup; the view fields and activity are set in show.
     */
    private WorkSession workSession;
    private WorkSessionManager workSessionManager;
    private String timeSpent;
    private Button button;
    private EditText editText;
    private TextView characterCount;
    private AlertDialog dialog;
    private Activity activity;

    public WsOpenLocksWarningDialog(
            WorkSession workSession, String timeSpent, WorkSessionManager workSessionManager
    )
    {
        this.workSession = workSession;
        this.timeSpent = timeSpent;
        this.workSessionManager = workSessionManager;
    }

    /**
     * Attached to the note field in show, so it runs only after activity, characterCount and the
     * field itself have been set.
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
            // The trimmed length decides: "   " gives 0 and disables the button, "valve" gives 5
            // and enables it.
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

            // update the text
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

        // Registers this object as the handler, so onClick below runs when the show-locks button
        // is tapped.
        button = layout.findViewById(R.id.btnShowLocks);
        button.setOnClickListener(this);

        editText = layout.findViewById(R.id.edWorkSessionNotes);
        // add the form watcher so we can constrain the text presented by the user
        editText.addTextChangedListener(formWatcher);
        // The hint uses the same minimum of 5 as the watcher, so the two numbers have to change
        // together.
        editText.setHint(activity.getString(R.string.work_session_hint, 5));

        TextView header = layout.findViewById(R.id.tvHeader);
        header.setText(R.string.work_session_open_locks);

        TextView tvDuration = layout.findViewById(R.id.tvDuration);
        tvDuration.setText(activity.getString(R.string.work_session_end_dial_2, timeSpent));

        characterCount = layout.findViewById(R.id.tvCharacterCount);
        characterCount.setText(activity.getString(
                R.string.support_character_count,
                String.valueOf(0),
                String.valueOf(500)
        ));

        TextView body = layout.findViewById(R.id.tvBody);

        // The upper-cased, bolded tenant name goes only into the second paragraph, after the fixed
        // first paragraph and a blank line.
        String boldTenantName = "<strong>" + workSession.getTenantName().toUpperCase() + "</strong>";
        String bodyHtml = activity.getString(R.string.work_session_warning_dial_1);

        bodyHtml += "<br/><br/>";
        bodyHtml += activity.getString(R.string.work_session_warning_dial_2, boldTenantName);
        // The two-argument fromHtml exists only from Android N; older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            body.setText(Html.fromHtml(bodyHtml, Html.FROM_HTML_MODE_LEGACY));
        }
        else
        {
            //noinspection deprecation
            body.setText(Html.fromHtml(bodyHtml));
        }

        // add to builder
        builder.setView(layout);

        // Add the buttons
        builder.setPositiveButton(activity.getResources().getString(R.string.work_session_end), (diag, btn) ->
        {
            // Sends the untrimmed note text, tagged with this class's name.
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

        // The back key and outside touches can't dismiss it, which also keeps it alive while
        // hidden behind the locks dialog.
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();

        // disable the button
        toggleEnabled(false);
    }

    /**
     * Enables or disables the positive button. If dialog is still null, it logs and returns rather
     * than dereferencing it.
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

    /**
     * Only reachable from the visible dialog's locks button, so dialog and activity are already
     * set here.
     */
    @Override
    public void onClick(View v)
    {
        // quick hide to reveal the dialog below
        dialog.hide();

        // The locks are fetched at each click, so every opening reflects the manager's current
        // list for this session.
        OpenedLocksDialog openedLocksDialog = new OpenedLocksDialog(workSessionManager.getOpenedLocks(workSession));

        // create and show the locks dialog
        openedLocksDialog.show(activity, (result, type, data) ->
        {
            // show the prev dialog
            dialog.show();
        }, null);
    }
}
