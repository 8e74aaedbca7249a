/*
 * Drives the account screens the way a user does. openApp sets up MainActivity and remembers its
 * controller, follow creates each activity the app started and tracks it in pages, and
 * closeFinished destroys the finished ones. signInFromStart chains these into a full sign-in. The
 * texts helpers read what is visible, and a rule prints the app log and the server's requests when
 * a test fails. openApp must run before any helper that uses mainController.
 */
package ca.dalvenia.teleporte.account;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.rxjava3.disposables.Disposable;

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

    /**
     * Static, so it still points at the last test's activity until openApp replaces it.
     */
    private static ActivityController<MainActivity> mainController;
    /** The other pages opened with follow() and not yet closed. */
    private static final List<ActivityController<Activity>> pages = new ArrayList<>();

    static ActivityController<MainActivity> mainController() {
        return mainController;
    }

    /** Opens the app as the user does: location allowed, MainActivity set up. */
    static MainActivity openApp() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The previous test's pages are dropped without being destroyed.
        pages.clear();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return mainController.get();
    }

    /**
     * The app's process ends and starts again on the same files: the screen closes, the core's
     * singletons are cleared and the core starts as MainApplication starts it.
     */
    void restartApp() throws Exception {
        pages.clear();
        // Only the main screen is taken down. Pages still in the list are cleared without their
        // lifecycle being ended.
        mainController.pause().stop().destroy();
        resetProcessSingletons();
        // Core startup is repeated on the same files, so data written before the restart must be
        // read back from disk.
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
        // The intent is consumed and remembered in followed; if nothing was started, next is null
        // and the assertion throws.
        Intent next = followed = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        ActivityController<Activity> page =
                Robolectric.buildActivity((Class<Activity>) (Class<?>) expected, next).setup();
        pages.add(page);
        idle();
        return (T) page.get();
    }

    /** Finished pages end as Android ends them, so the app sees only the screens left open. */
    static void closeFinished() {
        // Iterates over a copy because finished pages are removed from the list inside the loop.
        for (ActivityController<Activity> page : new ArrayList<>(pages))
            if (page.get().isFinishing()) {
                page.pause().stop().destroy();
                pages.remove(page);
            }
        idle();
    }

    /** Fills in and submits the sign-in page. */
    static void signIn(AddAccountActivity page, String email, String password, String phone) {
        ((EditText) page.findViewById(R.id.editEmail)).setText(email);
        ((EditText) page.findViewById(R.id.editPassword)).setText(password);
        ((PhoneNumberControl) page.findViewById(R.id.customPhoneNumberControl)).setPhoneNumber(phone);
        page.findViewById(R.id.btnAddAccount).performClick();
    }

    /** From a fresh start: the add-account prompt, then the sign-in page, signed in, back on the main screen. */
    static MainActivity signInFromStart(String email, String password, String phone) {
        MainActivity main = openApp();
        // The positive button of the add-account prompt starts the sign-in page.
        press(AlertDialog.BUTTON_POSITIVE);
        AddAccountActivity page = follow(main, AddAccountActivity.class);
        // The main screen is paused and stopped while the sign-in page covers it, as it would be
        // on a device.
        mainController.pause().stop();
        signIn(page, email, password, phone);
        waitFor("signed in", page::isFinishing);
        closeFinished();
        // Delivers the sign-in page's result to the main screen with the intent followed recorded.
        shadowOf(main).receiveResult(followed, Activity.RESULT_OK, null);
        // Back on the main screen, the app extends the new session.
        AtomicBoolean extended = new AtomicBoolean();
        // compareAndSet only changes false to true, so later events cannot turn the flag back off.
        Disposable watch = user().observe().subscribe(
                event -> extended.compareAndSet(false, event.getType() == User.Event.Type.SESSION_EXTENDED));
        // Subscribed before resuming so the extension that resume triggers cannot be missed.
        mainController.start().resume();
        waitFor("session extended", extended::get);
        watch.dispose();
        return main;
    }

    /** Texts of the visible text views under the view. */
    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        // A view that is not VISIBLE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), found);
    }

    /** Texts of the app's latest toast (its own layout). */
    static List<String> toastTexts() {
        Toast toast = ShadowToast.getLatestToast();
        // With no toast shown yet, the result is an empty list.
        return toast == null ? new ArrayList<>() : texts(toast.getView());
    }

    /** On a failure, the app's log and the requests the stand-in saw, to tell why. */
    @Rule
    public TestWatcher showLogOnFailure = new TestWatcher() {
        @Override
        protected void failed(Throwable e, Description description) {
            try {
                // If backend is null or the log is missing, the exception is swallowed so the
                // report never hides the test's own failure.
                System.out.println("requests: " + backend.requests());
                System.out.println(new String(Files.readAllBytes(
                        new File(app().getFilesDir(), "logs/main.log").toPath()), StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    };

    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so only a dialog still on screen is read.
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }
}
