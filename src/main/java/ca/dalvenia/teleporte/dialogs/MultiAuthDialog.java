/*
 * Tells the user how many more users must unlock a lock, read from the Lock passed as data, and
 * hands that same Lock back to the listener when dismissed.
 */
package ca.dalvenia.teleporte.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.utils.Logger;

public class MultiAuthDialog {
    public void show(final Activity activity, final TeleporteDialogListener listener, final Object data) {

        // A finishing activity is rejected along with nulls; the debug logs record which of the
        // two references was null before the assertion is thrown.
        if (activity == null || activity.isFinishing() || listener == null) {
            Logger.debug(this, "Activity = null: %s", activity == null);
            Logger.debug(this, "Listener is null: %s", listener == null);
            throw new AssertionError("Activity and listener cannot be null");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The body formats getRemainingUsersToUnlock into multi_auth_descr, so data must be a Lock
        // or the cast throws ClassCastException.
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_two_text_views_with_image, null);
        ((TextView) view.findViewById(R.id.tvHeader)).setText(R.string.multi_auth_title);
        ((ImageView)view.findViewById(R.id.imgImage)).setBackgroundResource(R.drawable.ic_multi_auth);
        ((TextView) view.findViewById(R.id.tvBody)).setText(activity.getString(R.string.multi_auth_descr, ((Lock)data).getRemainingUsersToUnlock()));
        builder.setView(view);

        // The single dismiss button reports POSITIVE and passes the same Lock back as data.
        builder.setPositiveButton(activity.getResources().getString(R.string.btn_dismiss),  (dialog, which) -> listener.onDialogResult(TeleporteDialogResult.POSITIVE, MultiAuthDialog.class.toString(), data));

        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
