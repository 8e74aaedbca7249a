package ca.dalvenia.teleporte.service;

/**
 * Represents all of the possible types of message that can be exchanged between client and server
 */
public enum TeleporteMessage {
    ///////////////////////////////// Enumerator Definitions /////////////////////////////////

    /**
     * No Message type, used as default
     */
    UNKNOWN(0),

    /**
     * Message from client to subscribe to server events
     */
    SUBSCRIBE(1),

    /**
     * Message from client to unsubscribe from server events
     */
    UNSUBSCRIBE(2),

    /**
     * Message from client to set the user account
     */
    SET_USER(3),

    /**
     * Message from server providing all account data, for use by the client
     */
    GET_USER(4),

    /**
     * Message from server providing the key chain manager
     */
    GET_KEY_CHAIN_MANAGER(5),

    /**
     * Message from client requesting that bluetooth be turned on
     */
    REQUEST_BLUETOOTH_SETUP(6),

    /**
     * Message from client requesting that bluetooth begin scanning
     * for locks
     */
    REQUEST_BLUETOOTH_START_SCANNING(7),

    /**
     * Message from client requesting that bluetooth stop scanning
     * for locks
     */
    REQUEST_BLUETOOTH_STOP_SCANNING(8),

    /**
     * Message from server providing the lock manager
     */
    GET_LOCK_MANAGER(9),

    /**
     * Message from server indicating that bluetooth is scanning
     */
    BLUETOOTH_SCANNING(10),

    /**
     * Message from client requesting a specific lock unlock
     */
    UNLOCK(11),

    /**
     * Message from client requesting a connection to a lock
     */
    CONNECT(12),

    /**
     * Message from client requesting a disconnection from a lock
     */
    DISCONNECT(13),

    /**
     * Message from client requesting that logs be submitted to server.
     * */
    SUBMIT_APP_LOGS(14),

    /**
     * Message requesting that the locks be cleared
     */
    CLEAR_LOCKS(15),

    /**
     * Message from client requesting the list of locks that have access solicitations.
     * */
    GET_ACCESS_SOLICITATIONS(16),

    /**
     * Message from client requesting for Real Time Clock (RTC) caller
     * */
    GET_RTC(17),

    /**
     * Message indicating reboot in DFU mode.
     * */
    REBOOT_IN_DFU(18),

    /**
     * Message requesting the lock firmware manager
     * */
    GET_LOCK_FIRMWARE_MANAGER(19),

    /**
     * Message from the server requesting a lock setup manager
     * */
    GET_LOCK_SETUP_MANAGER(20),

    /**
    * Message from the server requesting lock setup be started
    * */
    LOCK_START_SETUP(21),

    /**
     * Message from the server requesting lock setup be finished
     * */
    LOCK_FINISH_SETUP(22),

    /**
     * Message from the server requesting the site visit manager
     */
    GET_SITE_VISIT_MANAGER(23),

    /**
     * Gets the lock visit manager
     */
    GET_LOCK_VISIT_MANAGER(24),

    BATTERY_SWAP(25),

    GET_LOCK_NOTE_MANAGER(26),
    /**
     * The semicolon ends the constants. New entries go above it with an unused value, such as 27.
     */
    ;


    /**
     * Value exchanged between client and server. It must stay unique per constant and unchanged,
     * whatever the declaration order.
     */
    private int value = 0;

    TeleporteMessage(int value)
    {
        this.value = value;
    }

    /**
     * Linear scan over all constants. An unknown value returns null, not UNKNOWN. For example, 26
     * gives GET_LOCK_NOTE_MANAGER and 27 gives null.
     */
    public static TeleporteMessage fromInt(int i)
    {
        for (TeleporteMessage message : TeleporteMessage.values())
        {
            // The first match wins, so a duplicated value would make the later constant
            // unreachable.
            if (message.value == i)
            {
                return message;
            }
        }
        return null;
    }

    /**
     * Inverse of fromInt for every declared constant.
     */
    public int toInt() {
        return value;
    }

    @Override
    public String toString()
    {
        // Returns the constant name; wire mapping relies on value, not on this text.
        return this.name();
    }
}
