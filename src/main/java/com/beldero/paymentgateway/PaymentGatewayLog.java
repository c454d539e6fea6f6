/*
 * Writes one-line structured log entries to logcat under a fixed tag, as "event=…" followed by
 * key=value pairs. Values for keys outside a fixed allowlist are printed as [REDACTED]. An
 * externalDetectionId field is renamed detectionTraceId and replaced by a prefixed SHA-256 hex
 * digest. Every event, key and value has newlines, carriage returns, tabs and spaces turned into
 * underscores and is cut to 180 characters.
 */
package com.beldero.paymentgateway;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class PaymentGatewayLog {
    static final String TAG = "BelderoPayGateway";

    private static final int MAX_VALUE_LENGTH = 180;

    private PaymentGatewayLog() {
    }

    static void info(String event, Object... fields) {
        write(Log.INFO, event, fields);
    }

    static void warn(String event, Object... fields) {
        write(Log.WARN, event, fields);
    }

    static void error(String event, Object... fields) {
        write(Log.ERROR, event, fields);
    }

    /**
     * Example: format("e", "provider", "p1", "token", "x", "odd") gives "event=e provider=p1
     * token=[REDACTED]". The trailing key with no value is dropped, and a null fields array yields
     * just the event.
     */
    static String format(String event, Object... fields) {
        StringBuilder message = new StringBuilder("event=").append(sanitizeValue(event));
        if (fields == null) {
            return message.toString();
        }
        for (int index = 0; index + 1 < fields.length; index += 2) {
            String rawKey = String.valueOf(fields[index]);
            Object rawValue = fields[index + 1];
            String key;
            Object value;
            // The rename happens before the allowlist check, so the hashed trace is printed while
            // the raw id never is.
            if ("externalDetectionId".equals(rawKey)) {
                key = "detectionTraceId";
                value = detectionTraceId(rawValue);
            } else {
                key = rawKey;
                value = rawValue;
            }
            message.append(' ')
                .append(sanitizeKey(key))
                .append('=')
                .append(isAllowedKey(key) ? sanitizeValue(value) : "[REDACTED]");
        }
        return message.toString();
    }

    static void write(int priority, String event, Object... fields) {
        try {
            Log.println(priority, TAG, format(event, fields));
        } catch (RuntimeException ignored) {
            // Logging is best-effort and must never disrupt payment detection.
        }
    }

    /**
     * Matching is exact and case-sensitive, and it uses the key as passed, before sanitizeKey
     * changes it for output.
     */
    private static boolean isAllowedKey(String key) {
        switch (key) {
            case "businessId":
            case "cleared":
            case "decision":
            case "detectionTraceId":
            case "errorType":
            case "httpStatus":
            case "manualReview":
            case "method":
            case "notificationAccessGranted":
            case "outcome":
            case "pendingCount":
            case "providerCount":
            case "provider":
            case "reason":
            case "rebindRequested":
            case "sourcePackage":
            case "serviceConnected":
            case "attempt":
                return true;
            default:
                return false;
        }
    }

    /**
     * Produces a stable, non-reversible trace of the external detection identifier so the
     * identifier itself is never emitted to logcat.
     */
    static String detectionTraceId(Object rawDetectionId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A fixed domain prefix ending in a NUL byte is hashed ahead of the id, so the result
            // differs from a plain SHA-256 of the id. A null id hashes the text "null".
            digest.update("beldero-payment-gateway-log:v1\0".getBytes(StandardCharsets.UTF_8));
            byte[] hash = digest.digest(String.valueOf(rawDetectionId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte value : hash) {
                // Masking with 0xff stops sign extension, so each byte prints as two hex digits
                // and the trace is 64 characters, under the 180 cap.
                hex.append(String.format("%02x", value & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this placeholder is only a
            // fallback.
            return "[UNAVAILABLE]";
        }
    }

    private static String sanitizeKey(String key) {
        // Turning '=' into '_' keeps the first '=' of each pair as the separator. Values are not
        // changed this way and may still contain '='.
        return sanitizeValue(key).replace('=', '_');
    }

    private static String sanitizeValue(Object rawValue) {
        String value = rawValue == null ? "null" : String.valueOf(rawValue);
        value = value.replace('\n', '_').replace('\r', '_').replace('\t', '_').replace(' ', '_');
        // Truncation counts UTF-16 chars, e.g. a 200-char value keeps its first 180.
        return value.length() > MAX_VALUE_LENGTH ? value.substring(0, MAX_VALUE_LENGTH) : value;
    }
}
