/*
 * Shows a dismissible introduction to work sessions. It lists as bullets the organizations from
 * the current user's TWS memberships whose tenant features have site visit records enabled. The
 * dismiss button gives the listener a POSITIVE result and then closes. The back key or a touch
 * outside also closes it, but then the listener isn't called.
 */
package ca.dalvenia.teleporte.dialogs.WorkSessions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogListener;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogResult;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsMembership;

import java.util.ArrayList;
import java.util.List;

public class WsIntroDialog
{
    public void show(final Activity activity, final TeleporteDialogListener listener)
    {
        // create the dialogs
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // add the layout
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.work_sessions_intro, null);
        builder.setView(layout);

        TextView header = layout.findViewById(R.id.tvHeader);
        header.setText(R.string.work_session_title);

        // find & populate organizations TextView
        TextView orgs = layout.findViewById(R.id.tvOrganizations);
        // The organizations view may be absent from the layout; if so, the membership lookup and
        // list are skipped.
        if (orgs != null)
        {
            // Get the TWS memberships
            List<TwsMembership> memberships = Teleporte
                    .getInstance()
                    .getUser()
                    .getTwsAccount()
                    .getTwsMemberships();

            List<String> names = new ArrayList<>();
            // Keeps membership order and drops tenants without site visit records; if none
            // qualify, the bullet list is built from an empty array.
            for (int i = 0; i < memberships.size(); i++)
            {
                // list only the organizations with site visit records enabled
                if (memberships.get(i).getTenantFeatures().siteVisitRecordsEnabled())
                {
                    names.add(memberships.get(i).getTenantName());
                }
            }
            // Converts the names to an array for the helper, with 40 passed as given.
            orgs.setText(UiHelper.makeBulletList(40, names.toArray(new String[names.size()])));
        }

        builder.setNegativeButton(
                UiHelper.getResourceString(activity, R.string.btn_dismiss),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Reports POSITIVE even though the button sits in the negative slot, then
                        // dismisses.
                        final String DIALOG_TYPE = WsIntroDialog.class.toString();
                        listener.onDialogResult(TeleporteDialogResult.POSITIVE, DIALOG_TYPE, null);
                        dialog.dismiss();
                    }
                });

        final Dialog introDialog = builder.create();
        // Cancelling this way closes the dialog without calling the listener, because only the
        // button callback notifies it.
        introDialog.setCancelable(true);
        introDialog.setCanceledOnTouchOutside(true);
        introDialog.show();
    }
}
