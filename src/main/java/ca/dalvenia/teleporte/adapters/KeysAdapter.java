/*
 * Lists the keys of a single key chain, one row per key, through a KeyFilter that can narrow the
 * list. The list shown starts as the chain's own key list and is replaced by each filter result
 * delivered to onFilterResults. Updates from the chain trigger a redraw on the UI thread but do
 * not run the filter again, so a filtered view keeps its last result until the filter runs once
 * more. Rows hide the per-key refresh button and the configuration fields.
 */
package ca.dalvenia.teleporte.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.adapters.filters.KeyFilter;
import ca.dalvenia.teleporte.adapters.viewholders.KeyViewHolder;
import ca.dalvenia.teleporte.service.KeyChain;
import ca.dalvenia.teleporte.service.lockstasy.resources.Key;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Every row holder shares the one filter created in the constructor.
 */
public class KeysAdapter extends BaseAdapter implements KeyFilter.ResultListener, Filterable
{
    private final LayoutInflater layoutInflater;
    private final KeyFilter keyFilter;
    private final Activity activity;

    /**
     * The list the rows are read from: the chain's list at first, then whatever list the filter
     * last delivered.
     */
    private List<Key> filteredKeys;

    public KeysAdapter(KeyChain keyChain, Activity activity, CompositeDisposable disposables)
    {
        super();

        this.activity = activity;
        // The chain's list is stored as returned, without copying, until the first filter result
        // replaces it.
        this.filteredKeys = keyChain.getKeys();
        this.layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.keyFilter = new KeyFilter(keyChain, this);

        // The subscription is added to the caller's disposable, which decides how long chain
        // updates keep reaching this adapter.
        disposables.add(keyChain.observe().subscribe(this::updated));
    }

    @Override
    public int getCount()
    {
        return filteredKeys.size();
    }

    @Override
    public Object getItem(int i)
    {
        // Out-of-range positions give null rather than throwing; with 5 keys, only 0 to 4 return a
        // key.
        if (i >= 0 && i < getCount())
        {
            return this.filteredKeys.get(i);
        }

        return null;
    }

    @Override
    public long getItemId(int i)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        KeyViewHolder viewHolder;

        Key key = (Key) this.getItem(position);

        if (convertView == null)
        {
            convertView = layoutInflater.inflate(R.layout.list_item_key, parent, false);
            viewHolder = new KeyViewHolder(activity, keyFilter);
            viewHolder.name = (TextView) convertView.findViewById(R.id.textViewLockName);
            viewHolder.from = (TextView) convertView.findViewById(R.id.textViewValidFromValue);
            viewHolder.till = (TextView) convertView.findViewById(R.id.textViewValidTillValue);
            viewHolder.actual = (TextView) convertView.findViewById(R.id.textViewValidOfflineTillValue);
            viewHolder.configuration = (TextView) convertView.findViewById(R.id.textViewConfigurationValue);
            viewHolder.site = convertView.findViewById(R.id.textViewSiteValue);
            viewHolder.refresh = (ImageView) convertView.findViewById(R.id.refreshKey);
            // Keys cannot be refreshed from this list, so the button is hidden once when the row
            // is inflated and stays hidden on reuse.
            viewHolder.refresh.setVisibility(View.GONE);
            convertView.findViewById(R.id.textViewConfigurationLabel).setVisibility(View.GONE);
            convertView.findViewById(R.id.textViewConfigurationValue).setVisibility(View.GONE);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (KeyViewHolder) convertView.getTag();
        }
        viewHolder.update(key);

        return convertView;
    }

    @Override
    public void onFilterResults(ArrayList<Key> values)
    {
        // The delivered list replaces the one shown, so getCount and getItem read from it right
        // after the redraw.
        this.filteredKeys = values;
        this.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter()
    {
        return this.keyFilter;
    }

    /**
     * Only redraws; filteredKeys is not rebuilt from the chain here.
     */
    private void updated(KeyChain.KeyChainUpdate update)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                KeysAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Lets callers force a redraw; it is posted to the UI thread like chain updates are.
     */
    public void refresh()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                KeysAdapter.this.notifyDataSetChanged();
            }
        });
    }
}
