/*
 * Whether an access request can be created, or why not.
 */
package ca.dalvenia.teleporte.service.enums;

public enum AccessRequestStatus
{
    CAN_BE_CREATED,
    ALREADY_PENDING,
    LOCK_IS_NULL,
    USER_NOT_IN_ORGANIZATION
}
