package ca.dalvenia.teleporte.service.enums;

/**
 * Enum that represents the possible power source values that can be used in a power
 * reporting session for the lock.
 */
public enum PowerSource
{
    /**
     * Declaration order fixes ordinal(), so reordering changes those ordinals.
     */
    UNKNOWN,
    MAIN,
    BACKUP,
    ALT
}
