/*
 * Receives a TeleporteStatus whenever an implementer is told of an update.
 */
package ca.dalvenia.teleporte.service;

public interface TeleporteStatusObserver {
    void onTeleporteUpdated(TeleporteStatus teleporteStatus);
}
