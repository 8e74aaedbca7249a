/*
 * Runs a multi-page support wizard in a ViewPager whose pages are the SupportTab fragments, with
 * swiping blocked so pages change only through the button clicks and back handling here. Forward
 * and back routing both read the chosen description from the description tab. ACCOUNT_ISSUES goes
 * to account selection, or straight to additional details with a single account, and OTHER goes
 * straight to details; every other choice passes through lock selection. Contact details from the
 * contact page are saved to preferences for later automatic reports, and a handler polls the
 * Teleporte service until its lock-visit manager exists.
 */
package ca.dalvenia.teleporte.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import ca.dalvenia.teleporte.IssueType;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.managers.LockVisitManager;
import ca.dalvenia.teleporte.tabs.TabAdapter;
import ca.dalvenia.teleporte.tabs.TabFragment;
import ca.dalvenia.teleporte.tabs.support.AccountSelectTab;
import ca.dalvenia.teleporte.tabs.support.AdditionalDetailsTab;
import ca.dalvenia.teleporte.tabs.support.ContactTab;
import ca.dalvenia.teleporte.tabs.support.DescriptionTab;
import ca.dalvenia.teleporte.tabs.support.IssueLock;
import ca.dalvenia.teleporte.tabs.support.LockSelectTab;
import ca.dalvenia.teleporte.tabs.support.SupportTab;

