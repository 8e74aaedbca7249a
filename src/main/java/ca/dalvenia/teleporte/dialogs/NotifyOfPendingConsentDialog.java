/*
 * Shows the notice of a pending consent through UiHelper, and throws an AssertionError if the
 * activity is null.
 */
package ca.dalvenia.teleporte.dialogs;

import android.app.Activity;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;

/**
 * Tells the user a membership is waiting for their consent and offers to view the accounts,
 * where PendingConsentDialog asks for it. It reports POSITIVE (view) or NEGATIVE (cancel) under
 * this class's name; data is not used.
 */
public class NotifyOfPendingConsentDialog {
    public void show(final Activity activity, final TeleporteDialogListener listener, final Object data) {
        if (activity == null) {
            throw new AssertionError("Activity cannot be null");
        }

        // The tag is Class.toString(), that is "class " plus the full class name; listeners must
        // match it exactly.
        UiHelper.showViewAccountsDialog(activity, listener, R.string.consent_pending_title,
                R.string.consent_pending_notify_body, NotifyOfPendingConsentDialog.class.toString());
    }
}
