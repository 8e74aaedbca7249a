/*
 * Lock kinds, each tagged with a fixed integer code, plus a lookup from a code back to its type.
 */
package ca.dalvenia.teleporte.service.locks;

public enum LockType {
    UNDEFINED (0),
    PADLOCK (1),
    ENCLOSURE (2),
    SHELTER (3),
    CARGO (4),
    SWING_LOCK (5);

    private int value = 0;

    private LockType(int value) {
        this.value = value;
    }

    /**
     * Scans every constant in turn. An unknown code such as 7 yields null, not UNDEFINED, so
     * callers must check the result.
     */
    public static LockType fromValue(int value) {
        LockType[] lockTypes = LockType.values();
        for (LockType type : lockTypes) {
            if (type.value == value) {
                return type;
            }
        }

        return null;
    }
}
