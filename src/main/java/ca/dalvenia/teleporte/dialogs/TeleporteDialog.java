/*
 * Common contract for dialogs shown on an activity that report their result to a listener.
 */
package ca.dalvenia.teleporte.dialogs;

import android.app.Activity;

public interface TeleporteDialog {
    void show(Activity activity, TeleporteDialogListener listener, Object data);
}
