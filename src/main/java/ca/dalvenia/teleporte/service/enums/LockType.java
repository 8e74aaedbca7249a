package ca.dalvenia.teleporte.service.enums;

/**
 * Enum that represents the different types of locks that can be made with the hardware from
 * Teleporte.
 */
public enum LockType
{
    UNDEFINED (0),
    PADLOCK (0x1),
    ENCLOSURE (0x2),
    SHELTER (0x3),
    CARGO (0x4),
    SWING_LOCK (0x5);

    private int value = 0x0;

    LockType(int value)
    {
        this.value = value;
    }

    /**
     * Get the LockType from the integer value.
     *
     * @param value The raw integer representation of the LockType.
     * @return The LockType enum corresponding to the value passed in.
     */
    public static LockType fromValue(int value)
    {
        // UNDEFINED matches 0, so fromValue(0) returns UNDEFINED.
        for (LockType lockType : LockType.values())
        {
            if (lockType.value == value)
                return lockType;
        }

        // An unknown value returns null, not UNDEFINED, so callers must check for null.
        return null;
    }
}
