package ca.dalvenia.teleporte.service;

/**
 * Handles periodic reminders.
 */
public interface PeriodicReminderHandler {
    /**
     * Called on each reminder.
     */
    void onReminder();

    /**
     * This is used to register the reminder for externally-managed
     * callbacks
     */
    void setReminder(PeriodicReminder reminder);
}
