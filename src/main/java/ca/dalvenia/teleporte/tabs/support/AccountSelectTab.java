/*
 * Builds a support-flow tab that lets the user pick which organization (server) and account email
 * a support issue concerns. On creation it counts the user's memberships; with exactly one it
 * records that tenant and email straight away, and with several the visible-hint handler rebuilds
 * one radio button per tenant plus a final "unsure" choice. The check listener parses the chosen
 * button's text back into issueServer and issueMembership, which SupportActivity reads through the
 * getters after handling the Next click. Next stays disabled until a choice is made.
 */
package ca.dalvenia.teleporte.tabs.support;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.SupportActivity;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.tabs.TabFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AccountSelectTab extends TabFragment implements View.OnClickListener {
    private View view;
    private Button btnNext = null;
    private Button btnCancel = null;
    private boolean hasMultipleAccounts;
    private String issueMembership = "";
    private String issueServer = "";
    private boolean userSelectedAccount;
    private int selectedIndex;
    private RadioGroup rdgAccounts;
    private Map<String, String> allAccounts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            Logger.error(this, "View was null when creating the account select tab");
            return null;
        }
        userSelectedAccount = false;
        // Runs before the radio group exists, so for a single membership the server and membership
        // fields are already filled even though no button is ever checked.
        hasMultipleAccounts = checkUserAccounts();
        allAccounts = new HashMap<>();
        rdgAccounts = (RadioGroup)view.findViewById(R.id.rdgAccountGroup);
        btnNext = (Button) view.findViewById(R.id.btnAccountSelectNext);
        // Next stays disabled until the check listener fires, so SupportActivity never receives a
        // Next click without a chosen account in this tab's session.
        btnNext.setEnabled(false);
        btnCancel = (Button) view.findViewById(R.id.btnAccountSelectCancel);

        SupportActivity sa = (SupportActivity) getActivity();
        btnNext.setOnClickListener(sa);
        btnCancel.setOnClickListener(this);
        rdgAccounts.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                btnNext.setEnabled(true);
                userSelectedAccount = true;
                // The radio button ids are the positions assigned in setUserVisibleHint, so this
                // id is reused later to re-check the same button after the group is rebuilt.
                selectedIndex = id;
                RadioButton rb = (RadioButton) view.findViewById(id);
                rb.setChecked(true);
                String text = rb.getText().toString();
                String[] items = text.split("\n");
                issueServer = items[0].toLowerCase();
                if (items.length > 1) {
                    issueMembership = items[1].toLowerCase();
                } else {
                    issueMembership = "";
                }
            }
        });
        // The visibility hint can arrive before the view exists, when rdgAccounts is still null
        // and the handler skips the rebuild; repeating it here builds the buttons once the view is
        // ready.
        if (getUserVisibleHint()) {
            setUserVisibleHint(true);
        }
        return view;
    }

    private boolean checkUserAccounts() {
        User user = Teleporte.getInstance().getUser();
        if (user == null) {
            return false;
        }
        TwsAccount account = user.getTwsAccount();
        if (account == null) {
            return false;
        }
        ArrayList<TwsMembership> memberships = account.getTwsMemberships();
        //if we have more than one we return true.
        if (memberships.size() > 1 ) {
            return true;
        } else if (memberships.size() == 1) {
            //set to email.
            issueMembership = user.getTwsAccount().getEmail();
            issueServer = memberships.get(0).getTenantName();
        }
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && rdgAccounts != null) {
            rdgAccounts.removeAllViewsInLayout();
            getAllServers();
            FragmentActivity activity = getActivity();
            if (activity != null) {
                int i = 0;
                // Ids count up from 0 in map iteration order, skipping any key equal to the unsure
                // label, so the unsure button added afterwards always gets the highest id. With
                // two tenants the ids are 0 and 1 and the unsure button is 2.
                for (Map.Entry<String, String> entry : allAccounts.entrySet()) {
                    if (entry.getKey().equals(getString(R.string.support_unsure_server))) {
                        continue;
                    }
                    RadioButton tempButton = new RadioButton(activity);
                    tempButton.setId(i);
                    tempButton.setText(Html.fromHtml("<b>" + entry.getKey().toUpperCase() + "</b>" + "<br/>" + entry.getValue()));
                    tempButton.setPadding(0, 20, 0, 20);
                    tempButton.setChecked(false);
                    rdgAccounts.addView(tempButton);
                    i += 1;
                }

                RadioButton tempButton = new RadioButton(activity);
                tempButton.setId(i);
                tempButton.setText(getString(R.string.support_unsure_server));
                tempButton.setPadding(0, 30, 0, 30);
                rdgAccounts.addView(tempButton);
            } else {
                Logger.error(this, "The activity was null in the LockSelectTab");
            }
            // Restores the user's earlier choice by id after the rebuild, because removing the
            // views dropped the checked state.
            if( userSelectedAccount )  {
                RadioButton rb = (RadioButton) view.findViewById(selectedIndex);
                rb.setChecked(true);
            }
        }
    }

    private void getAllServers() {
        // Keys are tenant names, so memberships sharing a tenant name collapse into one entry and
        // one radio button; every value is the same account email. Entries are added to the
        // existing map and never removed.
        TwsAccount account = Teleporte.getInstance().getUser().getTwsAccount();
        for (TwsMembership tm : account.getTwsMemberships()) {
           allAccounts.put(tm.getTenantName(), account.getEmail());
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnCancel) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    public String getMembership() {
        return issueMembership;
    }

    public String getServer() {
        return issueServer;
    }

    public boolean userHasMultipleAccounts() {
        return hasMultipleAccounts;
    }
}
