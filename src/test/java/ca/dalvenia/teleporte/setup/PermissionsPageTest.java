/*
 * Checks the app's location gate under Robolectric. When fine location is denied and every
 * location provider is off, the main screen starts SystemServicesActivity. That page lists one row
 * whose buttons request the permission and open the location settings, and it finishes only when
 * it resumes with both in place. When only the permission is missing, the main screen asks through
 * a dialog instead. Every state the app checks, the permission and both providers, is set before
 * MainActivity is built, because the tests then read what the main screen did during setup.
 */
package ca.dalvenia.teleporte.setup;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ca.dalvenia.teleporte.AppTestSupport;
import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.SystemServicesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsPageTest extends AppTestSupport {

    @Test
    public void locationDeniedAndOffOpensThePageWhichClosesOnceGrantedAndOn() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and the providers are set before the activity is built, so the state is
        // already in place when the main screen runs its checks during setup.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs anything the main screen posted during setup, so the page it starts is recorded
        // before the test reads it.
        idle();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SystemServicesActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SystemServicesActivity> page = Robolectric.buildActivity(SystemServicesActivity.class, next).setup();
        ListView list = page.get().findViewById(R.id.lvSystemServices);
        // A ListView has no child rows until a layout pass; populateItems fills them from the
        // adapter so getChildAt can return the row.
        shadowOf(list).populateItems();
        // Exactly one row means location is the only service the page lists as missing here.
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);

        row.findViewById(R.id.btnAllow).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(page.get()).getLastRequestedPermission().requestedPermissions[0]);
        row.findViewById(R.id.btnEnable).performClick();
        // The row's enable button opens the system location settings screen, identified here by
        // its intent action.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(page.get()).getNextStartedActivity().getAction());

        // Robolectric records a permission request but never answers it, so the grant is set on
        // the shadow and the result callback is delivered by hand with request code 2.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page.get().onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The permission alone does not close the page, because location is still off.
        assertFalse(page.get().isFinishing());
        location(true);
        // The page finishes only after the pause and resume that follow this, once both the
        // permission and the providers are in place.
        page.pause().resume();
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void locationOnlyDeniedAsksThroughTheDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's body text is the location description string, which shows that the main
        // screen chose the dialog path rather than the page.
        assertEquals(main.getString(R.string.system_service_description_location),
                ((TextView) dialog.findViewById(R.id.tvBody)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * Switches the GPS and network providers together, so neither one alone can leave location
     * reported as on or off.
     */
    private static void location(boolean on) {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }
}
