/*
 * Lists the keys of one key chain and filters them from a search field in the toolbar. The key
 * chain and membership arrive through the application's page extra data under "keychain" and
 * "membership". onCreate builds the adapter only when both are present and otherwise titles the
 * page with an error. Search text reaches onQueryTextChange, which passes it to the adapter's
 * filter, so filtering only works after setupListView has run.
 */
package ca.dalvenia.teleporte.activities;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.adapters.KeysAdapter;
import ca.dalvenia.teleporte.service.KeyChain;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.util.HashMap;

/**
 * Shows a list of keys.
 */
public class AccountKeysActivity extends BaseActivity implements SearchView.OnQueryTextListener {

  private KeyChain keyChain = null;
  private TwsMembership twsMembership = null;
  private KeysAdapter keysAdapter = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    //retrieve stored values from map
    HashMap<String, Object> keyValueMap = (HashMap<String, Object>)getMainApplication().getPageExtraData(AccountKeysActivity.class);
    // With no extra data at all, the page keeps the title from getTitleId, an empty string, and
    // gets no list adapter.
    if (null != keyValueMap) {
      keyChain = (KeyChain) keyValueMap.get("keychain");
      twsMembership = (TwsMembership) keyValueMap.get("membership");
      if (null == keyChain || null == twsMembership) {
        Logger.error(this, "Can't create this page with null parameters");
        setToolbarTitle(getString(R.string.error));
      } else {
        setupListView();
        // The title includes the tenant name with its first word capitalized.
        setToolbarTitle(getString(R.string.activity_account_keys, UiHelper.capitalizeFirstWord(twsMembership.getTenantName())));
      }
    }
  }

  @Override
  protected void setupToolbar() {
    super.setupToolbar();
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    getMenuInflater().inflate(R.menu.search, menu);

    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

    // The SearchView comes from the search menu item and is tied to this activity's searchable
    // info.
    SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));

    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

    searchView.setSubmitButtonEnabled(true);
    searchView.setOnQueryTextListener(this);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    // Filters on every keystroke. Nothing is filtered when setupListView has not created keysAdapter.
    if (null != keysAdapter) {
      keysAdapter.getFilter().filter(newText);
    }
    return true;
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    // Returning false leaves submit to the SearchView's default handling, since filtering already
    // happened while typing.
    return false;
  }

  @Override
  public int getLayoutId() {
    return R.layout.include_account_keys;
  }

  @Override
  public int getTitleId() {
    return R.string.empty_string;
  }

  private void setupListView() {
    // The adapter is given the activity's disposables, so it shares them with the page.
    keysAdapter = new KeysAdapter(keyChain, this, disposables);
    ListView lvAccountKeys = findViewById(R.id.lvAccountKeys);

    //show empty view when no keys are listed
    lvAccountKeys.setEmptyView(findViewById(R.id.layoutNoKeys));
    lvAccountKeys.setAdapter(keysAdapter);
    keysAdapter.refresh();
  }

}
