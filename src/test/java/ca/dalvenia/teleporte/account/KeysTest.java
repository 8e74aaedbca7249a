/*
 * Tests key download and display against a backend that is started once per class from a JSON seed
 * plus 101 generated keys, so every test shares its recorded requests and added keys. Each test
 * signs in through signedInWithKeys, which waits until no key chain is still synchronizing. It
 * then drives the Keys tab, the refresh button or the account keys page, and checks the requests
 * the backend logged for my_keys, extend_lease and time. Changes to backend state such as
 * maintenance or clock offset are undone in finally blocks so later tests start from the seed.
 */
package ca.dalvenia.teleporte.account;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import backend.BackendServer;
import ca.dalvenia.teleporte.MainActivity;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.AccountKeysActivity;
import ca.dalvenia.teleporte.service.KeyChain;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.lockstasy.resources.Key;
import ca.dalvenia.teleporte.service.utils.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeysTest extends AccountScreens {

    private static final String EMAIL = "kim.tan@example.com";

    @BeforeClass
    public static void backend() throws Exception {
        // Static because @BeforeClass needs it; the backend and the keys added below persist for
        // every test in this class.
        startBackend("src/test/resources/account/keys.json");
        // 101 keys on the pier membership: more than one page of 100
        for (long id = 9000; id <= 9100; id++)
            backend.addKey(key(id, "m-pier", 6001));
    }

    /**
     * Builds the JSON body addKey expects. The lease of 604800 seconds is 7 × 86400, one week.
     */
    private static JsonObject key(long id, String membership, long lock) {
        JsonObject key = new JsonObject();
        key.addProperty("id", id);
        key.addProperty("membership", membership);
        key.addProperty("lock", lock);
        key.addProperty("lease_seconds", 604800);
        return key;
    }

    /**
     * Signs in and returns only after every key chain has finished its download. It then checks
     * that the pier chain holds at least the 101 generated keys, which proves the second page was
     * read.
     */
    private static MainActivity signedInWithKeys() {
        MainActivity main = signInFromStart(EMAIL, "green-door", "5145550177");
        // noneMatch is true on an empty stream, so the wait also ends if no chain exists yet; the
        // size assertion below catches that case.
        waitFor("keys downloaded", () -> Teleporte.getInstance().getKeyChainManager().getKeyChains().stream()
                .noneMatch(KeyChain::isSynchronizing));
        assertTrue(Teleporte.getInstance().getKeyChain(membership("m-pier")).getKeys().size() >= 101);
        return main;
    }

    private static TwsMembership membership(String id) {
        return user().getTwsAccount().getMembership(id);
    }

    /** The Keys tab's rows, groups expanded. */
    private static List<String> keysTab(MainActivity main) {
        // The list's child rows exist only for expanded groups, so each group is expanded before
        // populateItems lays out the rows that texts reads.
        ExpandableListView list = main.findViewById(R.id.elvAllKeys);
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
            list.expandGroup(i);
        shadowOf((ListView) list).populateItems();
        return texts(list);
    }

    @Test
    public void keysArePagedLeaseExtendedAndListedPerMembership() {
        MainActivity main = signedInWithKeys();

        // With 101 keys and pages of 100, a page=2 request must have been made.
        assertTrue(backend.requests("/v3/keys/my_keys").stream().anyMatch(r -> r.query.contains("page=2")));
        waitFor("lease extended", () -> backend.requests("/v3/keys/extend_lease").size() > 0);
        // Only the first extend_lease request is checked: it must name key 8002 and must not name
        // 8001.
        assertTrue(backend.requests("/v3/keys/extend_lease").get(0).query.contains("8002"));
        assertFalse(backend.requests("/v3/keys/extend_lease").get(0).query.contains("8001"));

        List<String> rows = keysTab(main);
        assertTrue(rows.toString(), rows.contains("Westgate Storage"));
        assertTrue(rows.toString(), rows.contains("Pier Lockers"));
        assertTrue(rows.toString(), rows.contains("Cage B (0x138A)"));

        // A group bound after the account has lost its membership still gets a view
        ExpandableListView list = main.findViewById(R.id.elvAllKeys);
        // A position equal to the group count is one past the last group, yet the adapter must
        // still return a view rather than null.
        assertNotNull(list.getExpandableListAdapter().getGroupView(list.getExpandableListAdapter().getGroupCount(), false, null, list));
    }

    @Test
    public void refreshButtonDownloadsKeysIssuedSince() {
        MainActivity main = signedInWithKeys();
        // The key is only on the server until a refresh; the wait below expects m-west to go from
        // two keys to three.
        backend.addKey(key(8003, "m-west", 5001));

        main.findViewById(R.id.fabRefreshKeys).performClick();
        waitFor("new key", () -> Teleporte.getInstance().getKeyChain(membership("m-west")).getKeys().size() == 3);

        // The refresh asks only for keys changed since the last sync, using updated_after, rather
        // than downloading every key again.
        assertTrue(backend.requests("/v3/keys/my_keys").stream().anyMatch(r -> r.query.contains("updated_after")));
    }

    @Test
    public void keyRowRefreshExtendsThatKeysLease() {
        MainActivity main = signedInWithKeys();
        ExpandableListView list = main.findViewById(R.id.elvAllKeys);
        // Called for its side effect of expanding and laying out rows, so that the refreshKey
        // button exists to click.
        keysTab(main);
        // Requests are counted before the click, so index before is the first request this click
        // caused.
        int before = backend.requests("/v3/keys/extend_lease").size();

        list.findViewById(R.id.refreshKey).performClick();
        waitFor("lease asked", () -> backend.requests("/v3/keys/extend_lease").size() > before);

        assertEquals(200, backend.requests("/v3/keys/extend_lease").get(before).status);
    }

    /**
     * Opens the first membership's keys page from the Account tab. It checks its two keys, then
     * filters them to one with the query "cage" and checks which date field each date goes to.
     */
    @Test
    public void accountKeysPageListsTheMembershipsKeysAndFilters() {
        MainActivity main = signedInWithKeys();
        ListView memberships = main.findViewById(R.id.lvMemberships);
        shadowOf(memberships).populateItems();
        shadowOf(memberships).performItemClick(0);
        AccountKeysActivity page = follow(main, AccountKeysActivity.class);
        ListView keys = page.findViewById(R.id.lvAccountKeys);
        shadowOf(keys).populateItems();
        assertEquals(2, keys.getAdapter().getCount());

        // The search callback is called directly. idle() then lets the adapter's filter results be
        // posted before the count is read.
        page.onQueryTextChange("cage");
        idle();

        assertEquals(1, keys.getAdapter().getCount());
        shadowOf(keys).populateItems();
        assertTrue(texts(keys).toString(), texts(keys).contains("Cage B (0x138A)"));
        // The lease end and the key's own end go to their own fields.
        Key cage = (Key) keys.getAdapter().getItem(0);
        View row = keys.getChildAt(0);
        // Both sides go through Utilities.dateToLocalString, so the check is on which field each
        // date lands in, not on the date format.
        assertEquals(Utilities.dateToLocalString(cage.getValidTill()),
                ((TextView) row.findViewById(R.id.textViewValidTillValue)).getText().toString());
        assertEquals(Utilities.dateToLocalString(cage.getValidTillActual()),
                ((TextView) row.findViewById(R.id.textViewValidOfflineTillValue)).getText().toString());
    }

    @Test
    public void keyDownloadAnswered307PutsMembershipInMaintenance() {
        MainActivity main = signedInWithKeys();
        // Makes the backend answer m-west's key download as under maintenance. The finally block
        // clears it because the backend is shared with the other tests.
        backend.setInMaintenance("m-west", true);
        try {
            main.findViewById(R.id.fabRefreshKeys).performClick();
            waitFor("maintenance", () -> membership("m-west").inMaintenance());
            ExpandableListView list = main.findViewById(R.id.elvAllKeys);
            // Expanding the groups creates the membership detail icon that is clicked next.
            keysTab(main);

            list.findViewById(R.id.iconMembershipDetails).performClick();
            idle();

            assertTrue(dialogTexts().contains(main.getString(R.string.server_maintenance_details)));
        } finally {
            backend.setInMaintenance("m-west", false);
        }
    }

    @Test
    public void serverTimeSeedsTheClockThatStampsKeySyncs() {
        // 3 × 86400 seconds puts the server clock three days ahead of the device clock.
        backend.setClockOffset(3 * 86400);
        try {
            MainActivity main = signedInWithKeys();
            // The app must first fetch /v3/time before its clock can follow the server.
            waitFor("server time", () -> !backend.requests("/v3/time").isEmpty());
            idle();
            refreshKeys(main);  // the first sync on the seeded clock stamps the server's day
            // Only requests made after this count are checked, so the first sync, stamped before
            // the seeding took effect, is left out.
            int before = backend.requests("/v3/keys/my_keys").size();

            refreshKeys(main);

            // Example: on a UTC day D the server reports D+3, so each later updated_after must
            // carry D+3's ISO date, as LocalDate.toString writes it.
            String serverDay = LocalDate.now(ZoneOffset.UTC).plusDays(3).toString();
            List<BackendServer.Recorded> since = backend.requests("/v3/keys/my_keys");
            // refreshKeys waits for at least one new request, so this sub-list is never empty and
            // allMatch cannot pass with nothing to check.
            assertTrue(since.toString(), since.subList(before, since.size()).stream()
                    .allMatch(r -> r.query.contains("updated_after=" + serverDay)));
        } finally {
            backend.setClockOffset(0);
        }
    }

    /**
     * Clicks refresh and waits for two things at once: a new my_keys request and no chain still
     * synchronizing. A new request alone could still be in flight, and idle chains alone could
     * mean the click has not been handled yet.
     */
    private static void refreshKeys(MainActivity main) {
        int before = backend.requests("/v3/keys/my_keys").size();
        main.findViewById(R.id.fabRefreshKeys).performClick();
        waitFor("refresh", () -> backend.requests("/v3/keys/my_keys").size() > before
                && Teleporte.getInstance().getKeyChainManager().getKeyChains().stream().noneMatch(KeyChain::isSynchronizing));
    }
}
