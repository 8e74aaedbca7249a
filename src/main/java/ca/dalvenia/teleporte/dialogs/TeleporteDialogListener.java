package ca.dalvenia.teleporte.dialogs;

/**
 * type is Class.toString of a dialog class, for example "class
 * ca.dalvenia.teleporte.dialogs.LockErrorDialog".
 */
public interface TeleporteDialogListener {
    void onDialogResult(TeleporteDialogResult result, String type, Object data);
}
