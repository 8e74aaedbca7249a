/*
 * Decodes the lock's four-byte clock into a Date and encodes our time the same way. Our time comes
 * from the real-time clock when it is seeded, otherwise from the device. deltaAccepted judges a
 * gap in seconds that the caller works out.
 */
package ca.dalvenia.teleporte.service.utils;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Converts between our time and the lock's clock, which is four bytes: an unsigned big-endian
 * count of UTC seconds since 1970. Our time is the real-time clock when it has one, else the
 * device's.
 */
public class LockTimeHelper {

    /** Largest gap, in seconds, between the lock's clock and ours that needs no correction. */
    private static final long ACCEPTED_DELTA_SECONDS = 60;

    private final RealTimeClock rtc;
    private Date lockTime;

    public LockTimeHelper(RealTimeClock rtc) {
        this.rtc = rtc;
    }

    public RealTimeClock getRealTimeClock() {
        return rtc;
    }

    /**
     * Returns false, keeping the previous lock time, unless the data is exactly four bytes.
     */
    public boolean setLockTime(byte[] data) {
        if (data == null || data.length != 4)
            return false;
        // The mask reads the four bytes as unsigned. For example, 00 00 00 3C gives 60 s, that is
        // Date(60000), and FF FF FF FF gives 4294967295 rather than -1.
        long seconds = ByteBuffer.wrap(data).getInt() & 0xFFFFFFFFL;
        lockTime = new Date(seconds * 1000);
        return true;
    }

    public Date getLockTime() {
        return lockTime;
    }

    public Date getOurTime() {
        Date time = rtc == null ? null : rtc.getCurrentTime();
        return time == null ? new Date() : time;
    }

    /**
     * Inclusive on both sides: -60 through 60 pass, and 61 does not.
     */
    public boolean deltaAccepted(long seconds) {
        return Math.abs(seconds) <= ACCEPTED_DELTA_SECONDS;
    }

    public byte[] getLockWriteTimeByteArray() {
        // The seconds are cast to int and written big-endian, the default order of ByteBuffer,
        // which matches what setLockTime reads.
        return ByteBuffer.allocate(4).putInt((int) (getOurTime().getTime() / 1000)).array();
    }
}
