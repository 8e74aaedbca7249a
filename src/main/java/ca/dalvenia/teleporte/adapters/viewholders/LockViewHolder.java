/*
 * A RecyclerView row for one lock: it binds the title, tenant name, lock icon and a status
 * ("context") icon from a ViewData snapshot, and sends clicks either to a popup menu or to a
 * SelectListener. A click on the menu icon inflates the context menu, shows its first item only
 * for locks eligible for notes, and passes the info or notes choice to the shared
 * LockHelperManager sheets. A click anywhere else on the row reports the adapter position and the
 * lock. update must run before clicks are handled, because onClick uses the lock stored there.
 */
package ca.dalvenia.teleporte.adapters.viewholders;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import ca.dalvenia.teleporte.LockHelperManager;
import ca.dalvenia.teleporte.LockLabelManager;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.locks.LockDescriptor;
import ca.dalvenia.teleporte.service.utils.Logger;

public class LockViewHolder
        extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    /**
     * Receives the adapter position at the moment of the click together with the lock bound to
     * this row.
     */
    public interface SelectListener {
        void onLockSelected(int position, Lock lock);
    }

    public TextView title;
    public TextView company;
    public ImageView lockImageView;
    public ImageView lockContext;
    public ImageView lockMenu;
    public Lock lock;

    /**
     * The sheets on the LockHelperManager singleton are initialized with this activity each time a
     * holder is built, and this holder listens for clicks on both the menu icon and the whole row.
     */
    public LockViewHolder(Activity activity, View parent, SelectListener listener) {
        super(parent);
        this.activity = activity;
        this.parent = parent;
        this.listener = listener;

        lockSheetManager = LockHelperManager.getInstance();

        lockSheetManager.initNoteSheet(activity);
        lockSheetManager.initInfoSheet(activity);

        title = parent.findViewById(R.id.tvLockName);
        company = parent.findViewById(R.id.tvCompanyName);
        lockImageView = parent.findViewById(R.id.ivLockListItemIcon);
        lockContext = parent.findViewById(R.id.ivLockContext);
        lockMenu = parent.findViewById(R.id.ivLockMenu);
        lockMenu.setOnClickListener(this);

        this.parent.setOnClickListener(this);
    }

    /**
     * All display values are worked out first through ViewData and then applied, and only after
     * that is the lock recorded for later clicks to act on.
     */
    public void update(Lock lock, LockLabelManager labelManager) {
        ViewData viewData = new ViewData(lock, labelManager);
        title.setText(viewData.title);
        company.setText(viewData.company);
        lockContext.setImageResource(viewData.contextImageId);
        lockImageView.setImageResource(viewData.lockImageId);
        setLockContextPosition(viewData.contextImagePosition);

        this.lock = lock;
    }

    /**
     * The first item of the inflated menu is shown only when the lock is eligible for notes, and a
     * null popup leaves nothing to set up.
     */
    private void setupLockMenu(PopupMenu pm, Lock lock) {
        MenuItem markerOption = (pm == null) ? null : pm.getMenu().getItem(0);

        if (markerOption == null) return;

        if (lock.isEligibleForNotes()) markerOption.setVisible(true);
        else markerOption.setVisible(false);
    }

    /**
     * Moves the context icon vertically inside its ConstraintLayout, where 0 is the top and 1 the
     * bottom, so 0.55 sits just below the centre.
     */
    private void setLockContextPosition(float verticalBias) {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) lockContext.getLayoutParams();
        layoutParams.verticalBias = verticalBias;
        lockContext.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being laid out
        // or removed, and the value is passed on as it is.
        int lockIndex = getAdapterPosition();

        if (v == lockMenu) {
            Logger.info(this, lock.getHardwareId(), "User wants to see the context menu for this lock at position %d", lockIndex);
            PopupMenu pm = new PopupMenu(activity, v);
            pm.getMenuInflater().inflate(R.menu.context_menu, pm.getMenu());
            setupLockMenu(pm, lock);
            // The listener returns false, which reports the menu item as not consumed.
            pm.setOnMenuItemClickListener((item -> {
                handleMenuClick(item, lock);
                return false;
            }));
            pm.show();
        } else if (v == parent) {
            Logger.info(this, lock.getHardwareId(), "User wants to open this lock at position %d", lockIndex);
            listener.onLockSelected(lockIndex, lock);
        }
    }

    /**
     * Item ids other than info and notes are ignored.
     */
    private void handleMenuClick(MenuItem i, Lock lock) {
        int itemId = i.getItemId();
        if (itemId == R.id.action_lock_info) {
            lockSheetManager.showLockInfo(activity, lock);
        } else if (itemId == R.id.action_notes) {
            lockSheetManager.showLockNote(activity, lock);
        }
    }

    // Class to hold all the data to be plugged into the view for this lock
    // This separates out all the logic
    public class ViewData {
        final String title;
        final String company;
        final int contextImageId;
        final int lockImageId;
        final float contextImagePosition;

        public ViewData(Lock lock, LockLabelManager labelManager) {
            // The context icon is the first match in a fixed order: error, needs update, busy and
            // not available, no current key, running open timer, multi-auth, key valid only later,
            // otherwise 0 for no image. A lock that has an error and also no key therefore shows
            // the warning icon, not the no-key icon.
            LockDescriptor lockDescriptor = new LockDescriptor(lock);

            // These values can just be set directly - nothing fancy to do
            title = labelManager.getUserLabel(lock);

            // Set the company name
            TwsMembership twsMembership = lock.getTwsMembership();
            // A lock with no membership shows an empty company name.
            if (twsMembership != null) {
                company = twsMembership.getTenantName();
            } else company = "";

            // Figure out what the context picture should be
            if (lock.getErrorState() != Lock.ErrorState.NONE) {
                // Always set lock error as the lock context regardless of lock state
                contextImageId = R.drawable.ic_warning_red;
            } else if (lock.needsUpdate()) {
                // Next show the QR code symbol if the lock needs an update
                contextImageId = R.drawable.ic_qr_code;
            } else if (lock.isBusy() && !lock.isAvailableToUser()) {
                // Got to look "Busy" if we don't know what the actual state is
                contextImageId = R.drawable.ic_gear;
            } else if (lock.getCurrentKey() == null) {
                contextImageId = R.drawable.ic_no_key_icon;
            } else if (lock.getLockOpenTimer() != null &&
                    !lock.getLockOpenTimer().timerHasFinished()) {
                contextImageId = R.drawable.ic_timer;
            } else if (lock.needsMultiAuth()) {
                contextImageId = R.drawable.ic_multi_auth;
            } else if (Teleporte.getInstance().getKeyValidator().canBeUsedLater(lock.getCurrentKey())) {
                contextImageId = R.drawable.ic_key_not_yet_valid;
            } else {
                // By default we don't show anything
                contextImageId = 0;
            }

            // Secured locks get the closed icon and a bias of 0.55, unsecured locks the open icon
            // and 0.60, and setLockContextPosition applies the bias.
            if (lockDescriptor.isSecured()) {
                lockImageId = R.drawable.ic_lock_closed;
                contextImagePosition = 0.55f;
            } else {
                lockImageId = R.drawable.ic_lock_open;
                contextImagePosition = 0.60f;
            }
        }
    }

    /**
     * This is the row's root view; onClick tells it apart from lockMenu by comparing references.
     */
    private final View parent;
    private final SelectListener listener;
    public Activity activity;
    private LockHelperManager lockSheetManager;

}
