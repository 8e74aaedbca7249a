/*
 * Button outcomes the dialogs report through TeleporteDialogListener.onDialogResult.
 */
package ca.dalvenia.teleporte.dialogs;

public enum TeleporteDialogResult {
    POSITIVE, NEGATIVE, NEUTRAL
}
