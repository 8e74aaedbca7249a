package ca.dalvenia.teleporte.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.adapters.viewholders.UserAccountViewHolder;
import ca.dalvenia.teleporte.service.Account;
import ca.dalvenia.teleporte.service.AccountActivationData;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.UserAccountHelper;
import ca.dalvenia.teleporte.service.UserAccountObserver;
import ca.dalvenia.teleporte.service.utils.Logger;

/**
 * Provides an adapter for the user accounts listview Widget.
 */
public class UserAccountsAdapter extends BaseAdapter {

    private final User user;
    private final Context context;
    private final LayoutInflater layoutInflater;

    /**
     * Keeps the rows in step with the user's accounts. Only AUTHENTICATED additions, removals and
     * disablings refresh the list; activation and reset results leave it as it is.
     */
    private final UserAccountObserver accountObserver = new UserAccountObserver() {
        @Override
        public void accountActivated(UserAccountHelper.Result result, AccountActivationData accountActivationData) {
            // currently unhandled
        }

        @Override
        public void accountAdded(UserAccountHelper.Result result, Account account) {
            if(result == UserAccountHelper.Result.AUTHENTICATED) {
                notifyDataSetChanged();
            }
        }

        @Override
        public void accountRemoved(Account account) {
            notifyDataSetChanged();
        }

        @Override
        public void accountDisabled(Account account) {
            notifyDataSetChanged();
        }

        @Override
        public void accountReset(UserAccountHelper.Result result, Account account) {
            // unhandled
        }
    };

    /**
     * The observer is attached here, so any change to this user's accounts refreshes the list
     * using this adapter.
     */
    public UserAccountsAdapter(User user, Context context) {
        super();
        this.user = user;
        this.context = context;
        layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.user.attachObserver(accountObserver);
    }

    @Override
    public int getCount() {
        return user.getAccounts().size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing. getView and removeItem both
        // depend on that.
        if(position >= 0 && position < this.getCount()) {
            return user.getAccounts().get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row has id 0, so rows can only be told apart by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // grab the data model of this item at this row position and the view to draw it
        final Account account = (Account) getItem(position);
        UserAccountViewHolder viewHolder;

        // A recycled row reuses the holder stored in its tag, so the findViewById lookups run once
        // per row view.
        if(convertView == null) {
            // view hasn't been built yet, so inflate a layout
            convertView = layoutInflater.inflate(R.layout.list_item_account, parent, false);

            // get the views to render its state
            viewHolder = new UserAccountViewHolder(context);
            viewHolder.accountName = (TextView) convertView.findViewById(R.id.listTextViewAccountName);
            viewHolder.serverName = (TextView) convertView.findViewById(R.id.listTextViewServerName);
            viewHolder.accountAction = (ImageView) convertView.findViewById(R.id.iconAccountAction);

            // remember this view container for the next time
            convertView.setTag(viewHolder);
        } else {
            // we've seen this view before, so get its view holder
            viewHolder = (UserAccountViewHolder) convertView.getTag();
        }

        // now draw the view for this item based on the model data
        viewHolder.update(account);

        return convertView;
    }

    /**
     * Delete the user account item at the given <code>position</code>
     * @param position position of the item to be removed
     */
    public void removeItem(int position) {
        // The list refreshes through the accountRemoved callback, not here.
        Account account = (Account) getItem(position);
        if (account != null) {
            user.removeAccount(account);
        } else {
            Logger.error(this, "Cannot delete user account at position: " + position);
        }
    }
}
