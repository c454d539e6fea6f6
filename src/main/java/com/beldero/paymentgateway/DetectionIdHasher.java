package com.beldero.paymentgateway;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives a detection id from the provider, the platform notification key and the post time
 * alone, so the same notification seen live and again in recovery gets the same id.
 */
final class DetectionIdHasher {
    private DetectionIdHasher() {
    }

    static String hash(String provider, String notificationKey, long postTimeMillis) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // NUL separators keep ("ab", "c") and ("a", "bc") apart.
            String material = provider + '\0' + notificationKey + '\0' + postTimeMillis;
            byte[] hash = digest.digest(material.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte value : hash) {
                hex.append(String.format("%02x", value & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }
}
