/*
 * Offers to send an access request, with caller-built text and a request button that is enabled
 * only when push is allowed.
 */
package ca.dalvenia.teleporte.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.dalvenia.teleporte.R;

import java.util.ArrayList;

public class SendKeyRequestDialog {
    public void show(final Activity activity, final TeleporteDialogListener listener, final Object data) {
        if (activity == null || listener == null) {
            throw new AssertionError("Activity and listener cannot be null");
        }

        // data must be a list holding the body String at index 0 and a Boolean at index 1; a
        // shorter list throws IndexOutOfBoundsException and a null flag throws
        // NullPointerException on unboxing.
        final ArrayList<Object> dataArray = (ArrayList<Object>)data;

        final String bodyText = (String)dataArray.get(0);
        final boolean push = (boolean)dataArray.get(1);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_simple_two_text_views, null);
        ((TextView) view.findViewById(R.id.tvHeader)).setText(R.string.dialog_title_request_access);
        ((TextView) view.findViewById(R.id.tvBody)).setText(bodyText);
        builder.setView(view);

        builder.setPositiveButton(R.string.btn_request, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onDialogResult(TeleporteDialogResult.POSITIVE, SendKeyRequestDialog.class.toString(), null);
            }
        });

        // The dismiss choice sits in the neutral slot but reports NEGATIVE.
        builder.setNeutralButton(R.string.btn_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onDialogResult(TeleporteDialogResult.NEGATIVE, SendKeyRequestDialog.class.toString(), null);
            }
        });

        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();

        // getButton returns a button only once the dialog has been shown, so this check must
        // follow show(); for data [text, false] the request button appears disabled and only
        // dismiss works.
        if (!push) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }
}
