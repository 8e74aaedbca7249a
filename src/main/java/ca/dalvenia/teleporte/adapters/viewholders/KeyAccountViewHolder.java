/*
 * Fills a membership header row with the capitalized tenant name, with either a device-locked
 * notice or a pluralized key count, and with a progress bar shown while the key chain
 * synchronizes. When the name or count view is missing, or the membership is null, update only
 * logs an error. A null key chain counts as 0 keys and hides the progress bar.
 */
package ca.dalvenia.teleporte.adapters.viewholders;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.service.KeyChain;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.utils.Logger;

/**
 * When we want to create a view for a company in the master detail view we need to feed it up.
 */
public class KeyAccountViewHolder {
    public TextView tvAccount;
    public TextView tvKeyCount;
    public ProgressBar progressBar;
    public ImageView iconMembershipDetails;
    private final Activity activity;

    public KeyAccountViewHolder(Activity activity) {
        this.activity = activity;
    }

    public void update(TwsMembership twsMembership, KeyChain keyChain) {
        if (isValid()) {
            if (twsMembership != null) {
                int keyCount = keyChain != null ? keyChain.getKeys().size() : 0;

                tvAccount.setText(UiHelper.capitalizeFirstWord(twsMembership.getTenantName()));

                // A locked device replaces the key count with a fixed title, so the count is not
                // shown in that case.
                if (twsMembership.isDeviceLocked()) {
                    tvKeyCount.setText(UiHelper.getResourceString(activity, R.string.device_locked_membership_title));
                } else {
                    tvKeyCount.setText(UiHelper.getPluralString(activity, R.plurals.keys_with_parentheses, keyCount));
                }

                // The bar is made invisible rather than gone, so the row keeps its layout whether
                // or not syncing is under way.
                if (keyChain != null && keyChain.isSynchronizing()) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                }

            } else {
                Logger.error(this, "Account is null. Cannot update");
            }

        } else {
            Logger.error(this, "View holder invalid");
        }
    }

    /**
     * The views are public fields that the caller assigns after construction, and update does
     * nothing until both text views are set.
     */
    private boolean isValid() {
        return tvAccount != null &&
                tvKeyCount != null;
    }
}
