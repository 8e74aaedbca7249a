package ca.dalvenia.teleporte.account;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ca.dalvenia.teleporte.BackendTestSupport;
import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.MainApplication;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.AddAccountActivity;
import ca.dalvenia.teleporte.controls.PhoneNumberControl;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.User;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for the account and key tests: the user's steps through the screens. */
abstract class AccountScreens extends BackendTestSupport {

    static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    static User user() {
        return Teleporte.getInstance().getUser();
    }

    private static org.robolectric.android.controller.ActivityController<MainActivity> mainController;

    /** Opens the app as the user does: location allowed, MainActivity set up. */
    static MainActivity openApp() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return mainController.get();
    }

    /**
     * The app's process ends and starts again on the same files: the screen closes, the core's
     * singletons are cleared and the core starts as MainApplication starts it.
     */
    void restartApp() throws Exception {
        mainController.pause().stop().destroy();
        resetProcessSingletons();
        Teleporte.init(app(), app().getTeleporteConfigurations());
    }

    /** The intent follow() took last. */
    static Intent followed;

    /** Presses a button of the dialog on top. */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** The activity the given one started last, created and shown. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = followed = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T activity = (T) Robolectric.buildActivity((Class<Activity>) (Class<?>) expected, next).setup().get();
        idle();
        return activity;
    }

    /** Fills in and submits the sign-in page. */
    static void signIn(AddAccountActivity page, String email, String password, String phone) {
        ((EditText) page.findViewById(R.id.editEmail)).setText(email);
        ((EditText) page.findViewById(R.id.editPassword)).setText(password);
        ((PhoneNumberControl) page.findViewById(R.id.customPhoneNumberControl)).setPhoneNumber(phone);
        page.findViewById(R.id.btnAddAccount).performClick();
    }

    /** From a fresh start: the add-account prompt, then the sign-in page, signed in. */
    static MainActivity signInFromStart(String email, String password, String phone) {
        MainActivity main = openApp();
        press(AlertDialog.BUTTON_POSITIVE);
        AddAccountActivity page = follow(main, AddAccountActivity.class);
        signIn(page, email, password, phone);
        waitFor("signed in", page::isFinishing);
        shadowOf(main).receiveResult(followed, Activity.RESULT_OK, null);
        idle();
        return main;
    }

    /** Texts of the visible text views under the view. */
    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), found);
    }

    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }
}
