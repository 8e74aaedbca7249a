/*
 * Confirms removal of an account, showing caller-supplied text as the body; only the Remove button
 * notifies the listener.
 */
package ca.dalvenia.teleporte.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.dalvenia.teleporte.R;

public class RemoveAccountDialog {
    public RemoveAccountDialog() {}

    public void show(final Activity activity, final TeleporteDialogListener listener, final Object data) {
        if (activity == null || listener == null) {
            throw new AssertionError("Activity and listener cannot be null");
        }

        // data must be the body text as a String, otherwise the cast throws ClassCastException.
        final String bodyText = (String)data;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_simple_two_text_views, null);
        ((TextView) view.findViewById(R.id.tvHeader)).setText(R.string.confirm_remove_account_title);
        ((TextView) view.findViewById(R.id.tvBody)).setText(bodyText);
        builder.setView(view);

        builder.setPositiveButton(activity.getResources().getString(R.string.remove),  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reported with AuthenticateAccountDialog's class string and null data, so a
                // listener must match that string to act on this confirmation.
                listener.onDialogResult(TeleporteDialogResult.POSITIVE, AuthenticateAccountDialog.class.toString(), null);
            }
        });

        // No only closes the dialog; the listener hears nothing.
        builder.setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Not cancelable, so the user has to answer with one of the two buttons.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
