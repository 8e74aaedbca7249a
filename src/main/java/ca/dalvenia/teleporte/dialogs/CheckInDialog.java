/*
 * Shows a non-cancelable informational check-in dialog with a header, icon and description. Its
 * single dismiss button reports a positive result to the listener, and the data argument is not
 * displayed but only handed back through that callback.
 */
package ca.dalvenia.teleporte.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;

public class CheckInDialog implements TeleporteDialog {

    @Override
    public void show(final Activity activity, final TeleporteDialogListener listener, final Object data) {
        if (activity == null || listener == null) {
            // Both are needed, one to inflate the view and one to deliver the result, so nulls are
            // rejected before anything is built.
            throw new AssertionError("Activity and listener cannot be null");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_two_text_views_with_image, null);
        TextView viewHeader = (TextView) layout.findViewById(R.id.tvHeader);
        ImageView imgHeaderImage = (ImageView) layout.findViewById(R.id.imgImage);

        viewHeader.setText(R.string.site_visit_dialog_title);
        imgHeaderImage.setBackgroundResource(R.drawable.ic_check_in_black);

        TextView viewBody = (TextView) layout.findViewById(R.id.tvBody);
        viewBody.setText(R.string.action_checkin_description);

        // Sets up the dialog.
        builder.setView(layout);

        // Sets the positive button message and its listener.
        builder.setPositiveButton(activity.getResources().getString(R.string.btn_dismiss),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tag is Class.toString(), so the listener sees "class " followed by
                        // the fully qualified name; data is the same object that was passed to
                        // show.
                        listener.onDialogResult(TeleporteDialogResult.POSITIVE, CheckInDialog.class.toString(), data);
                    }
                });

        // Displays the dialog.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


}
