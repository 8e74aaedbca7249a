/*
 * Lists the screens of the support flow as enum constants. Each constant carries the layout and
 * the active and inactive icons through the Tab interface, together with the fragment class to
 * create. Every constant uses the same two lock icons. RESET_BLUETOOTH is the only one passed a
 * different title string.
 */
package ca.dalvenia.teleporte.tabs.support;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.tabs.Tab;

public enum SupportTab implements Tab {
    /**
     * The constants are declared in the order of the support steps, from local resolution through
     * to submission, with the Bluetooth-reset screen last.
     */
    LOCAL_RESOLUTION(
            R.string.tab_support,
            R.layout.tab_support_local_resolution,
            R.drawable.ic_tab_lock,
            R.drawable.ic_tab_lock_inactive,
            LocalResolutionTab.class
    ),
    DESCRIPTION(
            R.string.tab_support,
            R.layout.tab_support_problem_type,
            R.drawable.ic_tab_lock,
            R.drawable.ic_tab_lock_inactive,
            DescriptionTab.class
    ),
    ACCOUNT_SELECT(
            R.string.tab_support,
            R.layout.tab_support_account_select,
            R.drawable.ic_tab_lock,
            R.drawable.ic_tab_lock_inactive,
            AccountSelectTab.class
    ),
    LOCK_SELECT(
            R.string.tab_support,
            R.layout.tab_support_lock_select,
            R.drawable.ic_tab_lock,
            R.drawable.ic_tab_lock_inactive,
            LockSelectTab.class
    ),
    ADDITIONAL_DETAILS(
            R.string.tab_support,
            R.layout.tab_support_additional_comments,
            R.drawable.ic_tab_lock,
            R.drawable.ic_tab_lock_inactive,
            AdditionalDetailsTab.class
    ),
    CONTACT(
            R.string.tab_support,
            R.layout.tab_support_contact,
            R.drawable.ic_tab_lock,
            R.drawable.ic_tab_lock_inactive,
            ContactTab.class
    ),
    SUBMIT(
            R.string.tab_support,
            R.layout.tab_support_submit,
            R.drawable.ic_tab_lock,
            R.drawable.ic_tab_lock_inactive,
            SubmitTab.class
    ),
    RESET_BLUETOOTH(
            R.string.reset_bluetooth,
            R.layout.tab_support_reset_bluetooth,
            R.drawable.ic_tab_lock,
            R.drawable.ic_tab_lock_inactive,
            ResetBluetoothTab.class
    );

    private int layoutResId;
    private int iconResId;
    private int iconInactiveResId;
    private Class tabClass;

    /**
     * The first argument, a title string resource, is accepted, but only the layout, icon and
     * class values are stored.
     */
    SupportTab(int tabResId, int layoutResId, int iconResId, int iconInactiveResId, Class tabClass) {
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
        // The fragment class to create for this tab, for example LockSelectTab for LOCK_SELECT.
        return tabClass;
    }

    @Override
    public Enum getEnumValue() {
        return this;
    }


}
