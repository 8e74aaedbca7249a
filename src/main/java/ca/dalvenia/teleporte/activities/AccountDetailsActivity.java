/*
 * Displays one account's email, server and key chain summary, and lets the user open the key list
 * or remove the account. onCreate reads the account, its list index and the membership from the
 * page extra data the application holds for this class, then fills the views. It also subscribes
 * to the membership's key chain, so KeyChainObserver refreshes the key count and progress bar on
 * the UI thread after each update. Removal only hands the account index back to the calling
 * activity and finishes; nothing is deleted here.
 */
package ca.dalvenia.teleporte.activities;

import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.dialogs.RemoveAccountDialog;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogListener;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogResult;
import ca.dalvenia.teleporte.service.Account;
import ca.dalvenia.teleporte.service.KeyChain;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.util.Date;
import java.util.HashMap;

/**
 * Shows the details of a single user account and its keys.
 */
public class AccountDetailsActivity extends BaseActivity implements View.OnClickListener {

    // handle with account
    public static final String TAG_ACCOUNT_OBJECT = "account_object";
    // index of an account within user account list
    public static final String TAG_ACCOUNT_INDEX = "account_index";
    // membership whose key chain is shown
    public static final String TAG_MEMBERSHIP_OBJECT = "membership_object";
    // identifier for an action request code
    public static final int ACCOUNT_SHOW = 1;
    // identifier for an action to delete an account request code
    public static final int ACCOUNT_DELETE = 1;

    // handles with a single account
    private Account account = null;
    // index of this account within user accounts list
    private int accountIndex = -1;
    /**
     * Stays null when the page data lacks it; getAccountKeyChain then returns null and the key
     * chain row is hidden.
     */
    private TwsMembership membership = null;
    // observes changes on related keyChain
    private final KeyChainObserver keyChainObserver = new KeyChainObserver();

    // interface components
    private ProgressBar progressBar = null;
    private TextView tvUpdatedAt = null; // when keys were last updated
    private TextView tvKeysIssued = null;
    private ImageButton showKeys = null; // open AccountKeys activity
    /**
     * Row holding the last-update date, shown only when a key chain exists.
     */
    private View layoutKeyChainUpdateView = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // receive account from parent activity
        HashMap pageExtraData = (HashMap) getMainApplication().getPageExtraData(AccountDetailsActivity.class);
        // Values are looked up by the TAG_ constants, so the page that pushed this one must store
        // them under the same names.
        if(pageExtraData != null) {
            this.account = (Account) pageExtraData.get(TAG_ACCOUNT_OBJECT);
            this.accountIndex = (Integer) pageExtraData.get(TAG_ACCOUNT_INDEX);
            this.membership = (TwsMembership) pageExtraData.get(TAG_MEMBERSHIP_OBJECT);
        }

        if(this.account != null) {
            TextView accountName = (TextView) findViewById(R.id.tvAccountEmail);
            accountName.setText(this.account.getEmail());

            TextView serverUrl = (TextView) findViewById(R.id.tvCompanyName);
            serverUrl.setText(UiHelper.capitalizeFirstWord(this.account.getServerUrl()));

            // TODO: support-email
            TextView supportEmail = (TextView) findViewById(R.id.tvAdminEmail);
            supportEmail.setText("support@vendor.example");

            findViewById(R.id.btnSignOut).setOnClickListener(this);

            layoutKeyChainUpdateView = findViewById(R.id.layoutKeyChainUpdate);
            tvKeysIssued = (TextView) findViewById(R.id.tvKeysIssued);
            tvUpdatedAt = (TextView) findViewById(R.id.tvKeysUpdatedAt);

            showKeys =(ImageButton) findViewById(R.id.imgBtnShowKeys);
            showKeys.setOnClickListener(this);

            progressBar = (ProgressBar) findViewById(R.id.pbAccountKeysSyncing);
            KeyChain chain = getAccountKeyChain();
            // Sets the spinner from the chain's current state, so the first paint does not wait
            // for an update.
            updateProgress(chain != null && chain.isSynchronizing());
            // Each update's isThereMore flag becomes the spinner state. The subscription is kept
            // in the inherited disposables collection.
            if (chain != null) disposables.add(chain.observe().subscribe(update -> keyChainObserver.updated(update.isThereMore())));
        } else {
            Logger.error(this, "Failed to obtain the account object when the page was created");
            // Returns before updateKeyCountLabel, because the views it uses were never looked up
            // in this case.
            return;
        }

