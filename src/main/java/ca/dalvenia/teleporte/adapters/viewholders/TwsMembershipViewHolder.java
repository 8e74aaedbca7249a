/*
 * Binds a membership row: the tenant name, a status icon, a sync progress bar and a pluralized key
 * count. The status is chosen in a fixed order: maintenance, then pending consent, then disabled
 * or device-locked. Each of those grays the name, shows its own red icon and hides the progress
 * bar. Otherwise the name is black, the expand icon shows, and the progress bar follows the key
 * chain's sync state.
 */
package ca.dalvenia.teleporte.adapters.viewholders;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.service.KeyChain;
import ca.dalvenia.teleporte.service.TwsMembership;

/**
 * When we want to create a view for a company in the master detail view we need to feed it up.
 */
public class TwsMembershipViewHolder {
    public TextView tvMembershipName;
    public TextView tvKeyCount;
    public ImageView iconMembershipDetails;
    public ProgressBar progressBar;
    private final Activity activity;

    public TwsMembershipViewHolder(Activity activity) {
        this.activity = activity;
    }

    /**
     * The membership and every view field must be set before calling, as nothing here checks them
     * for null; a null key chain counts as 0 keys.
     */
    public void update(TwsMembership twsMembership, KeyChain keyChain) {
        int keyCount = keyChain != null ? keyChain.getKeys().size() : 0;
        tvMembershipName.setText(twsMembership.getTenantName());
        if (twsMembership.inMaintenance()) {
            tvMembershipName.setTextColor(Color.GRAY);
            iconMembershipDetails.setImageResource(R.drawable.ic_cloud_off_red);
            progressBar.setVisibility(View.INVISIBLE);
        } else if (twsMembership.getStatus() == TwsMembership.STATUS_PENDING_CONSENT){
            tvMembershipName.setTextColor(Color.GRAY);
            iconMembershipDetails.setImageResource(R.drawable.ic_info_red);
            progressBar.setVisibility(View.INVISIBLE);
        } else if(twsMembership.getStatus() == TwsMembership.STATUS_DISABLED || twsMembership.isDeviceLocked()) {
            tvMembershipName.setTextColor(Color.GRAY);
            iconMembershipDetails.setImageResource(R.drawable.ic_warning_red);
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            tvMembershipName.setTextColor(Color.BLACK);
            iconMembershipDetails.setImageResource(R.drawable.ic_expand_more);
            if (keyChain != null && keyChain.isSynchronizing()){
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        // The key count is written in every branch, including the grayed-out ones.
        tvKeyCount.setText(UiHelper.getPluralString(activity, R.plurals.keys, keyCount));
    }
}
