package ca.dalvenia.teleporte.tabs.support;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.activities.SupportActivity;
import ca.dalvenia.teleporte.controls.BusySpinner;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.utils.SupportPackage;
import ca.dalvenia.teleporte.tabs.TabFragment;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Final support step. It gathers every answer held by the activity, submits the logs off the UI
 * thread, and reports the support id or the error.
 */
public class SubmitTab extends TabFragment implements SupportPackage.LogSubmittedCallback {

    private TextView statusText = null;
    private Button btnDone = null;
    private BusySpinner busySpinner = null;
    private boolean submissionStarted = false;

    public SubmitTab() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = super.onCreateView(inflater, container, savedInstanceState);
        SupportActivity sa = (SupportActivity) getActivity();

        statusText = (TextView) result.findViewById(R.id.tvSubmissionStatus);
        btnDone = (Button) result.findViewById(R.id.btnSupportDone);
        busySpinner = (BusySpinner) result.findViewById(R.id.busySpinnerSubmitting);
        busySpinner.setStateObserver(spinnerObserver);

        // The spinner runs from creation. Done stays hidden until the spinner's observer reports
        // finished.
        busySpinner.show();
        btnDone.setVisibility(View.INVISIBLE);

        btnDone.setOnClickListener(sa);

        return result;
    }

    @Override
    public void setTabVisible(boolean visible){
        super.setTabVisible(visible);
        if(visible && !submissionStarted){
            // The submission thread starts only the first time the tab becomes visible, so
            // showing it again does not submit again.
            submissionStarted = true;
            Thread t = new Thread(delayedSubmission);
            t.start();
        }
    }

    private BusySpinner.StateObserver spinnerObserver = new BusySpinner.StateObserver() {
        @Override
        public void finished() {
            // Reached after complete() is called from either callback below.
            btnDone.setVisibility(View.VISIBLE);
        }
    };

    private Runnable delayedSubmission = new Runnable() {
        @Override
        public void run() {
            // pull all of the information collected from the other tabs
            SupportActivity sa = (SupportActivity)getActivity();
            Teleporte teleporte = Teleporte.getInstance();
            TwsAccount confirmedAccount = teleporte.getUser().getTwsAccount();
            SupportPackage sp = new SupportPackage(sa, SubmitTab.this);
            String contactEmail = sa.getContactEmail();
            String contactPhone = sa.getContactPhone();
            String additionalDetails = sa.getUserAdditionalDetails();
            String membership = sa.getMembership();
            String server = sa.getServer();
            IssueLock problemLock = sa.getLock();
            String issueType = sa.getIssueType();
            String description = sa.getUserDescription();

            // if we don't have a server, but we have only one TWS membership, we'll use that
            if (confirmedAccount != null && (server == null || server.isEmpty())) {
                ArrayList<TwsMembership> memberships = confirmedAccount.getTwsMemberships();
                if (memberships.size() == 1) {
                    server = memberships.get(0).getTenantName();
                }
            }

            // also, if we don't have a server configured, we'll get the membership from the problem lock if we have one
            if ((server == null || server.isEmpty()) && problemLock != null && problemLock.getLockVisit() != null) {
                server = problemLock.getLockVisit().getTenantName();
            }

            // convert our problem lock to JSON for the support package
            JSONObject lock = (problemLock != null ? problemLock.toJSON() : new JSONObject());

            // put all of the information we have into the package and submit it
            sp.submitApplicationLogs(confirmedAccount, contactEmail, contactPhone, membership, server, issueType, description, lock, additionalDetails);
        }
    };

    @Override
    public void logSubmitted(String userSupportId) {
        // Completing the spinner eventually reveals the Done button through spinnerObserver.
        busySpinner.complete();
        statusText.setText(UiHelper.getResourceString(getActivity(), R.string.submitting_application_logs_success, userSupportId));
    }

    @Override
    public void logError(String errorMsg) {
        busySpinner.complete();
        statusText.setText(UiHelper.getResourceString(getActivity(), R.string.submitting_application_logs_failed, errorMsg));
    }


}
