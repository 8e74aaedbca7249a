/*
 * Shows Bluetooth troubleshooting advice, built from an intro, a bulleted list of steps and an
 * outro, with a dismiss button and a Bluetooth reset button. The reset choice reaches the listener
 * as POSITIVE and dismissal as NEGATIVE.
 */
package ca.dalvenia.teleporte.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;

public class TroubleshootBtDialog {


    public TroubleshootBtDialog() {}

    public void show(final Activity activity, final TeleporteDialogListener listener, final Object data) {
        if (activity == null || listener == null) {
            throw new AssertionError("Activity and listener cannot be null");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // A SpannableStringBuilder keeps any spans the bullet list carries, which plain String
        // concatenation would drop.
        SpannableStringBuilder body = new SpannableStringBuilder();
        String intro = activity.getString(R.string.bt_problem_dialog_intro);
        String outro = activity.getString(R.string.bt_problem_dialog_outro);
        CharSequence bulletList = UiHelper.makeBulletListFromStringArrayResource(40, activity, R.array.bt_problem_dialog_steps);
        // The pieces are appended with no separator, so any spacing must come from the resources
        // or the bullet list.
        body.append(intro);
        body.append(bulletList);
        body.append(outro);

        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_simple_two_text_views, null);
        ((TextView) view.findViewById(R.id.tvHeader)).setText(R.string.dialog_title_bt_problems);
        ((TextView) view.findViewById(R.id.tvBody)).setText(body);
        builder.setView(view);

        // The dismiss button uses the positive slot yet reports NEGATIVE.
        builder.setPositiveButton(R.string.btn_dismiss,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onDialogResult(TeleporteDialogResult.NEGATIVE, TroubleshootBtDialog.class.toString(), null);
            }
        });

        builder.setNeutralButton(R.string.reset_bluetooth, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reset reports POSITIVE with an empty string as data rather than null.
                listener.onDialogResult(TeleporteDialogResult.POSITIVE, TroubleshootBtDialog.class.toString(), "");
            }
        });

        // This dialog stays cancelable, so Back can close it without any listener call.
        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
