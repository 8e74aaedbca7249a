/*
 * Edits the gateway environment name stored in the app's Teleporte configuration. The field starts
 * with the current value. Apply stores the text lowercased, saves the configuration through
 * MainApplication and closes the screen. Cancel closes the screen without changing anything.
 */
package ca.dalvenia.teleporte.activities;

import android.os.Bundle;
import android.widget.EditText;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TeleporteConfigurations;

public class GatewayConfigActivity extends BaseActivity {
    private EditText name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TeleporteConfigurations teleporteConfigurations = Teleporte.getInstance().getTeleporteConfigurations();

        this.name = findViewById(R.id.editGateway);
        this.name.setText(teleporteConfigurations.getGatewayEnvironment());

        findViewById(R.id.gatewayApply).setOnClickListener(view -> {
            // Lowercasing means an entry such as "ABC" is stored as "abc".
            teleporteConfigurations.setGatewayEnvironment(name.getText().toString().toLowerCase());
            getMainApplication().saveTeleporteConfigurations(teleporteConfigurations);
            finish();
        });

        // Cancel skips both setGatewayEnvironment and the save.
        findViewById(R.id.gatewayCancel).setOnClickListener(view -> finish());
    }

    @Override
    public int getLayoutId() {
        return R.layout.include_gateway_config;
    }

    @Override
    public int getTitleId() {
        return R.string.activity_gateway_config;
    }

    @Override
    public boolean isScrollable() {
        return true;
    }
}
