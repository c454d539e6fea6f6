package com.beldero.paymentgateway;

import android.content.Context;

/**
 * Best-effort liveness signal for the notification listener. While the service is connected it
 * stamps a "last known alive" instant on a short cadence; the stamp counts as fresh only while it
 * is younger than {@link #FRESHNESS_THRESHOLD_MILLIS}. The stamp is per-device rather than
 * per-binding, so it only shows that the service is, or very recently was, alive.
 */
final class ListenerLiveness {
    private static final String PREFS_NAME = "beldero_payment_gateway_liveness";
    private static final String KEY_LAST_ALIVE_AT_MILLIS = "lastAliveAtMillis";

    /** Stamp cadence while connected. Kept well under {@link #FRESHNESS_THRESHOLD_MILLIS}. */
    static final long STAMP_INTERVAL_MILLIS = 5 * 60 * 1000L;

    /** A stamp older than this is treated as no longer alive. */
    static final long FRESHNESS_THRESHOLD_MILLIS = 30 * 60 * 1000L;

    private ListenerLiveness() {
    }

    static void markAlive(Context context) {
        markAlive(context, System.currentTimeMillis());
    }

    static void markAlive(Context context, long nowMillis) {
        // apply() writes to disk asynchronously, but reads in this process see the new value at
        // once.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_ALIVE_AT_MILLIS, nowMillis)
            .apply();
    }

    static boolean isFresh(Context context) {
        return isFresh(context, System.currentTimeMillis());
    }

    static boolean isFresh(Context context, long nowMillis) {
        // A missing stamp reads as 0, which is always stale. Example: a stamp at 10:00 stays fresh
        // through 10:30 inclusive. A wall clock set backwards gives a negative difference, which
        // still counts as fresh.
        long lastAlive = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_ALIVE_AT_MILLIS, 0L);
        return lastAlive > 0L && (nowMillis - lastAlive) <= FRESHNESS_THRESHOLD_MILLIS;
    }
}
