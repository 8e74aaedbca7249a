package ca.dalvenia.teleporte;

/**
 * One system capability the app may lack, with its access state kept as bit flags.
 */
public class SystemService {
    // Services that may be unavailable for whatever reason.
    public enum Type {
        BT,
        LOCATION,
        CAMERA,
        STORAGE,
    };

    /**
     * ALLOWED is 0 and has no bit. DISABLED is bit 0 and DENIED is bit 1, so both together give 3.
     */
    public static long STATE_ALLOWED = 0;         // Access allowed by app.
    public static long STATE_DISABLED = 1;        // Access disabled by user/hardware.
    public static long STATE_DENIED = (1 << 1);   // Access denied by app.

    // The current state of the service.
    private long state;

    // The service type, and id.
    private final Type type;
    public Type getType() { return type; }
    /**
     * Ids start at 1, giving BT 1 and STORAGE 4. Reordering the enum changes them.
     */
    public int getId() { return type.ordinal() + 1; }

    public SystemService(Type t) {
        state= STATE_ALLOWED;
        type = t;
    }

    // States are acceptable within the range. Multiple states can be applied at time, so use bit arithmetic.
    public void addState(long system_state) {
        // Only 0 to 2 pass, so the combined value 3 is ignored; add each flag in its own call.
        if (system_state >= STATE_ALLOWED && system_state <= STATE_DENIED) {
            state |= system_state;
        }
    }

    // Reset the state to allowed.
    public void resetState() {
        state = STATE_ALLOWED;
    }

    /**
     * True only when every requested bit is set. hasState(STATE_ALLOWED) is always true because 0
     * has no bits; only getState() == 0 means no restriction.
     */
    public boolean hasState(long state_to_check) {
        return (state & state_to_check) == state_to_check;
    }

    public long getState() {
        return state;
    }

    // Human-friendly service name.
    public int getNameStringId() {
        switch (type) {
            case BT: return R.string.system_service_bluetooth;
            case LOCATION:  return R.string.system_service_location;
            case CAMERA:  return R.string.system_service_camera;
            case STORAGE:  return R.string.system_service_storage;
        }
        // Reached only for a Type with no case above.
        return R.string.system_service_permission;
    }

    // Human-friendly service description.
    public int getDescriptionStringId() {
        switch (type) {
            case BT: return R.string.system_service_description_bluetooth;
            case LOCATION: return R.string.system_service_description_location;
            case CAMERA: return R.string.system_service_description_camera;
            case STORAGE: return R.string.system_service_description_storage;
        }
        return R.string.system_service_permission;
    }

    // Android permission identifier.
    public String getAndroidPermissionString() {
        switch (type) {
            case BT: return "android.permission.BLUETOOTH_ADMIN";
            case LOCATION: return "android.permission.ACCESS_FINE_LOCATION";
            case CAMERA: return "android.permission.CAMERA";
            case STORAGE: return "android.permission.WRITE_EXTERNAL_STORAGE";
        }
        return null;
    }

    /**
     * Only location has its own settings screen; every other type opens the application settings.
     */
    public String getEnableIntent() {
        if (type == Type.LOCATION) {
            return "android.settings.LOCATION_SOURCE_SETTINGS";
        }
        return "android.settings.APPLICATION_SETTINGS";
    }
}
