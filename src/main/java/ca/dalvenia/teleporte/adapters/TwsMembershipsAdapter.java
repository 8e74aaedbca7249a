/*
 * Lists the memberships of the signed-in user's account, one row per membership, each row also
 * showing that membership's key chain. Count and items are read live from the account; with no
 * account the list is empty. The constructor subscribes to the key chain manager and to every
 * existing key chain, and each chain added later is subscribed to when its KEY_CHAIN_ADDED event
 * arrives. Any chain update calls refresh, which posts a full redraw to the UI thread.
 * Subscriptions are stored in the caller's disposable, which controls how long updates keep
 * arriving.
 */
package ca.dalvenia.teleporte.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.adapters.viewholders.TwsMembershipViewHolder;
import ca.dalvenia.teleporte.service.KeyChain;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.managers.KeyChainManager;
import ca.dalvenia.teleporte.service.utils.Logger;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;

public class TwsMembershipsAdapter extends BaseAdapter
{
    private final Teleporte teleporte;
    private final KeyChainManager keyChainManager;
    private final CompositeDisposable disposables;
    private final LayoutInflater layoutInflater;
    private final Activity activity;

    public TwsMembershipsAdapter(Teleporte teleporte, Activity activity, CompositeDisposable disposables)
    {
        super();

        this.teleporte = teleporte;
        this.keyChainManager = teleporte.getKeyChainManager();
        this.activity = activity;
        this.layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.disposables = disposables;
        // The manager is subscribed to before the existing chains are walked, so chains added
        // afterwards are picked up through onKeyChainManagerEvent.
        disposables.add(this.keyChainManager.observe().subscribe(this::onKeyChainManagerEvent));

        for (var keyChain : this.keyChainManager.getKeyChains())
        {
            observeKeyChain(keyChain);
        }
    }

    /**
     * A null chain is skipped, so an event without a chain adds no subscription.
     */
    private void observeKeyChain(KeyChain keyChain)
    {
        if (keyChain != null)
        {
            this.disposables.add(
                    keyChain.observe().subscribe(this::updated));
        }
    }

    /**
     * Posted with runOnUiThread so it is safe to call from whichever thread emits a chain update.
     */
    public void refresh()
    {
        activity.runOnUiThread(TwsMembershipsAdapter.this::notifyDataSetChanged);
    }

    /**
     * Only additions are acted on; other event types leave the subscriptions as they are.
     */
    public void onKeyChainManagerEvent(KeyChainManager.Event event)
    {
        if (event.getType() == KeyChainManager.Event.Type.KEY_CHAIN_ADDED)
        {
            observeKeyChain(event.getKeyChain());
        }
    }

    @Override
    public int getCount()
    {
        TwsAccount account = this.teleporte.getUser().getTwsAccount();
        return account != null ? account.getTwsMemberships().size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        // Stays null when there is no account or the position is outside the membership list, for
        // example position 2 with 2 memberships.
        Object item = null;

        TwsAccount account = this.teleporte.getUser().getTwsAccount();
        if (account != null)
        {
            ArrayList<TwsMembership> memberships = account.getTwsMemberships();
            if (position >= 0 && position < memberships.size())
            {
                item = memberships.get(position);
            }
        }

        return item;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TwsMembershipViewHolder viewHolder;

        // May be null; the null check comes after the holder is set up, so a fresh row is still
        // inflated for an invalid position.
        TwsMembership membership = (TwsMembership) getItem(position);
        if (convertView == null)
        {
            convertView = layoutInflater.inflate(R.layout.list_item_membership, parent, false);
            viewHolder = new TwsMembershipViewHolder(this.activity);
            viewHolder.tvMembershipName = (TextView) convertView.findViewById(R.id.tvMembershipName);
            viewHolder.tvKeyCount = (TextView) convertView.findViewById(R.id.tvMembershipKeyCount);
            viewHolder.iconMembershipDetails = (ImageView) convertView.findViewById(R.id.iconMembershipDetails);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (TwsMembershipViewHolder) convertView.getTag();
        }

        // The account can change between the count and this call, leaving no membership at this
        // position; the row is then returned as it is.
        if (membership == null)
        {
            Logger.error(this, "Cannot obtain view at position: %d", position);
            return convertView;
        }

        // The chain comes from the manager on each bind, so a row always shows the membership's
        // current chain, which may be null if none is registered.
        viewHolder.update(membership, getKeyChain(membership));
        return convertView;
    }

    private KeyChain getKeyChain(TwsMembership membership)
    {
        return keyChainManager.getKeyChain(membership);
    }

    /**
     * Every update from any observed chain redraws the whole list, not only the row of the changed
     * membership.
     */
    public void updated(KeyChain.KeyChainUpdate update)
    {
        refresh();
    }
}
