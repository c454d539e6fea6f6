/*
 * Formats epoch milliseconds as an ISO 8601 UTC timestamp with milliseconds, e.g. 0 becomes
 * 1970-01-01T00:00:00.000Z.
 */
package com.beldero.paymentgateway;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class IsoTime {
    private IsoTime() {
    }

    static String toIso8601Utc(long epochMillis) {
        return newFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date(epochMillis));
    }

    /**
     * A new formatter is built on every call because SimpleDateFormat is not thread-safe.
     * Locale.US keeps the digits ASCII.
     */
    private static SimpleDateFormat newFormat(String pattern) {
        SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt;
    }
}
