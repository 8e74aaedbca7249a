/*
 * Shows self-help options before a support request: the user's organizations to contact, Bluetooth
 * troubleshooting steps, and buttons that hand control to SupportActivity. The layout depends on
 * sign-in state: a signed-out user sees a sign-in link instead of the organization list and
 * troubleshooting section, a signed-in user without memberships only loses the organization list,
 * and otherwise the tenant names appear as a bulleted list. Sign-in opens AddAccountActivity and
 * finishes the support activity.
 */
package ca.dalvenia.teleporte.tabs.support;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.activities.AddAccountActivity;
import ca.dalvenia.teleporte.activities.SupportActivity;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.tabs.TabFragment;

import java.util.List;

/**
 * Displays information about contacting the organization or resetting bluetooth.
 */
public class LocalResolutionTab extends TabFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        SupportActivity activity = (SupportActivity) getActivity();

        TextView organizationsView = (TextView) view.findViewById(R.id.tvOrganizations);
        // Exactly one of three branches runs: signed out, signed in with no account or
        // memberships, or signed in with at least one membership.
        if (organizationsView != null && activity != null) {
            User user = Teleporte.getInstance().getUser();
            if (!user.isLoggedIn()) {
                hideOrganizationList(view);
                hideTechnicalDifficultiesTroubleshooting(view);
                showSignInLink(view);
            } else if(user.getTwsAccount() == null ||
                user.getTwsAccount().getTwsMemberships().size() == 0) {
                hideOrganizationList(view);
            } else {
                List<TwsMembership> tenantInfo = user.getTwsAccount().getTwsMemberships();
                String[] organizationDisplayNames = new String[tenantInfo.size()];
                // Copies each membership's tenant name in list order, so the bullets follow the
                // account's membership order.
                for (int i = 0; i < tenantInfo.size(); ++i) {
                    organizationDisplayNames[i] = tenantInfo.get(i).getTenantName();
                }

                // Passes 40 and the names to makeBulletList; the same 40 is used for the
                // troubleshooting steps below.
                organizationsView.setText(UiHelper.makeBulletList(40, organizationDisplayNames));
            }
        }

        TextView stepsView = (TextView) view.findViewById(R.id.tvSupportSteps);
        if (stepsView != null && activity != null) {
            // Steps come from the bt_problem_dialog_steps string-array resource rather than from
            // code.
            stepsView.setText(UiHelper.makeBulletListFromStringArrayResource(40, activity, R.array.bt_problem_dialog_steps));
        }

        View troubleshootingButton = view.findViewById(R.id.btnSupportBtTroubleshooting);
        if (troubleshootingButton != null) {
            // Troubleshooting and Continue clicks go to SupportActivity, which tells them apart;
            // each is wired only if its view is in the layout.
            troubleshootingButton.setOnClickListener(activity);
        }

        View continueButton = view.findViewById(R.id.btnSupportContinue);
        if (continueButton != null) {
            continueButton.setOnClickListener(activity);
        }

        return view;
    }

    private void hideOrganizationList(View view) {
        TextView contactAdminTextView = (TextView)view.findViewById(R.id.tvSuggestContactAdministrator);
        contactAdminTextView.setVisibility(View.GONE);
        TextView organizationsTextView = (TextView)view.findViewById(R.id.tvOrganizations);
        organizationsTextView.setVisibility(View.GONE);
    }

    private void hideTechnicalDifficultiesTroubleshooting(View view) {
        TextView troubleShootingTextView = (TextView)view.findViewById(R.id.tvSupportStepsIntro);
        troubleShootingTextView.setVisibility(View.GONE);
        TextView stepsTextView = (TextView)view.findViewById(R.id.tvSupportSteps);
        stepsTextView.setVisibility(View.GONE);
        Button troubleShootingButton = (Button)view.findViewById(R.id.btnSupportBtTroubleshooting);
        troubleShootingButton.setVisibility(View.GONE);
    }

    private void showSignInLink(View view) {
        TextView signInTextView = (TextView)view.findViewById(R.id.tvSuggestSignIn);
        signInTextView.setVisibility(View.VISIBLE);
        Button signInButton = (Button)view.findViewById(R.id.btnSupportSignIn);
        signInButton.setVisibility(View.VISIBLE);
        signInButton.setOnClickListener(view1 -> onClickSignIn(view1));
    }

    private void onClickSignIn(View view) {
        // Opens the add-account screen for a result with request code 900, then finishes the
        // current activity.
        getMainApplication().pushPageForResult(AddAccountActivity.class, getContext(), 900);
        getActivity().finish();
    }
}
