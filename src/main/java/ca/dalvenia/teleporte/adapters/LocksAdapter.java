/*
 * Shows locks in a RecyclerView, one fixed-width row per lock, in the order returned by the lock
 * manager's filtered list. The adapter keeps no copy of the list: every count, bind and lookup
 * asks the manager again with the stored filter text. handleLockManagerUpdates turns each lock
 * discovered, updated or lost into an item-level notification, and reloadLockList stores new
 * filter text and redraws everything on the UI thread.
 */
package ca.dalvenia.teleporte.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ca.dalvenia.teleporte.LockLabelManager;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.adapters.viewholders.LockViewHolder;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.managers.LockManager;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.util.List;

public class LocksAdapter extends RecyclerView.Adapter<LockViewHolder>
{
    private final LockManager lockManager;
    private final Activity activity;
    private final LockViewHolder.SelectListener selectListener;
    /**
     * Width in pixels forced onto every row's layout params when the row is created.
     */
    private final int itemWidth;

    /**
     * Held only while reloadLockList calls notifyDataSetChanged.
     */
    private final Object mutex = new Object();
    private final LockLabelManager lockLabelManager;
    /**
     * Null until reloadLockList(String) is first called; it is passed to the manager's filter as
     * it is.
     */
    private String filterConstraint;

    public LocksAdapter(LockManager lockManager, Activity activity, LockViewHolder.SelectListener selectListener, int itemWidth)
    {
        super();

        this.activity = activity;
        this.lockManager = lockManager;
        this.selectListener = selectListener;
        this.itemWidth = itemWidth;
        this.lockLabelManager = new LockLabelManager(activity);
    }

    @Override
    public LockViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_lock, parent, false);
        view.getLayoutParams().width = itemWidth;
        return new LockViewHolder(activity, view, selectListener);
    }

    @Override
    public void onBindViewHolder(LockViewHolder holder, int position)
    {
        List<Lock> locks = this.getLocks();
        // The list is fetched again here and may have shrunk since the count was taken, so
        // positions past its end are skipped and the holder keeps its old content.
        if (position > -1 && position < locks.size())
        {
            holder.update(locks.get(position), lockLabelManager);
        }
    }

    @Override
    public int getItemCount()
    {
        return getLocks().size();
    }

    public void handleLockManagerUpdates(LockManager.LockUpdate update)
    {
        Lock lock = update.getLock();
        // Position and count are read from the current filtered list before any notification; a
        // lock that is not in that list gives -1.
        int pos = indexOfLock(lock);
        int itemCount = this.getItemCount();

        switch (update.getType())
        {
            case DISCOVERED:
                Logger.info(this, lock.getHardwareId(), "Appending a new lock to the list. Current list size = %d", itemCount);
                // The insertion is announced at the position equal to the count just read; no
                // lookup of the lock's actual index is done.
                notifyItemInserted(itemCount);
                break;

            case UPDATED:
                if (pos > -1)
                {
                    Logger.info(this, lock.getHardwareId(), "Updating lock in list at position %d. Current list size = %d", pos, itemCount);
                    notifyItemChanged(pos);
                }
                break;

            // If the lock is already gone from the filtered list, pos is -1 and nothing is
            // announced.
            case LOST:
                if (pos > -1)
                {
                    Logger.info(this, lock.getHardwareId(), "Removing lock from list at position %d. Current list size = %d", pos, itemCount);
                    notifyItemRemoved(pos);
                }
        }
    }

    /**
     * Linear search by hardware id over the current filtered list; for ids [7, 12, 3] and a lock
     * with id 12 the result is 1, and an id not present gives -1.
     */
    public int indexOfLock(Lock lock)
    {
        int pos = -1;
        List<Lock> locks = this.getLocks();
        for (int i = 0; i < locks.size(); i++)
        {
            if (lock.getHardwareId() == locks.get(i).getHardwareId())
            {
                pos = i;
                break;
            }
        }
        return pos;
    }

    private List<Lock> getLocks()
    {
        return this.lockManager.getFilteredLocks(this.filterConstraint);
    }

    /**
     * Stores the filter text before redrawing, so the counts and binds that follow use the new
     * text.
     */
    public void reloadLockList(String filterConstraint)
    {
        this.filterConstraint = filterConstraint;
        reloadLockList();
    }

    public void reloadLockList()
    {
        // Posted to the UI thread, so this can be called from any thread.
        this.activity.runOnUiThread(() ->
        {
            synchronized (mutex)
            {
                notifyDataSetChanged();
            }
        });
    }
}
