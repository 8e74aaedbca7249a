/*
 * Shows the prompt to add an account through UiHelper, and throws an AssertionError if the
 * activity is null.
 */
package ca.dalvenia.teleporte.dialogs;

import android.app.Activity;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;

/**
 * Tells the user there is no account on this device yet and offers to add one. It reports
 * POSITIVE (add) or NEGATIVE (cancel) under this class's name; data is not used.
 */
public class AddAccountDialog {
    public void show(final Activity activity, final TeleporteDialogListener listener, final Object data) {
        if (activity == null) {
            throw new AssertionError("Activity cannot be null");
        }

        // The tag is Class.toString(), that is "class " plus the full class name, so a listener
        // must compare against the same expression.
        UiHelper.showAddAccountDialog(activity, listener, R.string.add_account,
                R.string.add_account_dialog_body, AddAccountDialog.class.toString());
    }
}
