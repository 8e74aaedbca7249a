/*
 * Shows a non-cancelable warning that a work session has expired, with a red warning icon. The
 * body either names the server in bold upper case or, when no server is given, uses a generic
 * expired message. Both buttons report to the listener, as POSITIVE or NEGATIVE, tagged with this
 * class's name.
 */
package ca.dalvenia.teleporte.dialogs.WorkSessions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogListener;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogResult;

public class WsExpiredDialog
{
    private String server;

    public WsExpiredDialog(String server)
    {
        this.server = server;
    }

    public void show(final Activity activity, final TeleporteDialogListener listener, Object data)
    {
        // The tag is "class " plus the fully qualified name, from Class.toString().
        final String DIALOG_TYPE = WsExpiredDialog.class.toString();

        // create the dialogs
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // add the layout
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.dialog_two_text_views_with_image, null);

        // find the header and image views
        TextView header = layout.findViewById(R.id.tvHeader);
        ImageView imgImage = layout.findViewById(R.id.imgImage);

        // set views
        header.setText(R.string.work_session_title);
        // The red warning drawable is loaded from the activity's resources and put in the layout's
        // image slot.
        imgImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_warning_red));

        builder.setView(layout);

        TextView body = layout.findViewById(R.id.tvBody);
        // A null server selects the generic message. Otherwise the name is upper-cased and bolded,
        // e.g. "alpha" becomes "<strong>ALPHA</strong>", followed by a blank line and the second
        // paragraph.
        if (server != null)
        {
            server = "<strong>" + server.toUpperCase() + "</strong>";
            String bodyHtml1 = activity.getString(R.string.work_session_specific_expired_1, server);
            // Plain newlines are collapsed by Html.fromHtml, so two break tags are needed for the
            // blank line.
            bodyHtml1 += "<br/><br/>";
            String bodyHtml2 = activity.getString(R.string.work_session_specific_expired_2);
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
        }
        else
        {
            body.setText(R.string.work_sessions_expired);
        }

        // Add the buttons
        builder.setPositiveButton(activity.getResources().getString(R.string.work_session_title), (dialog, id) ->
        {
            listener.onDialogResult(TeleporteDialogResult.POSITIVE, DIALOG_TYPE, null);
        });

        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), (dialog, id) ->
        {
            // Cancel also reports back, as NEGATIVE, so the caller can react to the user
            // declining.
            listener.onDialogResult(TeleporteDialogResult.NEGATIVE, DIALOG_TYPE, null);
        });

        // The back key and outside touches can't dismiss it; one of the two buttons must be
        // pressed.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
