/*
 * Shows an error sheet suggesting a Bluetooth restart when a pluggable strategy detects trouble,
 * and runs the restart if the user accepts. A strategy reports through the trigger attached in
 * setStrategy, and that trigger shows or hides the sheet only while Bluetooth power is on.
 * Clicking the sheet opens a confirmation dialog whose result comes back to onDialogResult.
 * setStrategy must be called before setActive, because setActive uses the strategy without a null
 * check.
 */
package ca.dalvenia.teleporte.troubleshooting;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Toast;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.UiHelper;
import ca.dalvenia.teleporte.controls.ErrorSheet;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogListener;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogResult;
import ca.dalvenia.teleporte.dialogs.TroubleshootBtDialog;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TeleporteStatus;

public class BtTroubleshootingGuide implements TeleporteDialogListener {

  private final Activity activity;

  private final Teleporte teleporte;

  private final ErrorSheet errorSheet;

  private BtTroubleshootingStrategy troubleshootingStrategy;

  private BtTroubleshootingStateCallbacks troubleshootingStateCallbacks;

  /**
   * Builds the sheet hidden, with auto-dismiss off so it stays up until code hides it.
   */
  public BtTroubleshootingGuide(final Activity activity, ViewGroup uiContainer, Teleporte teleporte) {
    this.activity = activity;
    this.teleporte = teleporte;

    errorSheet = new ErrorSheet(activity, uiContainer);
    errorSheet.setAutoDismiss(false);
    errorSheet.setCallback(new ErrorSheet.Callback() {
      @Override
      public void clicked() {
        // show the "restart BT?" dialog.
        TroubleshootBtDialog dialog = new TroubleshootBtDialog();
        // Passing this guide as the listener sends the user's choice to onDialogResult.
        dialog.show(activity, BtTroubleshootingGuide.this, null);
      }

      @Override
      public void hidden() {

      }
    });

    toggleSheet(false);
  }

  /**
   * Runs setup at once, so the strategy starts watching as soon as it is set, and takes the
   * sheet's message from the strategy.
   */
  public void setStrategy(BtTroubleshootingStrategy troubleshootingStrategy) {
    this.troubleshootingStrategy = troubleshootingStrategy;
    troubleshootingStrategy.setup();
    troubleshootingStrategy.attachTrigger(new BtTroubleshootingTrigger() {
      @Override
      public void startTroubleshooting() {
        // Both trigger paths ignore requests while Bluetooth is off, so the sheet neither appears
        // nor hides in that state.
        if (teleporte.getStatus().getBluetoothPowerStatus() == TeleporteStatus.BluetoothPowerStatus.ON) {
          toggleSheet(true);
        }
      }

      @Override
      public void cancelTroubleshooting() {
        if (teleporte.getStatus().getBluetoothPowerStatus() == TeleporteStatus.BluetoothPowerStatus.ON) {
          toggleSheet(false);
        }
      }
    });

    errorSheet.setMessage(this.troubleshootingStrategy.getMessageId());
  }

  public void setTroubleshootingStateCallbacks(BtTroubleshootingStateCallbacks troubleshootingStateCallbacks) {
    this.troubleshootingStateCallbacks = troubleshootingStateCallbacks;
  }

  public void setActive(boolean isActive) {
    if (!isActive) {
      troubleshootingStrategy.teardown();
      toggleSheet(false);
    } else {
      // Tear down first, so a setup already run by setStrategy does not leave a second timer.
      troubleshootingStrategy.teardown();
      troubleshootingStrategy.setup();
    }
  }

  private void toggleSheet(boolean show) {
    if (errorSheet != null) {
      errorSheet.toggle(show);
    }
  }

  @Override
  public void onDialogResult(TeleporteDialogResult result, String tag, Object args) {
    // Whatever the answer, the sheet closes and the strategy's progress is cleared, so detection
    // starts over.
    toggleSheet(false);
    if (troubleshootingStrategy != null) {
      troubleshootingStrategy.reset();
    }

    // A positive answer power-cycles Bluetooth and reports that troubleshooting started; any other
    // result is reported as cancelled.
    if (result == TeleporteDialogResult.POSITIVE) {
      // bt reset
      teleporte.resetBt();
      UiHelper.showToast(activity, R.string.bt_power_cycle, Toast.LENGTH_LONG);
      if (troubleshootingStateCallbacks != null) troubleshootingStateCallbacks.troubleshootingStarted();
    } else {
      if (troubleshootingStateCallbacks != null) troubleshootingStateCallbacks.troubleshootingCanceled();
    }
  }
}
