/*
 * Server outcome for an access request: either created or failed.
 */
package ca.dalvenia.teleporte.service.enums;

public enum AccessRequestResponseFromServer
{
    CREATED,
    FAILED
}
