package ca.dalvenia.teleporte.adapters.viewholders;

import android.content.Context;
import androidx.core.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.service.Account;

/**
 * Provides a quick holder of view data to enable quick updates of text during an adapter view refresh.
 */
public class UserAccountViewHolder {

    // Context needed to grab colors from resources
    private final Context context;

    public TextView accountName;
    public TextView serverName;
    public ImageView accountAction;

    /**
     * The context is kept only to resolve tint colours from resources.
     */
    public UserAccountViewHolder(Context context) {
        super();
        this.context = context;
    }

    /**
     * Updates the loaded views to render the state of the passed in user account.
     *
     * @param userAccount Account to render for the views
     */
    public void update(Account userAccount) {
        // Does nothing when the text views were not found or the account is null, so a recycled
        // row keeps its previous content.
        if (isValid() && userAccount != null) {
            accountName.setText(userAccount.getEmail());
            serverName.setText(UiHelper.capitalizeFirstWord(userAccount.getServerUrl()));

            // disabled accounts show an info icon, others an expand icon
            if(userAccount.isDisabled()) {
                accountAction.setImageResource(R.drawable.ic_info);
                accountAction.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
            } else {
                accountAction.setImageResource(R.drawable.ic_expand_more);
                accountAction.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            }
        }
    }

    /**
     * Indicates if we have loaded all the views for the view holder without nulls.
     *
     * @return true when valid views were loaded into the view holder
     */
    private boolean isValid() {
        return ( this.accountName != null && this.serverName != null );
    }
}