public class SupportActivity extends BaseActivity implements View.OnClickListener {
  private ViewPager viewPager = null;
  private TabAdapter tabAdapter = null;
  private LockVisitManager lockVisitManager;
  private Handler handler;
  /** The file getPreferences() keeps here, where the contact details are stored; the automatic reports read it. */
  public static final String CONTACT_PREFERENCES = "activities.SupportActivity";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    viewPager = findViewById(R.id.supportViewPager);
    new ViewPagerListener(viewPager);
    tabAdapter = new TabAdapter<SupportTab>(SupportTab.class, getSupportFragmentManager());
    viewPager.setAdapter(tabAdapter);
    // A limit equal to the page count keeps every tab's page alive when off-screen instead of
    // destroying it.
    viewPager.setOffscreenPageLimit(tabAdapter.getCount());
    handler = new Handler();
    // Starts polling for the lock-visit manager; until it is found, getLockVisitManager() returns
    // null.
    handler.post(waitForLockVisitManager);
  }

  @Override public void onClick(View v) {
    hideSoftKeyBoard();

    switch (v.getId()) {
      case R.id.btnSupportDone:
        finish();
        break;

      case R.id.btnSupportContinue:
        viewPager.setCurrentItem(tabAdapter.getPosition(SupportTab.DESCRIPTION), true);
        break;

      // Description->LockSelect, AccountSelect or AdditionalDetails
      case R.id.btnProblemTypeNext:
        SupportTab page;

        // Example: ACCOUNT_ISSUES with one account lands on ADDITIONAL_DETAILS and with several on
        // ACCOUNT_SELECT; OTHER also lands on ADDITIONAL_DETAILS; any other description lands on
        // LOCK_SELECT.
        if (shouldShowLockPage(getUserDescription())) {
          page = SupportTab.LOCK_SELECT;
        } else if (getUserDescription().equals(IssueType.ACCOUNT_ISSUES.toString())) {
          page = userHasMultipleAccounts() ? SupportTab.ACCOUNT_SELECT : SupportTab.ADDITIONAL_DETAILS;
        } else {
          page = SupportTab.ADDITIONAL_DETAILS;
        }

        viewPager.setCurrentItem(tabAdapter.getPosition(page), true);
        break;

      // AccountSelect->AdditionalDetails
      case R.id.btnAccountSelectNext:
        viewPager.setCurrentItem(tabAdapter.getPosition(SupportTab.ADDITIONAL_DETAILS), true);
        break;

      // LockSelect -> AdditionalDetails
      case R.id.btnLockSelectNext:
        viewPager.setCurrentItem(tabAdapter.getPosition(SupportTab.ADDITIONAL_DETAILS), true);
        break;

      // AdditionalDetails->Contact
      case R.id.btnAdditionalDetailsNext:
        viewPager.setCurrentItem(tabAdapter.getPosition(SupportTab.CONTACT), true);
        break;

      case R.id.btnSubmitContactCancel:
        finish();
        break;

      // Contact->Submit
      case R.id.btnSubmitContact:
        // Both values are saved with a synchronous commit before the pager moves to the submit
        // page.
        storeContactEmail(getContactEmail());
        storeContactPhone(getContactPhone());
        viewPager.setCurrentItem(tabAdapter.getPosition(SupportTab.SUBMIT), true);
        break;

      // LocalResolution->ResetBluetooth
      case R.id.btnSupportBtTroubleshooting:
        // Jumps without animation, unlike the wizard steps.
        viewPager.setCurrentItem(tabAdapter.getPosition(SupportTab.RESET_BLUETOOTH), false);
        break;

      case R.id.btnBtResetBt:
        Teleporte.getInstance().resetBt();
        UiHelper.showToast(this, R.string.bt_power_cycle, Toast.LENGTH_LONG);
        finish();
        break;

      case R.id.btnBtApplSettings:
        // Opens the system Bluetooth app's details page through the helper below.
        startActivity(newAppDetailsIntent(this, "com.android.bluetooth"));
        break;
    }
  }

  /**
   * Builds a settings intent for the system app-details page of the given package; for example,
   * target com.android.bluetooth yields the data URI package:com.android.bluetooth. NEW_TASK lets
   * the intent be started from a context that is not an activity.
   */
  public static Intent newAppDetailsIntent(Context context, String target) {
    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Uri uri = Uri.parse("package:" + target);
    intent.setData(uri);
    return intent;
  }

  /**
   * Marks only the page at index as visible and every other page hidden; it runs each time the
   * pager selects a page.
   */
  private void presentTab(int index) {
    for (int i = 0; i < tabAdapter.getCount(); i++) {
      TabFragment tab = (TabFragment) tabAdapter.getItem(i);
      tab.setTabVisible(i == index);
    }
  }

  @Override public void onBackPressed() {
    // Cases are raw pager positions, not SupportTab values, so they depend on the adapter's tab
    // order. At position 6 back is ignored, and position 0 or any position past 7 closes the
    // activity.
    switch (viewPager.getCurrentItem()) {
      case 1:
        viewPager.setCurrentItem(tabAdapter.getPosition(SupportTab.LOCAL_RESOLUTION), true);
        break;

      case 2:
        viewPager.setCurrentItem(tabAdapter.getPosition(SupportTab.DESCRIPTION), true);
        break;

      case 3:
        viewPager.setCurrentItem(tabAdapter.getPosition(SupportTab.DESCRIPTION), true);
        break;

      // Back to LockSelect, AccountSelect or Description based on the chosen problem type.
      case 4:
        // Mirrors the forward routing of btnProblemTypeNext, so back returns to the page the user
        // came from.
        if (shouldShowLockPage(getUserDescription())) {
          viewPager.setCurrentItem(tabAdapter.getPosition(SupportTab.LOCK_SELECT), true);
        } else if (getUserDescription().equals(IssueType.ACCOUNT_ISSUES.toString())) {
          if (userHasMultipleAccounts()) {
            viewPager.setCurrentItem(tabAdapter.getPosition(SupportTab.ACCOUNT_SELECT), true);
          } else {
            viewPager.setCurrentItem(tabAdapter.getPosition(SupportTab.DESCRIPTION), true);
          }
        } else {
          viewPager.setCurrentItem(tabAdapter.getPosition(SupportTab.DESCRIPTION), true);
        }
        break;

      case 5:
        viewPager.setCurrentItem(tabAdapter.getPosition(SupportTab.ADDITIONAL_DETAILS), true);
        break;

      case 6:
        break;

      case 7:
        viewPager.setCurrentItem(tabAdapter.getPosition(SupportTab.LOCAL_RESOLUTION), false);
        break;

      default:
        finish();
        break;
    }
  }

  /**
   * True for every description except the ACCOUNT_ISSUES and OTHER names; a null description would
   * throw on the equals call.
   */
  private boolean shouldShowLockPage(String description) {
    return !description.equals(IssueType.ACCOUNT_ISSUES.toString()) && !description.equals(
        IssueType.OTHER.toString());
  }

  private boolean userHasMultipleAccounts() {
    // Answered by the account-select tab; forward and back routing both consult it.
    return ((AccountSelectTab) tabAdapter.getTabFragment(SupportTab.ACCOUNT_SELECT)).userHasMultipleAccounts();
  }

  /**
   * These getters read live values straight from the tab fragments, so they reflect whatever the
   * pages hold at call time.
   */
  public String getIssueType() {
    return ((DescriptionTab) tabAdapter.getTabFragment(SupportTab.DESCRIPTION)).getIssueType();
  }

  public String getMembership() {
    return ((AccountSelectTab) tabAdapter.getTabFragment(SupportTab.ACCOUNT_SELECT)).getMembership();
  }

  public String getServer() {
    return ((AccountSelectTab) tabAdapter.getTabFragment(SupportTab.ACCOUNT_SELECT)).getServer();
  }

  public IssueLock getLock() {
    return ((LockSelectTab) tabAdapter.getTabFragment(SupportTab.LOCK_SELECT)).getLock();
  }

  public String getUserDescription() {
    return ((DescriptionTab) tabAdapter.getTabFragment(SupportTab.DESCRIPTION)).getDescription();
  }

  public String getContactEmail() {
    return ((ContactTab) tabAdapter.getTabFragment(SupportTab.CONTACT)).getContactEmail();
  }

  public String getContactPhone() {
    return ((ContactTab) tabAdapter.getTabFragment(SupportTab.CONTACT)).getContactPhone();
  }

  public String getUserAdditionalDetails() {
    return ((AdditionalDetailsTab) tabAdapter.getTabFragment(SupportTab.ADDITIONAL_DETAILS)).getAdditionalDetails();
  }

  /**
   * Returns an empty string when no phone number has been stored yet.
   */
  public String getStoredContactPhone() {
    return getPreferences(Context.MODE_PRIVATE).getString("last_contact_phone_number", "");
  }

  /**
   * Writes into the activity's own preferences, the same file WorkSessionActivity opens through
   * CONTACT_PREFERENCES; commit() writes synchronously on the calling thread.
   */
  public void storeContactEmail(String newEmail) {
    SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString("last_contact_email_address", newEmail);
    editor.commit();
  }

  public void storeContactPhone(String newPhone) {
    SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString("last_contact_phone_number", newPhone);
    editor.commit();
  }

  public LockVisitManager getLockVisitManager() {
    return lockVisitManager;
  }

  @Override public int getLayoutId() {
    return R.layout.include_support;
  }

  @Override public int getTitleId() {
    return R.string.activity_support;
  }

  private class ViewPagerListener implements ViewPager.OnPageChangeListener, View.OnTouchListener {
    /**
     * Consuming every touch stops the pager from swiping, so page changes come only from
     * setCurrentItem calls.
     */
    ViewPagerListener(ViewPager viewPager) {
      viewPager.setOnTouchListener(this);
      viewPager.addOnPageChangeListener(this);
    }

    @Override public void onPageScrollStateChanged(int state) {
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @SuppressLint("ClickableViewAccessibility") @Override public boolean onTouch(View v, MotionEvent event) {
      // disable swipe viewPager.
      return true;
    }

    @Override public void onPageSelected(int position) {
      presentTab(position);
    }
  }

  /*
  This runnable will be called on the main thread. If Teleporte.getInstance().getLockVisitManager()
  returns a non-null value, it will be assigned to a member variable for the activity's use. Otherwise,
  the handler attached to the main thread will defer this call by 500 ms.
   */
  private Runnable waitForLockVisitManager = new Runnable() {
    @Override public void run() {
      if (Teleporte.getInstance().getLockVisitManager() != null) {
        lockVisitManager = Teleporte.getInstance().getLockVisitManager();
        handler.removeCallbacks(this);
      } else {
        handler.postDelayed(this, 500);
      }
    }
  };
}
