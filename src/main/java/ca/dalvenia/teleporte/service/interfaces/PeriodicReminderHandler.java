/*
 * Single no-argument callback run whenever a reminder is due.
 */
package ca.dalvenia.teleporte.service.interfaces;

public interface PeriodicReminderHandler
{
    void onReminder();
}
