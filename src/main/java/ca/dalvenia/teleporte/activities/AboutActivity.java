package ca.dalvenia.teleporte.activities;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TeleporteConfigurations;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AboutActivity extends BaseActivity {

  public AboutActivity() {
    super();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // set version name
    TextView tvApplicationInfo = findViewById(R.id.tvApplicationInfo);

    // The version and build strings are fixed literals formatted into the lbl_version resource.
    tvApplicationInfo.setText(UiHelper.getResourceString(this,
                                                         R.string.lbl_version,
                                                         "5.8.19",
                                                         "7cf1ce7"));

    // copyright year
    TextView tvCopyrightInfo = findViewById(R.id.tvCopyrightInfo);
    // The year comes from the device's local calendar when the page is created, so it does not
    // change while the page stays open.
    Calendar calendar = new GregorianCalendar();
    Date currentLocalTime = new Date();
    calendar.setTime(currentLocalTime);

    tvCopyrightInfo.setText(UiHelper.getResourceString(this,
                                                       R.string.lbl_copyright,
                                                       calendar.get(Calendar.YEAR)));

    // link to privacy
    TextView tvPrivacyLink = findViewById(R.id.tvPrivacyLink);
    tvPrivacyLink.setMovementMethod(LinkMovementMethod.getInstance());

    TextView tvTosLink = findViewById(R.id.tvTosLink);
    tvTosLink.setMovementMethod(LinkMovementMethod.getInstance());

    View btnChangeGateway = findViewById(R.id.changeGateway);
    // The same view is fetched again below as a TextView so its visibility can follow the
    // configurations.
    btnChangeGateway.setOnClickListener(v ->
            getMainApplication().pushPage(GatewayConfigActivity.class, AboutActivity.this));

    TeleporteConfigurations configs = Teleporte.getInstance().getTeleporteConfigurations();

    TextView tvGatewayName = findViewById(R.id.tvGatewayName);
    TextView tvGatewayNameLabel = findViewById(R.id.labelGateway);
    TextView tvChangeGateway = findViewById(R.id.changeGateway);

    // Without configurations the gateway label, the name and the change control are all hidden.
    if (null == configs) {
      tvGatewayNameLabel.setVisibility(View.GONE);
      tvGatewayName.setVisibility(View.GONE);
      tvChangeGateway.setVisibility(View.GONE);
    } else {
      tvGatewayNameLabel.setVisibility(View.VISIBLE);
      tvGatewayName.setVisibility(View.VISIBLE);
      tvChangeGateway.setVisibility(View.VISIBLE);

      String gatewayName = configs.getGatewayEnvironment();
      // An empty environment shows the base name; for example, an environment value "qa" shows
      // "tws-mob-qa".
      if (gatewayName.isEmpty()) {
        gatewayName = "tws-mob";
      } else {
        gatewayName = "tws-mob-" + gatewayName;
      }
      tvGatewayName.setText(gatewayName);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // only show developer views if user is logged in
    if (null != Teleporte.getInstance().getUser() &&
        null != Teleporte.getInstance().getUser().getTwsAccount()) {
      getMenuInflater().inflate(R.menu.about, menu);
    }

    // Returns true whether or not the menu was inflated.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_run_connectivity_tests:
        getMainApplication().pushPage(ConnectivityTestsActivity.class, this);
        return true;
    }

    // Items other than the connectivity tests fall back to BaseActivity.
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected boolean isScrollable() {
    return true;
  }

  @Override
  public int getLayoutId() {
    return R.layout.include_about;
  }

  @Override
  public int getTitleId() {
    return R.string.activity_about;
  }
}