        updateKeyCountLabel();
    }

    @Override
    public void onClick(View view) {
        // The two ids are checked independently; any single click matches at most one of them.
        if (view.getId()== R.id.btnSignOut) {
            confirmAccountDeletion();
        }

        if (view.getId() == R.id.imgBtnShowKeys) {
            HashMap<String, Object> data = new HashMap<>();
            // AccountKeysActivity receives the account and the current key chain, possibly null,
            // under the keys "account" and "keychain".
            data.put("account", account);
            data.put("keychain", getAccountKeyChain());
            getMainApplication().pushPage(AccountKeysActivity.class, this, data);
        }
    }

    private void deleteAccount() {
        final Intent data = new Intent();
        // The caller receives this index under TAG_ACCOUNT_INDEX together with the ACCOUNT_DELETE
        // result code.
        data.putExtra(TAG_ACCOUNT_INDEX, this.accountIndex);

        setResult(ACCOUNT_DELETE, data);
        finish();
    }

    private void confirmAccountDeletion() {
        // The message is built from the account's email and server URL. Deletion runs only on a
        // POSITIVE result, and any other result leaves the page open.
        final String message = getString(R.string.confirm_remove_account_body, account.getEmail(), account.getServerUrl());
        RemoveAccountDialog removeAccountDialog = new RemoveAccountDialog();
        removeAccountDialog.show(this, new TeleporteDialogListener() {
            @Override
            public void onDialogResult(TeleporteDialogResult teleporteDialogResult, String tag, Object data) {
                if(teleporteDialogResult == TeleporteDialogResult.POSITIVE) {
                    deleteAccount();
                }
            }
        }, message);
    }

    private void updateKeyCountLabel() {
        // Count stays 0 without a key chain, which picks the zero plural form and hides the
        // show-keys button. For example, 3 keys give the plural string for 3 and a visible button.
        int count = 0;
        KeyChain accountKeyChain = getAccountKeyChain();
        if (accountKeyChain!= null) {
            count = accountKeyChain.getKeys().size();
            Date updatedAt = accountKeyChain.getTwsMembership().getLocalUpdateDateTime();
            // A chain that has never been updated locally shows an empty date but keeps its row
            // visible.
            tvUpdatedAt.setText(updatedAt == null ? "" : Utilities.dateToLocalString(updatedAt));
            layoutKeyChainUpdateView.setVisibility(View.VISIBLE);
        } else {
            layoutKeyChainUpdateView.setVisibility(View.GONE);
        }

        tvKeysIssued.setText(UiHelper.getPluralString(this, R.plurals.keys, count));

        if (count == 0) {
            showKeys.setVisibility(View.GONE);
        } else {
            showKeys.setVisibility(View.VISIBLE);
        }
    }

    private void updateProgress(boolean isSyncing) {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so the surrounding views
        // do not shift when syncing starts or stops.
        if (isSyncing)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.INVISIBLE);
    }

    private KeyChain getAccountKeyChain() {
        // Fetched from the Teleporte singleton on every call rather than cached, so each refresh
        // sees the current chain.
        return membership == null ? null : Teleporte.getInstance().getKeyChain(membership);
    }

    @Override
    public int getLayoutId() {
        return R.layout.include_account_details;
    }

    @Override
    public int getTitleId() {
        return R.string.activity_account_details;
    }

    @Override
    protected boolean isScrollable() {
        return true;
    }

    private class KeyChainObserver {

        public void updated(final boolean thereIsMore) {
            // Updates can arrive from the subscription's thread, and views may only be touched on
            // the UI thread, so both refreshes are posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateKeyCountLabel();
                    // thereIsMore doubles as the syncing flag, so the spinner hides once the chain
                    // reports nothing more to come.
                    updateProgress(thereIsMore);
                }
            });
        }

    }
}
