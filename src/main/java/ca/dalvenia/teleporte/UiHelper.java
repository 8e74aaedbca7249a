/*
 * Shared static helpers for an activity's UI. They cover a single replaceable custom toast, a
 * family of alert dialogs built from inflated layouts, resource-string lookups, small text and
 * display-size conversions, bullet-list spans, and browser launches for help content chosen by the
 * device language. Each dialog method first returns silently if the activity is finishing. It then
 * sets the header and body text, wires each button to dismiss the dialog and then report a result
 * to an optional listener, and shows the dialog. Each result carries a tag and an optional data
 * object, which is an entered string or a DialogData value for a few dialogs. The toast is the
 * only shared state, kept in a static field guarded by a lock.
 */
package ca.dalvenia.teleporte;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import ca.dalvenia.teleporte.dialogs.TeleporteDialogListener;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogResult;

import java.util.Locale;

/**
 * Helpers for doing UI related things
 */
public abstract class UiHelper {

	/**
	 * The toast last shown; showToast cancels it before replacing it, and clearToast cancels it
	 * but leaves the reference in place.
	 */
	private static Toast toast;
	/**
	 * Lock for every read and write of toast, so the cancel-then-replace sequence in showToast and
	 * the cancel in clearToast never interleave between callers.
	 */
	private static final Object mutex = new Object();

	/**
	 * Extra data passed as the third argument of onDialogResult: ERROR comes from
	 * showErrorAlertDialog, SETUP_COMPLETE from the string form of showAlertDialogDismiss and from
	 * showAlertDialogOk; other dialogs pass null or entered text.
	 */
	public enum DialogData {
		SETUP_COMPLETE,
		ERROR
	}

	/**
	 * Private constructor on an abstract class, so the class is only used through its static
	 * methods.
	 */
	private UiHelper() {}

	/**
	 * Short-duration toast with the given text; delegates to the three-argument form.
	 */
	public static void showToast(Activity act, String text) {
		showToast(act, text, Toast.LENGTH_SHORT);
	}

	/**
	 * Short toast from a string resource; the int-and-length overload looks the text up and then
	 * calls the string form.
	 */
	public static void showToast(Activity act, int res) {
		showToast(act, res, Toast.LENGTH_SHORT);
	}

