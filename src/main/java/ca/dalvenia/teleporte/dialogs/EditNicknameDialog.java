/*
 * Shows the nickname editor through UiHelper with the current nickname filled in, and throws an
 * AssertionError if the activity is null.
 */
package ca.dalvenia.teleporte.dialogs;

import android.app.Activity;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;

/**
 * Lets the user edit a lock's nickname. data is the current nickname, shown in the field. It
 * reports POSITIVE with the text as typed (possibly empty) or NEGATIVE with null, under this
 * class's name.
 */
public class EditNicknameDialog {
    public void show(final Activity activity, final TeleporteDialogListener listener, final Object data) {
        if (activity == null) {
            throw new AssertionError("Activity cannot be null");
        }

        // A null data gives no starting text; any other object goes in through toString.
        String nickname = data != null ? data.toString() : null;
        UiHelper.showEditTextDialog(activity, listener, R.string.edit_nickname_title,
                R.string.edit_nickname_body, EditNicknameDialog.class.toString(), nickname);
    }
}
