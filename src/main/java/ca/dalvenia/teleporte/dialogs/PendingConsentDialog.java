/*
 * Asks the signed-in user to accept or decline sharing their name and email with the tenant of the
 * TwsMembership passed as data. The body is assembled as HTML from seven localized paragraphs,
 * addressed to the user's first name or, when that is empty, their email, then rendered through
 * Html.fromHtml. Either button closes the dialog and hands the same membership back to the
 * listener as POSITIVE or NEGATIVE.
 */
package ca.dalvenia.teleporte.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.TwsMembership;

public class PendingConsentDialog {
    public void show(final Activity activity, final TeleporteDialogListener listener, final Object data) {
        if (activity == null || listener == null) {
            throw new AssertionError("Activity and listener cannot be null");
        }

        // data must be a TwsMembership; any other type throws ClassCastException here.
        TwsMembership authPendingMembership = (TwsMembership)data;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_simple_two_text_views, null);
        ((TextView) view.findViewById(R.id.tvHeader)).setText(R.string.consent_pending_title);
        final TextView body = ((TextView) view.findViewById(R.id.tvBody));

        String tws_fname;
        // Reads the current user from the Teleporte singleton, so the user and its TWS account
        // must exist before show or this line throws NullPointerException.
        TwsAccount account = Teleporte.getInstance().getUser().getTwsAccount();
        if (!account.getFirstName().equals("")) {
            tws_fname = account.getFirstName();
        } else {
            tws_fname = account.getEmail();
        }

        // consentText first holds only the bolded greeting; it is passed into descr_1 below before
        // the same variable is overwritten with the full text, which works because the right-hand
        // side is evaluated before assignment.
        String consentText = "<strong>" + tws_fname + "</strong>,<br/><br/>";
        // The bold tenant name is reused in paragraphs 1, 3, 4 (twice) and 7.
        String consentText1 = "<strong>" + authPendingMembership.getTenantName() + "</strong>";
        // The name and email labels are wrapped in red font tags so they stand out inside
        // paragraph 4.
        String consentText2 = "<font color=\"red\">"+activity.getString(R.string.consent_share_name) + "</font>";
        String consentText3 = "<font color=\"red\">" + activity.getString(R.string.consent_share_email) + "</font>";
        consentText =
                activity.getString(R.string.consent_pending_descr_1, consentText, consentText1)+"<br/><br/>"+
                        activity.getString(R.string.consent_pending_descr_2)+"<br/><br/>"+
                        activity.getString(R.string.consent_pending_descr_3, consentText1)+"<br/><br/>"+
                        activity.getString(R.string.consent_pending_descr_4, consentText1, consentText2, consentText3, consentText1)+"<br/><br/>" +
                        activity.getString(R.string.consent_pending_descr_5)+"<br/><br/>"+
                        activity.getString(R.string.consent_pending_descr_6)+"<br/><br/>"+
                        activity.getString(R.string.consent_pending_descr_7, consentText1);


        // Html.fromHtml with a mode flag exists only from API 24 (N); older devices use the
        // one-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            body.setText(Html.fromHtml(consentText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            body.setText(Html.fromHtml(consentText));
        }

        builder.setView(view);

        builder.setPositiveButton(activity.getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onDialogResult(TeleporteDialogResult.POSITIVE, PendingConsentDialog.class.toString(), data);
                }
            }
        });

        builder.setNegativeButton(activity.getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onDialogResult(TeleporteDialogResult.NEGATIVE, PendingConsentDialog.class.toString(), data);
                }
            }
        });


        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
