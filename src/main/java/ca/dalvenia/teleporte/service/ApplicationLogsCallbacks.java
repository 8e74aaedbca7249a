package ca.dalvenia.teleporte.service;

/**
 * Outcome callbacks for a log submission; logId tells which submission finished.
 */
public interface ApplicationLogsCallbacks {
    /**
     * Called when {@link ca.dalvenia.teleporte.service.utils.Logger} has successfully submitted logs.
     */
    void submitted(long logId);

    /**
     * Called when there was an error submitting application logs to the server.
     */
    void failed(long logId);
}
