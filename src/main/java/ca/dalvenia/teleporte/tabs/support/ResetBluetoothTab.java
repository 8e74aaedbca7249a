/*
 * Fills the Bluetooth-reset support tab with two bulleted step lists built from string-array
 * resources, and sends its two buttons' clicks to the hosting activity. Each view is looked up by
 * id and skipped if it is absent, so layouts without one of them still work.
 */
package ca.dalvenia.teleporte.tabs.support;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.activities.SupportActivity;
import ca.dalvenia.teleporte.tabs.TabFragment;

public class ResetBluetoothTab extends TabFragment {

    public ResetBluetoothTab() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = super.onCreateView(inflater, container, savedInstanceState);

        TextView tvBtResolutionSteps = (TextView) result.findViewById(R.id.tvBtResolutionSteps);
        SupportActivity sa = (SupportActivity) getActivity();


        // Both lists need the activity as well as the TextView, because the bullet helper takes
        // the activity as its context.
        if( tvBtResolutionSteps != null && sa != null){

            {
                tvBtResolutionSteps.setText(UiHelper.makeBulletListFromStringArrayResource(40, sa, R.array.support_bt_resolution_steps));
            }
        }

        TextView tvBtClearCacheSteps = (TextView) result.findViewById(R.id.tvBtClearCacheSteps);
        if( tvBtClearCacheSteps != null && sa != null){

            {
                tvBtClearCacheSteps.setText(UiHelper.makeBulletListFromStringArrayResource(40, sa, R.array.support_bt_clear_cache_steps));
            }
        }

        View btnBtResetBt = result.findViewById(R.id.btnBtResetBt);
        if (btnBtResetBt != null) {
            // Button actions are handled by the activity's click listener, not by this tab.
            btnBtResetBt.setOnClickListener(sa);
        }

        View btnBtApplSettings = result.findViewById(R.id.btnBtApplSettings);
        if (btnBtApplSettings != null) {
            btnBtApplSettings.setOnClickListener(sa);
        }

        return result;
    }

}
