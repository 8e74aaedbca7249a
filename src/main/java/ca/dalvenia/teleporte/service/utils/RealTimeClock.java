/*
 * Tracks time from a seed in UTC seconds plus the milliseconds elapsed since boot after the seed
 * was set. Before any setSeed, getCurrentTime returns null. The trusted flag is stored separately
 * and does not affect the time.
 */
package ca.dalvenia.teleporte.service.utils;

import android.os.SystemClock;

import java.util.Date;

/**
 * Trusted time: a seed in UTC seconds (from the server) taken at a known time since boot, moved
 * forward by the time elapsed since boot. A clock that was never seeded has no current time.
 */
public class RealTimeClock {

    /**
     * Seconds; the matching lastStoredBootTime is in milliseconds since boot.
     */
    private long seed;
    private long lastStoredBootTime;
    private boolean seeded;
    private boolean trusted;

    public void setSeed(long utcSeconds) {
        // The seed is stamped with the current time since boot.
        setSeed(utcSeconds, getCurrentBootTime());
    }

    public void setSeed(long utcSeconds, long sinceBootMs) {
        this.seed = utcSeconds;
        this.lastStoredBootTime = sinceBootMs;
        this.seeded = true;
    }

    public long getSeed() {
        return seed;
    }

    public long getLastStoredBootTime() {
        return lastStoredBootTime;
    }

    public long getCurrentBootTime() {
        // elapsedRealtime keeps counting during deep sleep, so the elapsed time includes it.
        return SystemClock.elapsedRealtime();
    }

    public Date getCurrentTime() {
        if (!seeded)
            return null;
        // For example, seed 1000 s set at 5000 ms since boot and read at 8000 ms gives 1000*1000 +
        // 3000 = 1,003,000 ms.
        return new Date(seed * 1000 + (getCurrentBootTime() - lastStoredBootTime));
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    public String toDebugString() {
        return String.format("RTC seed=%d s, stored at %d ms since boot, now %s, trusted=%b",
                seed, lastStoredBootTime, getCurrentTime(), trusted);
    }
}
