/*
 * Base fragment for tab pages: it inflates the layout named by the Tab passed in its "tab"
 * argument and keeps the host Activity while attached. It also holds a shared CompositeDisposable
 * that subclasses and their adapters fill with subscriptions. That set is cleared when the view is
 * destroyed and again when the fragment is destroyed. setTabVisible triggers refresh, which does
 * nothing here, only when the tab becomes visible.
 */
package ca.dalvenia.teleporte.tabs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ca.dalvenia.teleporte.MainApplication;
import ca.dalvenia.teleporte.service.utils.Logger;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class TabFragment extends Fragment {

  protected Activity activity = null;

  protected Tab tab = null;
  protected View rootView = null;
  protected final CompositeDisposable disposables = new CompositeDisposable();

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // Enum-based tabs such as MainTab are Serializable, so the tab constant itself travels in the
    // arguments bundle.
    tab = (Tab) getArguments().getSerializable("tab");

    if (tab != null) {
      rootView = inflater.inflate(tab.getLayoutResId(), container, false);
      return rootView;
    }

    // With no tab argument no layout is inflated, and the base Fragment decides the returned view.
    Logger.error(this, "Missing parameter '%s' when creating TabFragment view", "tab");
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onAttach(@NonNull Context context) {
    Logger.debug(this, "Attaching to %s", context.toString());

    if (context instanceof Activity) {
      activity = (Activity) context;
    } else {
      Logger.debug(this, "Not an activity?");
    }

    super.onAttach(context);
  }

  @Override
  public void onDetach() {
    Logger.debug(this, "Detaching");

    // Cleared on detach, so getMainApplication works only between onAttach and onDetach.
    activity = null;

    super.onDetach();
  }

  @Override
  public void onDestroyView() {
    // Subscriptions made in onCreateView belong to the view and are disposed with it.
    disposables.clear();
    rootView = null;

    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // A second clear also catches anything subscribed after the view was destroyed.
    disposables.clear();
  }

  public void onShuttingDown() {
    Logger.debug(this, "Shutting down tab");
  }

  public void refresh() {}

  public void setTabVisible(boolean visible) {
    // Hiding a tab does nothing; only becoming visible triggers a refresh.
    if (visible) refresh();
  }

  public Tab getTab() {
    return tab;
  }

  public MainApplication getMainApplication() {
    return (MainApplication) activity.getApplication();
  }
}
