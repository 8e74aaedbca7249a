/*
 * Lists the requested system services that are not yet allowed, lets the user grant or enable each
 * one, and closes once none remain. The list comes from page extra data. Each refresh re-queries
 * the service manager for current state and rebuilds the adapter's filtered view, so a return from
 * settings or from a permission dialog updates the rows. Allow asks for the Android permission on
 * the first tap and opens the app's settings page on later taps, tracked by a per-permission flag
 * in local preferences. Enable starts the service's own enable intent.
 */
package ca.dalvenia.teleporte.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ca.dalvenia.teleporte.LocalPreferences;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.SystemService;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.managers.SystemServiceManager;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SystemServicesActivity extends BaseActivity {
  private Adapter adapter;
  private SystemServiceManager ssm;
  private List<SystemService> requestedServices = new ArrayList<>();
  private LocalPreferences prefs;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Teleporte teleporte = Teleporte.getInstance();

    prefs = new LocalPreferences(this);

    ssm = teleporte.getSystemServiceManager();
    adapter = new Adapter(ssm);

    // The extra is cast without a check; a null result becomes an empty list, so the first refresh
    // finds nothing missing and closes the screen.
    requestedServices = (List<SystemService>) getMainApplication().getPageExtraData(SystemServicesActivity.class);

    if (requestedServices == null) {
      requestedServices = new ArrayList<>();
      Logger.error(this, "Failed to get a list of requested services");
    }

    ListView lv = findViewById(R.id.lvSystemServices);
    lv.setAdapter(adapter);
  }

  /**
   * Runs on every resume, including a return from a settings screen, so states changed there are
   * picked up.
   */
  @Override protected void onResume() {
    super.onResume();
    refresh();
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    Logger.debug(this, "Permissions grant results are in for request code %d", requestCode);
    for (int i = 0; i < permissions.length; i++) {
      Logger.debug(this, "--> Permission %s, Grant result %d", permissions[i], grantResults[i]);
    }

    refresh();
  }

  void debugPrint() {
    Logger.debug(this, "Checking permission state");
    for (SystemService ss : requestedServices) {
      Logger.debug(this, "Service %s enabled=%s allowed=%s",
          ss.getAndroidPermissionString(),
          String.valueOf(!ss.hasState(SystemService.STATE_DISABLED)),
          String.valueOf(!ss.hasState(SystemService.STATE_DENIED)));
    }
  }

  /*
  Refreshes the list of missing services, or closes the activity when none are left.
   */
  void refresh() {
    Logger.debug(this, "Refreshing");
    // States are re-queried first because the count below filters on them.
    ssm.queryOperationalState();
    debugPrint();

    // Example: three requested services with one now allowed gives 2 and the list redraws; all
    // allowed gives 0 and the activity finishes.
    int missing = adapter.getAllItems().size();

    if (missing > 0) {
      Logger.debug(this, "Missing %d permissions", missing);
      adapter.notifyDataSetChanged();
    } else {
      finish();
    }
  }

  /*
  Handles permission requests. There are two cases of interest:
  1. The person has never been asked. This is easy because we can ask ourselves without using any
  external activities.
  2. Person has been asked. We will check prefs to see if that's been the case, and if so,
  we will start the system settings to allow the permission from there.
   */
  void requestPermission(SystemService service) {
    String perm = service.getAndroidPermissionString();

    Logger.debug(this, "%s is not allowed. Going to ask for permission", perm);

    // The key is request_for_ followed by the permission string; the US locale keeps the
    // formatting independent of the device language.
    String prefKey = String.format(Locale.US, "request_for_%s", perm);
    Boolean hasBeenAsked = prefs.getBoolean(prefKey, Boolean.FALSE);

    if (hasBeenAsked) {
      /*
      Permission has been asked already. Going to app settings then.
       */
      Logger.debug(this, "Permission for %s has been asked already. Will have to go through the " +
          "settings app this time", perm);
      Intent appSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      appSettings.setData(Uri.parse("package:" + getPackageName()));
      startActivity(appSettings);
    } else {
      /*
      Asking for permission. The permission requester's request code is the system service's id.
       */
      prefs.setBoolean(prefKey, Boolean.TRUE);
      // The flag above is set even below M, where no request is made, so on such a device the next
      // tap goes to the settings page.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        requestPermissions(new String[] {perm}, service.getId());
      }
    }
  }

  void enableService(SystemService service) {
    Logger.debug(this, "%s is disabled. Going to start settings intent",
        service.getAndroidPermissionString());
    // Starts a copy of the service's enable intent.
    startActivity(new Intent(service.getEnableIntent()));
  }

  @Override public int getLayoutId() {
    return R.layout.include_system_services;
  }

  @Override public int getTitleId() {
    return R.string.app_name;
  }

  /**
   * Recomputes its items from requestedServices on every call, so counts and positions match the
   * latest states after notifyDataSetChanged.
   */
  public class Adapter extends BaseAdapter {

    public Adapter(SystemServiceManager ssm) {
    }

    @Override public int getCount() {
      return getAllItems().size();
    }

    @Override
    public Object getItem(int position) {
      return getAllItems().get(position);
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final SystemService ss = getAllItems().get(position);

      ViewHolder holder;

      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.list_item_system_service, parent, false);

        holder = new ViewHolder();
        holder.title = convertView.findViewById(R.id.tvServiceName);
        holder.description = convertView.findViewById(R.id.tvServiceDescription);
        holder.btnAllow = convertView.findViewById(R.id.btnAllow);
        holder.btnEnable = convertView.findViewById(R.id.btnEnable);
        holder.parent = convertView;

        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      // Listeners are rebound on every call because a recycled row may have shown a different
      // service.
      holder.btnAllow.setOnClickListener(v -> requestPermission(ss));
      holder.btnEnable.setOnClickListener(v -> enableService(ss));

      holder.update(ss);

      return convertView;
    }

    /**
     * Keeps, in requested order, each service whose state is anything other than exactly
     * STATE_ALLOWED.
     */
    private List<SystemService> getAllItems() {
      List<SystemService> filtered = new ArrayList<>();

      for (SystemService ss : requestedServices) {
        if (ss.getState() != SystemService.STATE_ALLOWED) {
          filtered.add(ss);
        }
      }
      return filtered;
    }
  }

  public static class ViewHolder {
    TextView title;
    TextView description;
    Button btnAllow;
    Button btnEnable;
    View parent;

    /**
     * Allow shows when the state includes DENIED and Enable when it includes DISABLED; both can
     * show at once.
     */
    public void update(SystemService ss) {
      title.setText(ss.getNameStringId());
      description.setText(ss.getDescriptionStringId());

      if (ss.hasState(SystemService.STATE_DENIED)) {
        btnAllow.setVisibility(View.VISIBLE);
      } else {
        btnAllow.setVisibility(View.GONE);
      }

      if (ss.hasState(SystemService.STATE_DISABLED)) {
        btnEnable.setVisibility(View.VISIBLE);
        ConstraintLayout.LayoutParams layoutParams =
            (ConstraintLayout.LayoutParams) btnEnable.getLayoutParams();

        // With both buttons visible, Enable is placed on the start side of Allow; otherwise it is
        // anchored to the row's end.
        if (btnAllow.getVisibility() == View.VISIBLE) {
          layoutParams.endToStart = btnAllow.getId();
        } else {
          layoutParams.endToEnd = parent.getId();
        }

        btnEnable.setLayoutParams(layoutParams);
      } else {
        btnEnable.setVisibility(View.GONE);
      }
    }
  }
}
