/*
 * Smoke tests of the main screen under Robolectric. start allows location, turns on GPS, sets up
 * MainActivity and idles the looper. The tests then check the tab count, the activities the menu
 * launches, and that every activity in the manifest can be created without a missing resource.
 */
package ca.dalvenia.teleporte;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.view.InflateException;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ca.dalvenia.teleporte.activities.AboutActivity;
import ca.dalvenia.teleporte.activities.AccountDetailsActivity;
import ca.dalvenia.teleporte.activities.SupportActivity;
import ca.dalvenia.teleporte.service.Account;
import ca.dalvenia.teleporte.tabs.main.MainTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    private MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        // Location is granted and the GPS provider enabled before setup, so MainActivity starts
        // with location available.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Work that setup posted, such as the add-account dialog, runs here before the test looks
        // at the screen.
        idle();
        return activity;
    }

    @Test
    public void startsOnThreeTabsAndAsksForAnAccount() {
        MainActivity activity = start();

        TabLayout tabs = activity.findViewById(R.id.tablayout);
        assertEquals(3, tabs.getTabCount());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The pager has one page per MainTab constant, because TabAdapter counts the enum's
        // constants.
        assertEquals(MainTab.values().length, pager.getAdapter().getCount());

        // With no account yet, the newest dialog is the add-account prompt.
        TextView body = ShadowDialog.getLatestDialog().findViewById(R.id.tvBody);
        assertEquals(activity.getString(R.string.add_account_dialog_body), body.getText().toString());
    }

    @Test
    public void mainMenuOpensSupportAboutAndTheUserGuide() {
        MainActivity activity = start();

        // getNextStartedActivity removes the intent it returns, so each assertion sees only its
        // own click's activity.
        shadowOf(activity).clickMenuItem(R.id.action_support);
        assertEquals(SupportActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_user_guide);
        Intent guide = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertEquals("https://support.vendor.example/portal/en/kb/guide", guide.getDataString());
    }

    @Test
    public void everyActivityOfTheManifestCanBeCreated() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GET_ACTIVITIES fills in the activities the manifest declares.
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // The old account page is only ever opened with its account.
        HashMap<String, Object> account = new HashMap<>();
        // The account map is pushed through pushPage, with a MainActivity as opener, before the
        // loop creates AccountDetailsActivity.
        account.put(AccountDetailsActivity.TAG_ACCOUNT_OBJECT, new Account("tech@example.com", "", "north"));
        account.put(AccountDetailsActivity.TAG_ACCOUNT_INDEX, 0);
        ((MainApplication) app).pushPage(AccountDetailsActivity.class,
                Robolectric.buildActivity(MainActivity.class).create().get(), account);
        List<String> failures = new ArrayList<>();
        for (ActivityInfo info : activities) {
            try {
                // Only create is run, not start or resume, so the check covers onCreate and layout
                // inflation.
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class)).create();
            } catch (RuntimeException e) {
                // DfuActivity and ConnectivityTestsActivity are opened only with a lock or a
                // signed-in user and stop without them, after their layouts are inflated; what
                // must not happen here is a missing resource.
                for (Throwable t = e; t != null; t = t.getCause())
                    if (t instanceof Resources.NotFoundException || t instanceof InflateException)
                        failures.add(info.name + ": " + t);
            }
        }
        // The message lists every failing activity with its cause.
        assertTrue(failures.toString(), failures.isEmpty());
    }

    private static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }
}
