/*
 * Empty class; SystemServiceDialog reports its button press under this class's string.
 */
package ca.dalvenia.teleporte.dialogs;

public class EnableLocationDialog {
}
