/*
 * Configures the Nordic DFU base service: notifications open DfuNotificationActivity, which closes
 * at once, and library debug logging is off.
 */
package ca.dalvenia.teleporte.service.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

@SuppressWarnings("ALL")
public class DfuServiceNordic extends DfuBaseService
{
    @Override
    protected Class<? extends Activity> getNotificationTarget()
    {
        return DfuNotificationActivity.class;
    }

    @Override
    protected boolean isDebug()
    {
        return false;
    }
}
