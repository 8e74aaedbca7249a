/*
 * Shows a one-button dialog whose title, message and button label are string resource ids fixed at
 * construction, so one instance can be shown repeatedly with the same text.
 */
package ca.dalvenia.teleporte.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import ca.dalvenia.teleporte.R;

public class SystemServiceDialog {

    /**
     * Resource ids passed straight to setText and getString, so each must name an existing string
     * resource.
     */
    private final int title;
    private final int message;
    private final int button;

    public SystemServiceDialog(@StringRes int title, @StringRes int message, @StringRes int button) {
        this.title = title;
        this.message = message;
        this.button = button;
    }

    public void show(final Activity activity, final TeleporteDialogListener listener,
                     final Object data) {
        if (activity == null || listener == null) {
            throw new AssertionError("Activity and listener cannot be null");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_simple_two_text_views, null);

        TextView tvHeader = view.findViewById(R.id.tvHeader);
        tvHeader.setText(title);

        TextView tvBody = view.findViewById(R.id.tvBody);
        tvBody.setText(message);

        builder.setView(view);

        // The button reports POSITIVE under EnableLocationDialog's class string with null data,
        // then dismisses; the listener runs first.
        builder.setPositiveButton(activity.getResources().getString(button), (dialog, which) -> {
            listener.onDialogResult(TeleporteDialogResult.POSITIVE, EnableLocationDialog.class
                    .toString(), null);
            dialog.dismiss();
        });

        // Not cancelable, so the single button is the only exit.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
