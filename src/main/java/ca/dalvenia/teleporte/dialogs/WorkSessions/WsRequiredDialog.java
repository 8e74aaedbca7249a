/*
 * Tells the user that a work session must be started for a given server. It shows a tinted work
 * icon and a two-paragraph HTML message with the server name bolded in upper case. The single
 * dismiss button reports POSITIVE to the listener, and the dialog can't be closed any other way.
 * show logs an error and returns early when the activity is null or finishing or the listener is
 * null.
 */
package ca.dalvenia.teleporte.dialogs.WorkSessions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogListener;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogResult;
import ca.dalvenia.teleporte.service.utils.Logger;

public class WsRequiredDialog
{
    private String server;

    public WsRequiredDialog(String server)
    {
        this.server = server;
    }

    public void show(final Activity activity, final TeleporteDialogListener listener, Object data)
    {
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
        View layout = inflater.inflate(R.layout.dialog_two_text_views_with_image, null);

        // find header view
        TextView header = layout.findViewById(R.id.tvHeader);
        // find and decorate image
        ImageView imgImage = layout.findViewById(R.id.imgImage);
        // The icon is tinted with a fixed ARGB hex color through DrawableCompat before it is
        // placed in the image view.
        Drawable workIcon = activity.getResources().getDrawable(R.drawable.ic_work_session_black);
        DrawableCompat.setTint(workIcon, Color.parseColor("#7427232a"));
        imgImage.setImageDrawable(workIcon);

        // set the header
        header.setText(R.string.work_session_title);
        // set the dialogs view
        builder.setView(layout);

        // The tag is "class " plus the fully qualified name, from Class.toString().
        final String DIALOG_TYPE = WsRequiredDialog.class.toString();
        TextView body = layout.findViewById(R.id.tvBody);
        // toUpperCase is called directly, so server must be non-null; e.g. "site9" becomes
        // "<strong>SITE9</strong>" and is stored back into the field.
        server = "<strong>" + server.toUpperCase() + "</strong>";
        String bodyHtml1 = activity.getString(R.string.work_session_start_warning_1, server);
        // Html.fromHtml collapses plain newlines, so two break tags make the blank line between
        // paragraphs.
        bodyHtml1 += "<br/><br/>";
        String bodyHtml2 = activity.getString(R.string.work_session_start_warning_2);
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

        // Add the buttons
        builder.setPositiveButton(activity.getResources().getString(R.string.btn_dismiss), (dialog, id) ->
        {
            // The only button, so every close of this dialog reaches the listener as POSITIVE.
            listener.onDialogResult(TeleporteDialogResult.POSITIVE, DIALOG_TYPE, null);
        });
        // The back key and outside touches can't dismiss it.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
