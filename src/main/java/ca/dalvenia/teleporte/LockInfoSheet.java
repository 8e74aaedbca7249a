/*
 * Shows one lock's hardware id, configuration, firmware version and power source in a persistent
 * bottom sheet, plus its site when the server configuration names one. The sheet keeps its own
 * visibility flag: show and the expanded callback set it, and hide and the hidden callback clear
 * it, so callers can ask isSheetVisible without reading the bottom sheet behavior. The inherited
 * four-argument show runs before any view lookup, since the lookups read view and the final step
 * drives bottomSheetBehavior.
 */
package ca.dalvenia.teleporte;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.lockstasy.resources.HardwareConfiguration;
import ca.dalvenia.teleporte.service.lockstasy.resources.ServerConfiguration;
import ca.dalvenia.teleporte.service.utils.Utilities;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Creates and handles the expansion and showing of a persistent bottom sheet with a lock's hardware and site
 * information.
 */
public class LockInfoSheet extends LockSheet {
    private boolean sheetVisible;

    LockInfoSheet() {
        super();
        sheetVisible = false;
    }

    public boolean isSheetVisible() {
        return sheetVisible;
    }

    /**
     * Fills the fields on every call, so showing another lock overwrites the last one's values;
     * the hardware id is shown as a hex string through Utilities.decimalToHexString.
     */
    public void show(Activity activity, Lock lock) {
        show(activity, R.layout.sheet_lock_info, R.id.lock_info_sheet, R.id.infoCollapseSheet);
        HardwareConfiguration hw = lock.getHardwareConfiguration();
        ServerConfiguration sc = lock.getServerConfiguration();
        TextView tvHardwareId = (TextView)view.findViewById(R.id.tvHardwareId);
        TextView tvConfig = (TextView)view.findViewById(R.id.tvConfiguration);
        TextView tvFirmware = (TextView)view.findViewById(R.id.tvFirmware);
        TextView tvPower = (TextView)view.findViewById(R.id.tvPowerSource);
        View ivSite = view.findViewById(R.id.imageView12);
        View tvSite = view.findViewById(R.id.textView11);
        TextView tvSiteId = (TextView)view.findViewById(R.id.tvSiteId);

        tvHardwareId.setText(Utilities.decimalToHexString(lock.getHardwareId()));
        tvConfig.setText(String.valueOf(hw.getConfiguration()));
        tvFirmware.setText(hw.getFirmwareVersionCurrent());
        tvPower.setText(hw.getPowerSource().name());

        // The site icon, label and value are shown or hidden together, and they stay hidden when
        // there is no server configuration or its site is an empty string.
        if(sc != null && !sc.getSite().isEmpty()) {
            ivSite.setVisibility(View.VISIBLE);
            tvSite.setVisibility(View.VISIBLE);
            tvSiteId.setVisibility(View.VISIBLE);
            tvSiteId.setText(sc.getSite());
        }
        else {
            ivSite.setVisibility(View.GONE);
            tvSite.setVisibility(View.GONE);
            tvSiteId.setVisibility(View.GONE);
        }
        // Expands the sheet and sets the flag at once, rather than waiting for the expanded
        // callback to set it.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        sheetVisible = true;
    }

    /**
     * Both overrides only pass through to LockSheet.
     */
    @Override
    public boolean shouldInflate() {
        return super.shouldInflate();
    }

    @Override
    public void attachSheetSubscriber(LockSheetState subscriber) {
        super.attachSheetSubscriber(subscriber);
    }

    @Override
    public void hide() {
        // Clearing the flag here makes isSheetVisible report false right away, before the behavior
        // reports the sheet as hidden.
        sheetVisible = false;
        super.hide();
    }

    @Override
    protected void notifySheetExpanded(Activity activity, int layoutId) {
        sheetVisible = true;
        super.notifySheetExpanded(activity, layoutId);

    }

    @Override
    protected void notifySheetHidden(Activity activity, int layoutId) {
        sheetVisible = false;
        super.notifySheetHidden(activity, layoutId);
    }
}
