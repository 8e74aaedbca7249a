package ca.dalvenia.teleporte.service;

/**
 * Distinguishes the types of internal reports.
 * */
public enum InternalReportType {
    /**
     * Declaration order fixes each ordinal; appending keeps existing ordinals stable.
     */
    UNDEFINED,

    BATTERY_WARNING,

    BATTERY_LEVEL,

    LOGS_ROLLOVER
}
