/*
 * Reports log submission outcome: success message or failure reason.
 */
package ca.dalvenia.teleporte.service.interfaces;

public interface ApplicationLogsCallbacks {
    void submitted(String message);
    void failed(String errorReason);
}
