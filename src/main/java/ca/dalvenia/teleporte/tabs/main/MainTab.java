/*
 * Fixed set of three main tabs, each tying together its layout, active and inactive tab icons, and
 * the TabFragment subclass that renders it. Because it is an enum, each constant is Serializable
 * and can be passed as the "tab" argument that TabFragment reads.
 */
package ca.dalvenia.teleporte.tabs.main;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.tabs.Tab;

public enum MainTab implements Tab {
  LOCKS(
      R.string.tab_locks,
      R.layout.tab_locks,
      R.drawable.ic_tab_lock,
      R.drawable.ic_tab_lock_inactive,
      LocksTab.class),
  KEYS(
      R.string.tab_keys,
      R.layout.tab_keys,
      R.drawable.ic_tab_key,
      R.drawable.ic_tab_key_inactive,
      KeysTab.class),
  ACCOUNT(
      R.string.tab_accounts,
      R.layout.tab_account,
      R.drawable.ic_tab_accounts,
      R.drawable.ic_tab_accounts_inactive,
      AccountTab.class);

  private int layoutResId;
  private int iconResId;
  private int iconInactiveResId;
  /**
   * Fragment subclass shown for this tab.
   */
  private Class tabClass;

  MainTab(int nameId, int layoutResId, int iconResId, int iconInactiveResId, Class tabClass) {
    this.layoutResId = layoutResId;
    this.iconResId = iconResId;
    this.iconInactiveResId = iconInactiveResId;
    this.tabClass = tabClass;
  }

  @Override
  public int getLayoutResId() {
    return layoutResId;
  }

  @Override
  public int getIconResId() {
    return iconResId;
  }

  @Override
  public int getIconInactiveResId() {
    return iconInactiveResId;
  }

  @Override
  public Class getTabClass() {
    return tabClass;
  }

  @Override
  public Enum getEnumValue() {
    // Lets code holding only a Tab get back the concrete enum constant.
    return this;
  }
}