	/**
	 * lengthType goes straight to Toast.setDuration, so it should be Toast.LENGTH_SHORT or
	 * Toast.LENGTH_LONG.
	 */
	public static void showToast(Activity act, String text, int lengthType){
		synchronized (mutex) {
			// The custom toast view is inflated and filled with the text before the old toast is
			// cancelled, so the old one stays up until the new view is ready.
			LayoutInflater inflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.sera4_toast, (ViewGroup) act.findViewById(R.id.sera4_toast_layout));
			TextView textBox = layout.findViewById(R.id.sera4_toast_message);
			textBox.setText(text);

			// Just one at a time, in case it lingers, we start from scratch
			if (toast != null) {
				toast.cancel();
			}

			// Create the new one with our positioning
			toast = new Toast(act.getApplicationContext());
			// Centred at the bottom with a 200-pixel vertical offset from the bottom edge and no
			// horizontal offset.
			toast.setGravity(Gravity.BOTTOM, 0, 200);
			toast.setDuration(lengthType);
			// The toast shows only the inflated custom view in place of the default text layout.
			toast.setView(layout);
			toast.show();
		}
	}

	/**
	 * Hides the current toast if there is one; before the first showToast this does nothing.
	 */
	public static void clearToast() {
		synchronized (mutex) {
			if (toast != null) {
				toast.cancel();
			}

		}
	}

	/**
	 * Resolves the resource id through the activity's resources, then shows the text with the
	 * chosen duration.
	 */
	public static void showToast(Activity act, int res, int lengthType) {
		showToast(act, getResourceString(act, res), lengthType);
	}

	/**
	 * Two-button dialog with OK and Cancel reporting POSITIVE or NEGATIVE with null data. It stays
	 * cancelable, so a back press closes it without any listener call.
	 */
	public static void showAlertDialog(final Activity act, final TeleporteDialogListener listener, int title, int body) {

		//check if the src activity is still active, if not - cancel
		if (act.isFinishing()) {
			// On this early return nothing is inflated and the listener is never called.
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(act);
		LayoutInflater inflater = act.getLayoutInflater();
		// Inflated without a parent; setView hands the view to the dialog, which places it in its
		// own content area.
		View dialogView = inflater.inflate(R.layout.dialog_simple_two_text_views, null);
		dialog.setView(dialogView);

		TextView header = dialogView.findViewById(R.id.tvHeader);
		// Title and body are resource ids resolved through the activity's resources.
		header.setText(act.getResources().getString(title));

		TextView message = dialogView.findViewById(R.id.tvBody);
		message.setText(act.getResources().getString(body));

		dialog.setPositiveButton(getResourceString(act, R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (listener != null){
					// The tag is Class.toString() text, that is "class " followed by the full
					// class name, so every method that uses it reports the same tag and a listener
					// cannot tell those dialogs apart by tag alone.
					listener.onDialogResult(TeleporteDialogResult.POSITIVE, UiHelper.class.toString(), null);
				}
			}
		});
		dialog.setNegativeButton(getResourceString( act, R.string.cancel ), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (listener != null){
					listener.onDialogResult(TeleporteDialogResult.NEGATIVE, UiHelper.class.toString(), null);
				}
			}
		});

		Dialog dialogDisplay = dialog.create();

		dialogDisplay.show();

	}

	/**
	 * Same two-text layout with upgrade and ignore buttons; unlike showAlertDialog it is not
	 * cancelable, so the user can only leave it through one of the two buttons.
	 */
	public static void promptForOta(final Activity act, final TeleporteDialogListener listener, int title, int body) {

		//check if the src activity is still active, if not - cancel
		if (act.isFinishing()) {
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(act);
		LayoutInflater inflater = act.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_simple_two_text_views, null);
		dialog.setView(dialogView);

		TextView header = dialogView.findViewById(R.id.tvHeader);
		header.setText(act.getResources().getString(title));

		TextView message = dialogView.findViewById(R.id.tvBody);
		// setText with an int loads the string resource itself, so body is resolved here just as
		// title is.
		message.setText(body);

		dialog.setPositiveButton(getResourceString(act, R.string.btn_upgrade), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (listener != null){
					listener.onDialogResult(TeleporteDialogResult.POSITIVE, UiHelper.class.toString(), null);
				}
			}
		});
		dialog.setNegativeButton( getResourceString(act, R.string.btn_ignore), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (listener != null){
					listener.onDialogResult(TeleporteDialogResult.NEGATIVE, UiHelper.class.toString(), null);
				}
			}
		});

		Dialog dialogDisplay = dialog.create();

		//non-cancelable, so user must consciously press the buttons
		dialogDisplay.setCancelable(false);
		dialogDisplay.show();

	}


    /**
     * Edit-text dialog with an empty field, reporting under the class tag; the entered text comes
     * back as the data of a POSITIVE result.
     */
    public static void showEnterQrCodeDialog(final Activity act, final TeleporteDialogListener listener, int title, int body) {
		showEditTextDialog(act, listener, title, body, UiHelper.class.toString(), null);
	}

	/**
	 * The edit-text dialog reporting under the given tag, with the field pre-filled with
	 * initialText when it is not null.
	 */
	public static void showEditTextDialog(final Activity act, final TeleporteDialogListener listener, int title, int body, final String tag, String initialText) {

        //check if the src activity is still active, if not - cancel
        if (act.isFinishing()) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(act);
        LayoutInflater inflater = act.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_two_text_views_and_edittext, null);

		dialog.setView(dialogView);

		TextView header = dialogView.findViewById(R.id.tvHeader);
		header.setText(act.getResources().getString(title));

		TextView message = dialogView.findViewById(R.id.tvBody);
		message.setText(act.getResources().getString(body));

		// The field is captured by the positive button's listener and read only when the button is
		// pressed, so the result holds whatever was typed last.
		final EditText editText = dialogView.findViewById(R.id.edtEdit);
		if (initialText != null) {
			// Selected as a whole, so typing replaces it.
			editText.setText(initialText);
			editText.selectAll();
		}

        dialog.setPositiveButton(getResourceString(act, R.string.btn_submit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if (listener != null){
                    // Only POSITIVE carries text: the field's contents as a string, possibly
                    // empty; NEGATIVE passes null.
                    listener.onDialogResult(TeleporteDialogResult.POSITIVE, tag, editText.getText().toString());
                }
            }
        });
        dialog.setNegativeButton(getResourceString( act, R.string.cancel ), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
				if (listener != null){
					listener.onDialogResult(TeleporteDialogResult.NEGATIVE, tag, null);
				}
			}
		});

		// This dialog stays cancelable, so backing out of it gives no NEGATIVE callback.
		Dialog dialogDisplay = dialog.create();

		dialogDisplay.show();

	}

	/**
	 * Setup prompt with a QR image and three buttons: scan reports POSITIVE, cancel NEGATIVE and
	 * help NEUTRAL, all under the class tag. It is not cancelable, so one of the three buttons is
	 * the only way out.
	 */
	public static void showSetupScanDialog(final Activity act, final TeleporteDialogListener listener, int title, int body) {

		//check if the src activity is still active, if not - cancel
		if (act.isFinishing()) {
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(act);
		LayoutInflater inflater = act.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_two_text_views_with_image, null);

		dialog.setView(dialogView);


		ImageView image = dialogView.findViewById(R.id.imgImage);
		// The image is set as the view's background, not its source, so it is drawn to the view's
		// bounds.
		image.setBackgroundResource(R.drawable.ic_qr_code);

		TextView header = dialogView.findViewById(R.id.tvHeader);
		header.setText(act.getResources().getString(title));

		TextView message = dialogView.findViewById(R.id.tvBody);
		message.setText(act.getResources().getString(body));

		//scan QR
		dialog.setPositiveButton(getResourceString(act, R.string.setup_scan), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (listener != null){
					listener.onDialogResult(TeleporteDialogResult.POSITIVE, UiHelper.class.toString(), null);
				}
			}
		});

		//cancel setup
		dialog.setNegativeButton(getResourceString( act, R.string.cancel ), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (listener != null){
					listener.onDialogResult(TeleporteDialogResult.NEGATIVE, UiHelper.class.toString(), null);
				}
			}
		});

		//set up help
		dialog.setNeutralButton(getResourceString( act, R.string.setup_help), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (listener != null){
					listener.onDialogResult(TeleporteDialogResult.NEUTRAL, UiHelper.class.toString(), null);
				}
			}
		});

		Dialog dialogDisplay = dialog.create();

		dialogDisplay.setCancelable(false);
		dialogDisplay.show();

	}


	/**
	 * Add-account dialog reporting under the class tag; delegates to the tag overload.
	 */
	public static void showAddAccountDialog(final Activity act, final TeleporteDialogListener listener, int title, int body) {
		showAddAccountDialog(act, listener, title, body, UiHelper.class.toString());
	}

	/**
	 * The same dialog, reporting its result under the given tag.
	 */
	public static void showAddAccountDialog(final Activity act, final TeleporteDialogListener listener, int title, int body, final String tag) {

		//check if the src activity is still active, if not - cancel
		if (act.isFinishing()) {
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(act);
		LayoutInflater inflater = act.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_two_text_views_with_image, null);

		dialog.setView(dialogView);


		ImageView image = dialogView.findViewById(R.id.imgImage);
		image.setBackgroundResource(R.drawable.ic_qr_code);

		TextView header = dialogView.findViewById(R.id.tvHeader);
		header.setText(act.getResources().getString(title));

		TextView message = dialogView.findViewById(R.id.tvBody);
		message.setText(act.getResources().getString(body));

		//add account
		dialog.setPositiveButton(getResourceString(act, R.string.add_account), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (listener != null){
					// Both buttons report the caller's tag, which lets several prompts share one
					// listener and still be told apart.
					listener.onDialogResult(TeleporteDialogResult.POSITIVE, tag, null);
				}
			}
		});

		//cancel setup
		dialog.setNegativeButton(getResourceString( act, R.string.cancel ), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (listener != null){
					listener.onDialogResult(TeleporteDialogResult.NEGATIVE, tag, null);
				}
			}
		});

		Dialog dialogDisplay = dialog.create();

		// Not cancelable, so the user must choose add account or cancel.
		dialogDisplay.setCancelable(false);
		dialogDisplay.show();

	}


	/**
	 * Single-button error dialog with the QR image. Its dismiss button reports POSITIVE with null
	 * data, and it has no negative path.
	 */
	public static void showSetupError(final Activity act, final TeleporteDialogListener listener, int title, int body) {

		//check if the src activity is still active, if not - cancel
		if (act.isFinishing()) {
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(act);
		LayoutInflater inflater = act.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_two_text_views_with_image, null);

		dialog.setView(dialogView);


		ImageView image = dialogView.findViewById(R.id.imgImage);
		image.setBackgroundResource(R.drawable.ic_qr_code);

		TextView header = dialogView.findViewById(R.id.tvHeader);
		header.setText(act.getResources().getString(title));

		TextView message = dialogView.findViewById(R.id.tvBody);
		message.setText(act.getResources().getString(body));

		//dismiss
		dialog.setPositiveButton(getResourceString(act, R.string.btn_dismiss), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (listener != null){
					listener.onDialogResult(TeleporteDialogResult.POSITIVE, UiHelper.class.toString(), null);
				}
			}
		});

		Dialog dialogDisplay = dialog.create();

		// Error dialogs are non-cancelable, so user must consciously acknowledge them
		dialogDisplay.setCancelable(false);
		dialogDisplay.show();

	}

	/**
	 * Built the same way as showSetupError, with the same image, button and callback; only the
	 * title and body ids the caller passes differ.
	 */
	public static void showSetupNetworkDialog(final Activity act, final TeleporteDialogListener listener, int title, int body) {

		//check if the src activity is still active, if not - cancel
		if (act.isFinishing()) {
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(act);
		LayoutInflater inflater = act.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_two_text_views_with_image, null);

		dialog.setView(dialogView);


		ImageView image = dialogView.findViewById(R.id.imgImage);
		image.setBackgroundResource(R.drawable.ic_qr_code);

		TextView header = dialogView.findViewById(R.id.tvHeader);
		header.setText(act.getResources().getString(title));

		TextView message = dialogView.findViewById(R.id.tvBody);
		message.setText(act.getResources().getString(body));

		//dismiss
		dialog.setPositiveButton(getResourceString(act, R.string.btn_dismiss), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (listener != null){
					listener.onDialogResult(TeleporteDialogResult.POSITIVE, UiHelper.class.toString(), null);
				}
			}
		});

		Dialog dialogDisplay = dialog.create();

		// Error dialogs are non-cancelable, so user must consciously acknowledge them
		dialogDisplay.setCancelable(false);
		dialogDisplay.show();

	}



	/* Simple wire up of error and index them */
	public static void showErrorAlertDialog(final Activity act, final TeleporteDialogListener listener, int title, int body) {

		//check if the src activity is still active, if not - cancel
		if (act.isFinishing()) {
			return;
		}

		// Plain two-text error dialog without an image. It stays cancelable, and its dismiss
		// button is the only path that calls the listener.
		AlertDialog.Builder dialog = new AlertDialog.Builder(act);
		LayoutInflater inflater = act.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_simple_two_text_views, null);

		dialog.setView(dialogView);

		TextView header = dialogView.findViewById(R.id.tvHeader);
		header.setText(act.getResources().getString(title));

		TextView message = dialogView.findViewById(R.id.tvBody);
		message.setText(act.getResources().getString(body));

		dialog.setPositiveButton(getResourceString(act, R.string.btn_dismiss), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (listener != null) {
					// Not great, but this is the most generic method being used. Probably better to have a generic one
					// that this calls, which allows us to identify what actually happened better.
					listener.onDialogResult(TeleporteDialogResult.POSITIVE, UiHelper.class.toString(), DialogData.ERROR);
				}
			}
		});

		Dialog dialogDisplay = dialog.create();

		dialogDisplay.show();

	}

	/**
	 * Scan-failure dialog whose code button reports POSITIVE, retry NEGATIVE and help NEUTRAL, so
	 * a listener maps those results, not the button wording, to the code entry, retrying and help.
	 */
	public static void showScanErrorDialog(final Activity act, final TeleporteDialogListener listener, int title, int body) {

		//check if the src activity is still active, if not - cancel
		if (act.isFinishing()) {
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(act);
		LayoutInflater inflater = act.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_simple_two_text_views, null);

		dialog.setView(dialogView);

		TextView header = dialogView.findViewById(R.id.tvHeader);
		header.setText(act.getResources().getString(title));

		TextView message = dialogView.findViewById(R.id.tvBody);
		message.setText(act.getResources().getString(body));

		dialog.setPositiveButton(getResourceString(act, R.string.code), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (listener != null) {
					listener.onDialogResult(TeleporteDialogResult.POSITIVE, UiHelper.class.toString(), null);
				}
			}
		});

		//retry
		dialog.setNegativeButton(getResourceString( act, R.string.retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (listener != null){
					listener.onDialogResult(TeleporteDialogResult.NEGATIVE, UiHelper.class.toString(), null);
				}
			}
		});

		//set up help
		dialog.setNeutralButton(getResourceString(act, R.string.setup_help), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (listener != null){
					listener.onDialogResult(TeleporteDialogResult.NEUTRAL, UiHelper.class.toString(), null);
				}
			}
		});

		Dialog dialogDisplay = dialog.create();

		// Error dialogs are non-cancelable, so user must consciously acknowledge them
		dialogDisplay.setCancelable(false);
		dialogDisplay.show();
	}


	/**
	 * Resolves the body id only after the finishing check, then defers to the string overload,
	 * which checks again before building.
	 */
	public static void showAlertDialogDismiss(final Activity act, final TeleporteDialogListener listener, int title, int body) {

		if (act.isFinishing()) {
			return;
		}

		showAlertDialogDismiss( act, listener, title, act.getString( body ) );

	}

	/**
	 * The body is shown as given, so callers can pass text built at run time, for example from
	 * getResourceString with format arguments.
	 */
	public static void showAlertDialogDismiss(final Activity act, final TeleporteDialogListener listener, int title, String body) {

		//check if the src activity is still active, if not - cancel
		if (act.isFinishing()) {
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(act);
		LayoutInflater inflater = act.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_simple_two_text_views, null);

		dialog.setView(dialogView);

		TextView header = dialogView.findViewById(R.id.tvHeader);
		header.setText(act.getResources().getString(title));

		TextView message = dialogView.findViewById(R.id.tvBody);
		message.setText(body);

		dialog.setPositiveButton(getResourceString(act, R.string.btn_dismiss), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (listener != null){
					// SETUP_COMPLETE as data lets a listener tell this acknowledgment apart from
					// showErrorAlertDialog's dismissal, which sends ERROR.
					listener.onDialogResult(TeleporteDialogResult.POSITIVE, UiHelper.class.toString(), DialogData.SETUP_COMPLETE);
				}
			}
		});

		Dialog dialogDisplay = dialog.create();

		//non-cancelable, so user must consciously press the dismiss button
		dialogDisplay.setCancelable(false);
		dialogDisplay.show();

	}

	/**
	 * Same as the string form of showAlertDialogDismiss except that the only button is labelled
	 * OK; it also sends SETUP_COMPLETE.
	 */
	public static void showAlertDialogOk(final Activity act, final TeleporteDialogListener listener, int title, String body) {

		//check if the src activity is still active, if not - cancel
		if (act.isFinishing()) {
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(act);
		LayoutInflater inflater = act.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_simple_two_text_views, null);

		dialog.setView(dialogView);

		TextView header = dialogView.findViewById(R.id.tvHeader);
		header.setText(act.getResources().getString(title));

		TextView message = dialogView.findViewById(R.id.tvBody);
		message.setText(body);

		dialog.setPositiveButton(getResourceString(act, R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (listener != null){
					listener.onDialogResult(TeleporteDialogResult.POSITIVE, UiHelper.class.toString(), DialogData.SETUP_COMPLETE);
				}
			}
		});

		Dialog dialogDisplay = dialog.create();

		//non-cancelable, so user must consciously press the ok button
		dialogDisplay.setCancelable(false);
		dialogDisplay.show();

	}

	/**
	 * View-accounts dialog under the class tag; delegates to the tag overload.
	 */
	public static void showViewAccountsDialog(final Activity act, final TeleporteDialogListener listener, int title, int body) {
		showViewAccountsDialog(act, listener, title, body, UiHelper.class.toString());
	}

	/**
	 * The same dialog, reporting its result under the given tag.
	 */
	public static void showViewAccountsDialog(final Activity act, final TeleporteDialogListener listener, int title, int body, final String tag) {

		//check if the src activity is still active, if not - cancel
		if (act.isFinishing()) {
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(act);
		LayoutInflater inflater = act.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_simple_two_text_views, null);
		dialog.setView(dialogView);

		TextView header = dialogView.findViewById(R.id.tvHeader);
		header.setText(act.getResources().getString(title));

		TextView message = dialogView.findViewById(R.id.tvBody);
		// body is a resource id here; TextView.setText(int) resolves it.
		message.setText(body);

		// These lambdas follow the same order as the anonymous listeners elsewhere: dismiss first,
		// then report with the caller's tag and null data.
		dialog.setPositiveButton(getResourceString(act, R.string.view), (dlg, which) -> {
			dlg.dismiss();
			if (listener != null){
				listener.onDialogResult(TeleporteDialogResult.POSITIVE, tag, null);
			}
		});

		dialog.setNegativeButton( getResourceString(act, R.string.cancel), (dlg, which) -> {
			dlg.dismiss();
			if (listener != null){
				listener.onDialogResult(TeleporteDialogResult.NEGATIVE, tag, null);
			}
		});

		Dialog dialogDisplay = dialog.create();

		//non-cancelable, so user must consciously press the buttons
		dialogDisplay.setCancelable(false);
		dialogDisplay.show();

	}


	/**
	 * One-button step dialog. Next reports POSITIVE with null data, and since the dialog is not
	 * cancelable that button is the only way to close it.
	 */
	public static void showAlertDialogNextButton(final Activity act, final TeleporteDialogListener listener, int title, int body) {

		//check if the src activity is still active, if not - cancel
		if (act.isFinishing()) {
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(act);
		LayoutInflater inflater = act.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_simple_two_text_views, null);

		dialog.setView(dialogView);

		TextView header = dialogView.findViewById(R.id.tvHeader);
		header.setText(act.getResources().getString(title));

		TextView message = dialogView.findViewById(R.id.tvBody);
		message.setText(act.getResources().getString(body));

		dialog.setPositiveButton(getResourceString(act, R.string.btn_next), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (listener != null){
					listener.onDialogResult(TeleporteDialogResult.POSITIVE, UiHelper.class.toString(), null);
				}
			}
		});

		Dialog dialogDisplay = dialog.create();

		//non-cancelable, so user must consciously press the next button
		dialogDisplay.setCancelable(false);
		dialogDisplay.show();

	}


	/**
	 * Retrieves a localized string from the application's package's
	 * default string table.
	 *
	 * @param act activity to use for lookup
	 * @param id  string resource to retrieve
	 */
	public static String getResourceString(Activity act, int id) {
		// A missing id makes getString throw Resources.NotFoundException.
		Resources res = act.getResources();
		return (res.getString(id));
	}


	/**
	 * Formats the resource string with args using the current locale, so a resource "Step %1$d of
	 * %2$d" with 2 and 5 gives "Step 2 of 5".
	 */
	public static String getResourceString(Activity act, int id, Object... args) {
		Resources res = act.getResources();
		return res.getString(id, args);
	}


	/**
	 * num is passed twice, once to pick the plural form and once as the format argument, so a
	 * quantity string such as "%d items" with 3 comes out as "3 items".
	 */
	public static String getPluralString(Activity act, int id, int num) {
		Resources resources = act.getResources();
		return resources.getQuantityString(id, num, num);
	}


	/**
	 * Uppercases only the first character and leaves the rest as they are: "hello world" becomes
	 * "Hello world". Null or empty input is returned unchanged.
	 */
	public static String capitalizeFirstWord(String oldString) {
		if (oldString == null || oldString.length() == 0) {
			return oldString;
		}

		char firstLetter = Character.toUpperCase(oldString.charAt(0));
		return firstLetter + oldString.substring(1);
	}


	/**
	 * Multiplies the value by the display density and rounds by adding 0.5 before the int cast: 10
	 * at density 2.75 gives 27.5 + 0.5 = 28. Without a context the value is cast unscaled, so 10.7
	 * gives 10.
	 */
	public static int pixelsToDips(Context context, float dips) {
		int result = (int) dips;

		if (context != null) {
			Resources res = context.getResources();
			float scale = res.getDisplayMetrics().density;
			result = (int) (dips * scale + 0.5f);
		}

		return (result);
	}


	/**
	 * Width from the current display metrics in pixels, or 0 when context is null.
	 */
	public static int screenWidthInPixels(Context context) {
		int result = 0;

		if (context != null) {
			Resources res = context.getResources();
			DisplayMetrics displayMetrics = res.getDisplayMetrics();
			result = displayMetrics.widthPixels;
		}

		return (result);
	}


	/**
	 * Creates a bullet list using the supplied resource array and
	 * the supplied gap width.
	 *
	 * @param gapWidth - the size of the gap between the bullet and
	 *                 text of the list
	 * @param context  - used to get resource
	 * @return a spanned of a bullet list
	 */
	public static CharSequence makeBulletListFromStringArrayResource(int gapWidth, Context context, int arrayId) {
		// Each string in the array becomes one bullet item, in array order.
		Resources res = context.getResources();
		String[] strings = res.getStringArray(arrayId);
		return makeBulletList(gapWidth, strings);
	}


	/**
	 * Each item ends with a newline except the last, and one BulletSpan with the given gap covers
	 * the item and its newline, giving one bulleted paragraph per item: items "a" and "b" give
	 * "a\nb" with two bullets. With no items lastItem is -1, the loop does not run and the result
	 * is empty.
	 */
	public static CharSequence makeBulletList(int gapWidth, CharSequence... textItems) {
		int lastItem = textItems.length - 1;
		SpannableStringBuilder result = new SpannableStringBuilder();

		for (int i = 0; i < textItems.length; i++) {
			int insertPoint = 0;
			String eol = "";
			if (i < lastItem) {
				eol = "\n";
			}

			CharSequence text = textItems[i] + eol;
			Spannable spannable = new SpannableString(text);
			// The span starts at 0 of each single-item string; appending to the builder carries it
			// over at that item's offset in the result.
			spannable.setSpan(new BulletSpan(gapWidth), insertPoint, spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			result.append(spannable);
		}

		return (result);
	}


    /*
	** BEGIN USER GUIDE SECTION
	*/

	public static void showUserGuide(Activity act) {
		// Call browser to show it
		Uri uri = Uri.parse(getUserGuideUrl());
		// Opens the guide page for the device language through an ACTION_VIEW intent.
		act.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

    /*
	** END USER GUIDE SECTION
	*/


    /*
	** BEGIN LAUNCH SETUP GUIDE SECTION
	*/

	public static void launchSetupGuide(Activity act) {
		// A NullPointerException anywhere in the lookup or launch is caught and ignored, so
		// nothing is shown; a language with no video also returns before launching.
		try {
			// Get the link based on locale
			Uri uri = getYoutubeSetupLink(Locale.getDefault().getLanguage());
			if (uri == null) {
				return;
			}
			// Now do it
			act.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (NullPointerException ignored) {
			// Do nothing
		}
	}


	/**
	 * Picks a video link by substring match on the language code, checked in the order English,
	 * Portuguese, Spanish; only the English check lowercases first. Any other language gives null.
	 */
	private static Uri getYoutubeSetupLink(String language) {
		// Now get the proper link
		if (language.toLowerCase().contains("en")) {
			return Uri.parse("https://youtu.be/4U8ptKUboa4");
		} else if (language.contains("pt")) {
			return Uri.parse("https://youtu.be/G3LCFS-hiPE");
		} else if (language.contains("es")) {
			return Uri.parse("https://youtu.be/qANaQasFxdY");
		}

		return null;
	}

    /*
	** END LAUNCH SETUP GUIDE SECTION
	*/

	// Do the user guide page URL
	private static String getUserGuideUrl() {
		// Maps the device language to one of three help-page addresses: Portuguese and Spanish by
		// exact code, every other language to the English page, so unlike the video lookup it
		// never gives null.
		String result;

		switch (Locale.getDefault().getLanguage().toLowerCase()) {
			case "pt":
				result = "https://support.vendor.example/portal/pt/kb/guide";
				break;
			case "es":
				result = "https://support.vendor.example/portal/es/kb/guide";
				break;
			default:
				result = "https://support.vendor.example/portal/en/kb/guide";
		}

		return result;
	}
}
