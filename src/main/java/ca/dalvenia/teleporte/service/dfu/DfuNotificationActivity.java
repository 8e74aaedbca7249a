/*
 * Opened from DFU notifications, it finishes right after the base onCreate, so no screen remains
 * shown.
 */
package ca.dalvenia.teleporte.service.dfu;

import android.app.Activity;
import android.os.Bundle;

public class DfuNotificationActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Close this task for this Activity.
        finish();
    }
}
