/*
 * Empty class; RemoveAccountDialog reports its confirmation under this class's string.
 */
package ca.dalvenia.teleporte.dialogs;

public class AuthenticateAccountDialog {
}
