/*
 * Backs a ViewPager whose pages are the constants of one Tab enum. The constructor reads the
 * constants once. getItem and getTabFragment build each TabFragment lazily by reflection on the
 * tab's class and cache it by ordinal, and instantiateItem overwrites that cache with whichever
 * fragment the pager really attaches. The fragments array is the only shared state, and every
 * method indexes it by ordinal, so positions and ordinals must stay equal.
 */
package ca.dalvenia.teleporte.tabs;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import ca.dalvenia.teleporte.service.utils.Logger;

/**
 * Pages over the constants of a Tab enum, in declaration order, so a tab's position is its
 * ordinal. One TabFragment is kept per tab: getItem and getTabFragment return that same live
 * instance every time, which lets the activities loop over the tabs and call into them.
 *
 * The callers hold the adapter raw, so getTab and getTabFragment declare Tab and TabFragment
 * rather than T.
 */
public class TabAdapter<T extends Enum<T> & Tab> extends FragmentPagerAdapter {

  private final T[] tabs;
  /**
   * Same length as tabs and indexed by ordinal; a null slot means no fragment has been built or
   * attached for that tab yet.
   */
  private final TabFragment[] fragments;

  @SuppressWarnings("deprecation")
  public TabAdapter(Class<T> tabClass, FragmentManager fm) {
    // The tabs react to setUserVisibleHint, so the legacy behaviour is kept.
    super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
    // getEnumConstants returns the constants in declaration order, so each tab's index here equals
    // its ordinal, which getPosition and getTabFragment rely on.
    tabs = tabClass.getEnumConstants();
    fragments = new TabFragment[tabs.length];
  }

  @Override
  public int getCount() {
    return tabs.length;
  }

  /**
   * Creates the tab's fragment on first use; later calls return the cached instance.
   */
  @NonNull
  @Override
  public Fragment getItem(int position) {
    return getTabFragment(tabs[position]);
  }

  /**
   * The pager may hand back a fragment the FragmentManager restored instead of the one from
   * getItem, so the cache always follows what is actually shown.
   */
  @NonNull
  @Override
  public Object instantiateItem(@NonNull ViewGroup container, int position) {
    Object item = super.instantiateItem(container, position);
    // Items that are not TabFragments are passed through but never cached, so getTabFragment would
    // build its own for that slot.
    if (item instanceof TabFragment) fragments[position] = (TabFragment) item;
    return item;
  }

  public Tab getTab(int position) {
    return tabs[position];
  }

  public int getPosition(T tab) {
    return tab.ordinal();
  }

  public TabFragment getTabFragment(T tab) {
    int position = tab.ordinal();
    // Built only while the slot is empty; once instantiateItem stores a restored fragment, that
    // one is returned instead.
    if (fragments[position] == null) fragments[position] = createFragment(tab);
    return fragments[position];
  }

  private TabFragment createFragment(T tab) {
    Logger.debug(this, "Creating fragment for tab %s", tab.name());
    TabFragment fragment;
    try {
      // The tab's class needs a no-argument constructor. Reflective failures become
      // IllegalStateException, while a class that is not a TabFragment fails the cast with
      // ClassCastException.
      fragment = (TabFragment) ((Class<?>) tab.getTabClass()).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create the fragment for tab " + tab.name(), e);
    }

    // TabFragment.onCreateView reads its layout from the "tab" argument.
    Bundle args = new Bundle();
    // Enum constants are Serializable, so the tab itself travels in the arguments and survives
    // fragment recreation.
    args.putSerializable("tab", tab);
    fragment.setArguments(args);
    return fragment;
  }
}
