/*
 * Filters the keys of a KeyChain by a case-insensitive substring of each key's "name (0xID)" title
 * and passes the matching list to a ResultListener. Android's Filter runs performFiltering on a
 * worker thread and publishResults on the UI thread. The lowered constraint is kept so that view
 * holders can highlight the same text.
 */
package ca.dalvenia.teleporte.adapters.filters;

import android.widget.Filter;

import ca.dalvenia.teleporte.service.KeyChain;
import ca.dalvenia.teleporte.service.lockstasy.resources.Configuration;
import ca.dalvenia.teleporte.service.lockstasy.resources.Key;

import java.util.ArrayList;
import java.util.Locale;

public class KeyFilter extends Filter {

    private final KeyChain keyChain;
    private final ResultListener resultListener;
    private String currentFilterConstraint = "";

    public KeyFilter(KeyChain keyChain, ResultListener resultListener) {
        super();
        this.keyChain = keyChain;
        this.resultListener = resultListener;
    }

    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {

        FilterResults filterResults = new FilterResults();
        // Null or empty input becomes "", which every title contains, so all keys pass.
        if (charSequence != null && charSequence.length() > 0) {
            currentFilterConstraint = charSequence.toString().toLowerCase();
        } else {
            currentFilterConstraint = "";
        }

        ArrayList<Key> filteredList = new ArrayList<>();

        for (Key k : keyChain.getKeys()) {
            Configuration configuration = k.getServerConfiguration();
            // The id is written in upper-case hex and then lowered together with the name, so a
            // key "Door" with id 26 becomes "door (0x1a)" and the constraint "0x1a" matches it.
            String commandKeyTitle = String.format(Locale.US, "%s (0x%X)", configuration.getName(), configuration.getId()).toLowerCase();

            if (commandKeyTitle.contains(currentFilterConstraint)) {
                filteredList.add(k);
            }
        }

        filterResults.values = filteredList;
        filterResults.count = filteredList.size();

        return filterResults;
    }

    @Override
    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
        if (resultListener != null) resultListener.onFilterResults((ArrayList) filterResults.values);
    }

    /**
     * Returns the lowered constraint from the most recent filtering run, or "" before the first
     * run.
     */
    public String getCurrentFilterConstraint() {return currentFilterConstraint;}

    public interface ResultListener {
        void onFilterResults(ArrayList<Key> filteredResults);
    }
}
