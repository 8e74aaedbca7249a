/*
 * Builds and shows a non-cancelable check-out confirmation dialog. Its body combines the caller's
 * lock names with a list of locks the site visit manager still reports as opened. The confirm and
 * cancel buttons report positive and negative results to the listener, and neither carries the
 * data back.
 */
package ca.dalvenia.teleporte.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.service.LockState;
import ca.dalvenia.teleporte.service.Teleporte;

import java.util.List;

public class CheckOutDialog implements TeleporteDialog {
    @Override
    public void show(final Activity activity, final TeleporteDialogListener listener, final Object data) {
        if (activity == null || listener == null) {
            throw new AssertionError("Activity and listener cannot be null");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        String message = "";
        if(data != null){
            // A non-null data must be a String or the cast throws ClassCastException; the names
            // are followed by a blank line.
            String lockNames = (String) data;
            message = message.concat(lockNames).concat("\n\n");
        }

        // The manager's list must be non-null; an empty list leaves out the warning heading and
        // bullets entirely.
        List<LockState> openedLocks = Teleporte.getInstance().getSiteVisitManager().getOpenedLocks();
        if(!openedLocks.isEmpty()) {
            message = message.concat(activity.getString(R.string.site_visit_check_locks)).concat("\n\n");

            for(LockState lock: openedLocks){
                // Each opened lock adds one line of bullet, tab and lock name. With data Gate and
                // two open locks A and B, the body is Gate, a blank line, the heading, a blank
                // line, then the bullet lines for A and B.
                message = message.concat(activity.getString(R.string.bullet) + activity.getString(R.string.tab) + lock.getLockName() + "\n");

            }
        }

        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_two_text_views_with_image, null);
        TextView viewHeader = (TextView) layout.findViewById(R.id.tvHeader);
        ImageView imgHeaderImage = (ImageView) layout.findViewById(R.id.imgImage);

        imgHeaderImage.setBackgroundResource(R.drawable.ic_check_out_red);

        viewHeader.setText(R.string.site_visit_dialog_title);

        TextView viewBody = (TextView) layout.findViewById(R.id.tvBody);
        // With null data and no opened locks the body is empty, and only the header and buttons
        // show.
        viewBody.setText(message);

        // Sets up the dialog.
        builder.setView(layout);

        // Sets the positive button message and its listener.
        builder.setPositiveButton(activity.getResources().getString(R.string.action_check_out),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDialogResult(TeleporteDialogResult.POSITIVE, CheckOutDialog.class.toString(), null);
                    }
                });

        // Sets the negative button message and its listener.
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDialogResult(TeleporteDialogResult.NEGATIVE, CheckOutDialog.class.toString(), null);
                    }
                });

        // Displays the dialog.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
