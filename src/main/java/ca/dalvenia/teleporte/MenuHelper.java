/*
 * Shows or hides the check-in menu entries depending on whether any of the current user's
 * Lockstasy accounts belongs to an organization that requires site visits. When the entries are
 * shown, the site visit manager's checked-in state switches them between check-in and check-out.
 */
package ca.dalvenia.teleporte;

import android.view.Menu;
import android.view.MenuItem;

import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.lockstasy.resources.LockstasyAccount;

public class MenuHelper {

    /**
     * Does nothing when the menu or the current user is missing, so it can be called before either
     * exists.
     */
    public static void setSiteVisitMenu(Menu menu) {
        if (menu == null)
            return;

        final User user = Teleporte.getInstance().getUser();
        if (user == null)
            return;

        boolean hasSiteVisitRequired = false;
        // One matching account is enough, so the loop stops at the first one; accounts without an
        // organization are skipped.
        for (final LockstasyAccount account : user.getLockstasyAccounts()) {
            if (account.getOrganization() != null && account.getOrganization().isSiteVisitRequired()) {
                hasSiteVisitRequired = true;
                break;
            }
        }

        MenuItem buttonCheckIn = menu.findItem(R.id.check_in);
        MenuItem actionCheckIn = menu.findItem(R.id.action_check_in);

        if (hasSiteVisitRequired) {
            buttonCheckIn.setVisible(true);
            actionCheckIn.setVisible(true);
            // Without a site visit manager the items are made visible but keep whatever icon and
            // title they already had.
            if (Teleporte.getInstance().getSiteVisitManager() != null) {
                if (Teleporte.getInstance().getSiteVisitManager().isCheckedIn()) {
                    buttonCheckIn.setIcon(R.drawable.ic_check_out_red);
                    actionCheckIn.setTitle(R.string.action_check_out);
                } else {
                    buttonCheckIn.setIcon(R.drawable.ic_check_in_white);
                    actionCheckIn.setTitle(R.string.action_check_in);
                }
            }
        } else {
            buttonCheckIn.setVisible(false);
            actionCheckIn.setVisible(false);
        }
    }

}
