/*
 * Account tab that shows one of three states: signed out, signed in with no memberships, or signed
 * in with a membership list. It follows the shared user's session events and switches the state
 * each time. Signing out asks for confirmation first. If work sessions are active, a warning
 * listing them is shown instead. Tapping a membership opens a dialog or page based on its state,
 * with maintenance and device lock checked before status.
 */
package ca.dalvenia.teleporte.tabs.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.activities.AccountKeysActivity;
import ca.dalvenia.teleporte.activities.AddAccountActivity;
import ca.dalvenia.teleporte.adapters.TwsMembershipsAdapter;
import ca.dalvenia.teleporte.dialogs.MaintenanceAlertDialog;
import ca.dalvenia.teleporte.dialogs.PendingConsentDialog;
import ca.dalvenia.teleporte.dialogs.RemoveAccountDialog;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogListener;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogResult;
import ca.dalvenia.teleporte.dialogs.WorkSessions.WsSignOutWarning;
import ca.dalvenia.teleporte.service.KeyChain;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.managers.WorkSessionManager;
import ca.dalvenia.teleporte.tabs.TabFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountTab extends TabFragment {

  private User user = null;

  private TextView tvEmail = null;
  private View accountView = null;
  private View noAccountView = null;
  private View noMembershipsView = null;

  private TwsMembershipsAdapter adapter = null;

  /**
   * Shared by both sign-out dialogs, so confirming either the work-session warning or the plain
   * removal prompt signs the user out.
   */
  private TeleporteDialogListener removeAccountListener =
      (result, tag, extra_data) -> {
        if (result == TeleporteDialogResult.POSITIVE) {
          user.signOut();
        }
      };

  /**
   * extra_data is the membership handed to PendingConsentDialog.show in the list click handler.
   */
  private TeleporteDialogListener pendingConsentListener =
      (result, tag, extra_data) -> {
        if (result == TeleporteDialogResult.POSITIVE) {
          user.consentToMembership((TwsMembership) extra_data);
        }
      };

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Relies on the base class having inflated the layout from the tab argument and stored it in
    // rootView, which setupListView later reads.
    final View view = super.onCreateView(inflater, container, savedInstanceState);

    setHasOptionsMenu(true);

    View btnSignOut = view.findViewById(R.id.btnSignOut);
    btnSignOut.setOnClickListener(
        onClickView -> {
          WorkSessionManager wsm = Teleporte.getInstance().getWorkSessionManager();

          // Active work sessions swap the plain confirmation for a warning that lists a copy of
          // them; both paths end in removeAccountListener.
          if (wsm != null && !wsm.getAllActiveWorkSessions().isEmpty()) {
            ArrayList workSessions = new ArrayList<>(wsm.getAllActiveWorkSessions());
            WsSignOutWarning warningDialog = new WsSignOutWarning();
            warningDialog.show(activity, removeAccountListener, workSessions);
          } else {
            // tvEmail is read when the button is clicked. It is assigned a few lines below, before
            // any click can occur, and it holds the email text set by toggleView.
            String message =
                getString(R.string.confirm_remove_account_body, tvEmail.getText().toString());
            RemoveAccountDialog removeAccountDialog = new RemoveAccountDialog();
            removeAccountDialog.show(activity, removeAccountListener, message);
          }
        });

    tvEmail = view.findViewById(R.id.tvAccountEmail);
    accountView = view.findViewById(R.id.accountDetails);
    noAccountView = view.findViewById(R.id.noAccountView);
    noMembershipsView = view.findViewById(R.id.noMembershipsView);

    View btnSignIn = noAccountView.findViewById(R.id.btnSignIn);
    btnSignIn.setOnClickListener(
        (onClickView) ->
            getMainApplication().pushPageForResult(AddAccountActivity.class, activity, 900));

    user = Teleporte.getInstance().getUser();

    // onUserEvent and observeUser both subscribe to the same stream. A SESSION_CREATED or
    // SESSION_DESTROYED event therefore runs toggleView twice, while OFFLINE and EXTENDED events
    // run it only through observeUser.
    disposables.add(user.observe().subscribe(this::onUserEvent));

    observeUser();
    setupListView();
    // Must come after user and all the views are assigned, because toggleView reads each of them.
    toggleView();

    return view;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }

  private void observeUser() {
    disposables.add(
        user.observe()
            .subscribe(
                event -> {
                  switch (event.getType()) {
                    case SESSION_DESTROYED:
                    case SESSION_CREATED:
                    case SESSION_OFFLINE:
                    case SESSION_EXTENDED:
                      toggleView();
                      break;
                  }
                }));
  }

  /**
   * With no account, only the sign-in view shows. An account with zero memberships shows the
   * details view plus the empty-memberships notice. Otherwise the details view shows alone, with
   * the list inside it.
   */
  private void toggleView() {
    TwsAccount twsAccount = user.getTwsAccount();
    if (twsAccount == null) {
      noAccountView.setVisibility(View.VISIBLE);
      accountView.setVisibility(View.GONE);
      noMembershipsView.setVisibility(View.GONE);
    } else if (twsAccount.getTwsMemberships().isEmpty()) {
      tvEmail.setText(twsAccount.getEmail());
      noAccountView.setVisibility(View.GONE);
      accountView.setVisibility(View.VISIBLE);
      noMembershipsView.setVisibility(View.VISIBLE);
    } else {
      noAccountView.setVisibility(View.GONE);
      accountView.setVisibility(View.VISIBLE);
      noMembershipsView.setVisibility(View.GONE);
      tvEmail.setText(twsAccount.getEmail());
    }
  }

  private void setupListView() {
    // The adapter gets the fragment's disposables, so its subscriptions are cleared together with
    // the view.
    adapter = new TwsMembershipsAdapter(Teleporte.getInstance(), activity, disposables);
    ListView listView = rootView.findViewById(R.id.lvMemberships);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(
        (adapterView, view, i, l) -> {
          // The branch order sets priority: a membership that is in maintenance and also
          // STATUS_ACTIVE gets the maintenance dialog, not the keys page. A status matching none
          // of the three constants does nothing on tap.
          TwsMembership membership = (TwsMembership) adapter.getItem(i);

          if (membership.inMaintenance()) {
            MaintenanceAlertDialog maintenanceAlertDialog = new MaintenanceAlertDialog();
            maintenanceAlertDialog.show(activity, null, membership);
          } else if (membership.isDeviceLocked()) {
            String deviceLockedBody =
                getString(
                    R.string.device_locked_membership_description, membership.getTenantName());
            UiHelper.showAlertDialogDismiss(
                activity, null, R.string.device_locked_membership_title, deviceLockedBody);
          } else if (membership.getStatus() == TwsMembership.STATUS_ACTIVE) {
            // AccountKeysActivity receives the membership and its key chain under the keys
            // "membership" and "keychain".
            HashMap<String, Object> data = new HashMap<>();
            data.put("membership", membership);
            data.put("keychain", getKeyChain(membership));
            getMainApplication().pushPage(AccountKeysActivity.class, activity, data);
          } else if (membership.getStatus() == TwsMembership.STATUS_PENDING_CONSENT) {
            PendingConsentDialog consentDialog = new PendingConsentDialog();
            consentDialog.show(activity, pendingConsentListener, membership);
          } else if (membership.getStatus() == TwsMembership.STATUS_DISABLED) {
            String membershipDisabledMessage =
                getString(
                    R.string.suspended_membership_details,
                    membership.getTenantName(),
                    membership.getTenantName());
            UiHelper.showAlertDialogDismiss(
                activity, null, R.string.suspended_membership_title, membershipDisabledMessage);
          }
        });
  }

  private KeyChain getKeyChain(TwsMembership membership) {
    return Teleporte.getInstance().getKeyChain(membership);
  }

  private void onUserEvent(User.Event event) {

    switch (event.getType()) {
      case SESSION_CREATED:
        toggleView();

        break;
      case SESSION_DESTROYED:
        toggleView();

        break;
    }
  }
}
