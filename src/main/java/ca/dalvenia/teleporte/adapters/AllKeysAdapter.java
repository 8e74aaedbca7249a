/*
 * Shows each membership of the signed-in user's account as an expandable group whose children are
 * the keys held in that membership's key chain. Rows are built on demand: every count and lookup
 * reads the live account and the key chain manager, and no list is copied. The constructor
 * subscribes to the key chain manager and to every existing key chain, and each key chain added
 * later is subscribed to when the manager announces it. Any key chain update causes a full redraw
 * on the UI thread. All subscriptions go into the caller's disposable, so disposing it stops the
 * updates.
 */
package ca.dalvenia.teleporte.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.adapters.filters.KeyFilter;
import ca.dalvenia.teleporte.adapters.viewholders.KeyAccountViewHolder;
import ca.dalvenia.teleporte.adapters.viewholders.KeyViewHolder;
import ca.dalvenia.teleporte.dialogs.MaintenanceAlertDialog;
import ca.dalvenia.teleporte.service.KeyChain;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.lockstasy.resources.Key;
import ca.dalvenia.teleporte.service.managers.KeyChainManager;
import ca.dalvenia.teleporte.service.utils.Logger;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AllKeysAdapter extends BaseExpandableListAdapter implements KeyFilter.ResultListener, Filterable
{
    private final Teleporte teleporte;
    private final Activity activity;
    private final LayoutInflater layoutInflater;
    private final CompositeDisposable disposable;
    private final KeyChainManager keyChainManager;

    /**
     * One KeyFilter per membership, created lazily by getKeyFilter and kept for the adapter's
     * lifetime; lookups rely on TwsMembership's equals and hashCode.
     */
    private final HashMap<TwsMembership, KeyFilter> keyFilters = new HashMap<>();

    /**
     * The caller owns the disposable and decides when to dispose it; the adapter only adds
     * subscriptions to it.
     */
    public AllKeysAdapter(Activity activity, Teleporte teleporte, CompositeDisposable disposable)
    {
        super();

        this.teleporte = teleporte;
        this.activity = activity;
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.disposable = disposable;

        keyChainManager = teleporte.getKeyChainManager();
        // The manager is subscribed to before the existing chains are walked, so chains added from
        // now on arrive through onKeyChainManagerEvent while those already present are picked up
        // by the loop.
        disposable.add(
                keyChainManager.observe().subscribe(this::onKeyChainManagerEvent));

        for (var keyChain : keyChainManager.getKeyChains())
        {
            observeKeyChain(keyChain);
        }
    }

    /**
     * Only KEY_CHAIN_ADDED is handled; other event types are ignored, so their subscriptions stay
     * in the disposable.
     */
    public void onKeyChainManagerEvent(KeyChainManager.Event event)
    {
        if (event.getType() == KeyChainManager.Event.Type.KEY_CHAIN_ADDED)
        {
            observeKeyChain(event.getKeyChain());
        }
    }

    private void observeKeyChain(KeyChain keyChain)
    {
        if (keyChain != null)
        {
            disposable.add(
                    keyChain.observe().subscribe(this::updated));
        }
    }

    /**
     * A membership without a key chain yields an empty list, so its group shows zero children
     * instead of failing.
     */
    private List<Key> getKeys(TwsMembership membership)
    {
        var keyChain = getKeyChain(membership);
        return keyChain != null ? keyChain.getKeys() : new ArrayList<>();
    }

    private KeyChain getKeyChain(TwsMembership membership)
    {
        return keyChainManager.getKeyChain(membership);
    }

    /**
     * Positions outside the key list give null, for example position 4 when the chain holds 4
     * keys, which getChildView treats as "no key".
     */
    private Key getKey(TwsMembership membership, int childPosition)
    {
        List<Key> keys = getKeys(membership);
        return (childPosition >= 0 && childPosition < keys.size()) ? keys.get(childPosition) : null;
    }

    @Override
    public int getGroupCount()
    {
        // With no account the list has no groups; otherwise there is one group per membership, in
        // the account's order.
        TwsAccount twsAccount = teleporte.getUser().getTwsAccount();
        return twsAccount != null ? twsAccount.getTwsMemberships().size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // getMembership can return null here when the position is out of range; getKeys then asks
        // the manager for a null membership's chain.
        return getKeys(getMembership(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return getMembership(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return getKey(getMembership(groupPosition), childPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return 0;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        KeyAccountViewHolder viewHolder;

        TwsMembership membership = getMembership(groupPosition);
        if (convertView == null)
        {
            convertView = layoutInflater.inflate(R.layout.list_item_keys_header, parent, false);
            viewHolder = new KeyAccountViewHolder(this.activity);
            viewHolder.tvAccount = convertView.findViewById(R.id.tvKeyAccountHeader);
            viewHolder.tvKeyCount = convertView.findViewById(R.id.tvKeyCount);
            viewHolder.iconMembershipDetails = convertView.findViewById(R.id.iconMembershipDetails);
            viewHolder.progressBar = convertView.findViewById(R.id.pbKeysSyncing);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (KeyAccountViewHolder) convertView.getTag();
        }

        // The account can change between the count and this call, so a position may no longer map
        // to a membership; the row is then returned as it is.
        if (membership == null)
        {
            Logger.error(this, "Cannot obtain view at position: %d", groupPosition);
            return convertView;
        }

        KeyChain keyChain = getKeyChain(membership);

        // Set on every bind because views are recycled; the transparent image clears a maintenance
        // icon left by another group, and the listener acts on the membership now shown.
        viewHolder.iconMembershipDetails.setOnClickListener((v) ->
        {
            if (membership.inMaintenance())
            {
                new MaintenanceAlertDialog().show(activity, null, membership);
            }
        });
        if (membership.inMaintenance())
        {
            viewHolder.iconMembershipDetails.setImageResource(R.drawable.ic_cloud_off_red);
        }
        else
        {
            viewHolder.iconMembershipDetails.setImageResource(android.R.color.transparent);
        }

        viewHolder.update(membership, keyChain);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        KeyViewHolder viewHolder;

        var  membership = getMembership(groupPosition);
        var key = getKey(membership, childPosition);

        if (membership == null)
        {
            Logger.debug(this, "Cannot obtain account at position: %d|%d", groupPosition, childPosition);
            return convertView;
        }

        if (key == null)
        {
            Logger.debug(this, "Cannot obtain key at position: %d|%d", groupPosition, childPosition);
            return convertView;
        }

        if (convertView == null)
        {
            convertView = layoutInflater.inflate(R.layout.list_item_key, parent, false);
            // The filter is attached only when a row is first inflated; a recycled row keeps the
            // holder and filter it was built with.
            viewHolder = new KeyViewHolder(activity, getKeyFilter(membership));
            viewHolder.name = convertView.findViewById(R.id.textViewLockName);
            viewHolder.from = convertView.findViewById(R.id.textViewValidFromValue);
            viewHolder.actual = convertView.findViewById(R.id.textViewValidOfflineTillValue);
            viewHolder.till = convertView.findViewById(R.id.textViewValidTillValue);
            viewHolder.configuration = convertView.findViewById(R.id.textViewConfigurationValue);
            viewHolder.site = convertView.findViewById(R.id.textViewSiteValue);
            viewHolder.refresh = convertView.findViewById(R.id.refreshKey);
            convertView.findViewById(R.id.textViewConfigurationLabel).setVisibility(View.GONE);
            convertView.findViewById(R.id.textViewConfigurationValue).setVisibility(View.GONE);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (KeyViewHolder) convertView.getTag();
        }
        // The lambda below can capture only effectively final locals, and viewHolder is assigned
        // in two branches, so a final copy is taken.
        KeyViewHolder finalViewHolder = viewHolder;
        // Rebound on every bind because rows are recycled: the listener must refresh the key and
        // membership this row shows now, not the ones it was built for.
        viewHolder.refresh.setOnClickListener((v) ->
        {
            Logger.debug(AllKeysAdapter.class, "Refreshing key for lock %d on %s", key.getLockId(), membership.getTenantName());
            // The button is hidden as soon as it is tapped, before the refresh is requested; it
            // becomes visible again only if viewHolder.update shows it on a later bind.
            finalViewHolder.refresh.setVisibility(View.GONE);
            getKeyChain(membership).refresh(key);
        });
        viewHolder.update(key);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return false;
    }

    /**
     * Called for every key chain this adapter observes. The redraw is posted with runOnUiThread so
     * it happens on the main thread whichever thread emits the update.
     */
    public void updated(KeyChain.KeyChainUpdate update)
    {
        Logger.debug(this, "updated key chain for %s == %d", update.getKeyChain().getTwsMembership().getTenantName(), update.getKeyChain().getKeys().size());
        if (activity != null)
        {
            activity.runOnUiThread(this::notifyDataSetChanged);
        }
    }

    @Override
    public void onFilterResults(ArrayList<Key> values)
    {
    }

    @Override
    public Filter getFilter()
    {
        return null;
    }

    /**
     * Checks the position against the group count and again against the membership list it reads,
     * since the account is fetched twice and may change between the two reads. With 3 memberships,
     * positions 0 to 2 return a membership; -1 or 3 return null.
     */
    private TwsMembership getMembership(int groupPosition)
    {
        if (groupPosition >= 0 && groupPosition < this.getGroupCount())
        {
            TwsAccount twsAccount = teleporte.getUser().getTwsAccount();
            if (twsAccount != null)
            {
                var memberships = twsAccount.getTwsMemberships();
                if (groupPosition < memberships.size())
                {
                    return memberships.get(groupPosition);
                }
            }
        }

        return null;
    }

    /**
     * The first call for a membership builds a filter over its current key chain and stores it;
     * later calls return that same instance, even if the membership's key chain has since been
     * replaced.
     */
    private KeyFilter getKeyFilter(TwsMembership membership)
    {
        KeyFilter keyFilter = keyFilters.get(membership);

        if (keyFilter == null)
        {
            keyFilter = new KeyFilter(getKeyChain(membership), this);
            keyFilters.put(membership, keyFilter);
        }

        return keyFilter;
    }
}
