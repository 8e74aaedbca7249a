/*
 * Shows a fixed server-maintenance notice whose main button switches the hosting activity to its
 * account tab; neither button notifies the listener.
 */
package ca.dalvenia.teleporte.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.tabs.main.MainTab;

import com.google.android.material.tabs.TabLayout;

public class MaintenanceAlertDialog {
    public void show(final Activity activity, final TeleporteDialogListener listener, final Object data) {
        // Only the activity is checked, since the listener is never called here.
        if (activity == null) {
            throw new AssertionError("Activity cannot be null");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_simple_two_text_views, null);
        ((TextView) view.findViewById(R.id.tvHeader)).setText(R.string.server_maintenance);
        ((TextView) view.findViewById(R.id.tvBody)).setText(R.string.server_maintenance_details);


        builder.setView(view);

        // Picks the account tab by the ordinal of MainTab.ACCOUNT, so the tab order in
        // R.id.tablayout must match the enum's declaration order; an activity without that view
        // makes findViewById return null and the click throw NullPointerException.
        builder.setPositiveButton(activity.getResources().getString(R.string.accounts), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((TabLayout)activity.findViewById(R.id.tablayout)).getTabAt(MainTab.ACCOUNT.ordinal()).select();
            }
        });

        builder.setNegativeButton(activity.getResources().getString(R.string.btn_dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Not cancelable, so the user must pick one of the two buttons.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
