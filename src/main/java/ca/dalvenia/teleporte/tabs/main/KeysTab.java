/*
 * Keys tab that shows an expandable list of all keys when the signed-in account has memberships,
 * and an empty-state view otherwise. It re-checks that choice on session creation and destruction.
 * A floating button asks the shared Teleporte instance to update key chains. The list adapter
 * shares the fragment's disposables.
 */
package ca.dalvenia.teleporte.tabs.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.adapters.AllKeysAdapter;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.tabs.TabFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class KeysTab extends TabFragment {

  private User user = null;

  private ExpandableListView keysListView = null;
  private AllKeysAdapter adapter = null;
  private View noKeysView = null;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = super.onCreateView(inflater, container, savedInstanceState);

    FloatingActionButton fabRefreshKeys = view.findViewById(R.id.fabRefreshKeys);
    // Only triggers the update; this fragment does not redraw the list itself after the click.
    fabRefreshKeys.setOnClickListener(onClickView -> Teleporte.getInstance().updateKeyChains());

    keysListView = view.findViewById(R.id.elvAllKeys);
    noKeysView = view.findViewById(R.id.noKeysView);

    user = Teleporte.getInstance().getUser();
    disposables.add(user.observe().subscribe(this::onUserEvent));

    setHasOptionsMenu(true);
    setupListView();
    toggleView();

    return view;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }

  private void setupListView() {
    adapter = new AllKeysAdapter(activity, Teleporte.getInstance(), disposables);
    keysListView.setAdapter(adapter);

    // The group indicator sits in a band near the right edge, from the width minus the converted
    // 50 to the width minus the converted 10. For example, a width of 1080 with conversions of 150
    // and 30 gives bounds 930 to 1050.
    int screenWidth = UiHelper.screenWidthInPixels(getContext());
    int leftMargin = screenWidth - UiHelper.pixelsToDips(getContext(), 50.0f);
    int rightMargin = screenWidth - UiHelper.pixelsToDips(getContext(), 10.0f);
    keysListView.setIndicatorBounds(leftMargin, rightMargin);
  }

  private void toggleView() {
    // The list shows only when a signed-in account has at least one membership. No user or no
    // account falls through to the empty view.
    if (user != null && user.getTwsAccount() != null) {
      if (user.getTwsAccount().getTwsMemberships().size() == 0) {
        keysListView.setVisibility(View.GONE);
        noKeysView.setVisibility(View.VISIBLE);
      } else {
        noKeysView.setVisibility(View.GONE);
        keysListView.setVisibility(View.VISIBLE);
      }
    } else {
      // Guards against the views not yet having been looked up.
      if (noKeysView != null && keysListView != null) {
        keysListView.setVisibility(View.GONE);
        noKeysView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Only session creation and destruction change which view shows; other event types are ignored.
   */
  private void onUserEvent(User.Event event) {
    switch (event.getType()) {
      case SESSION_CREATED:
      case SESSION_DESTROYED:
        toggleView();

        break;
    }
  }
}
