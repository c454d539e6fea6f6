/*
 * Normalizes an owner scope by trimming it. Null, blank or over-128-character input becomes null,
 * e.g. " abc " becomes "abc".
 */
package com.beldero.paymentgateway;

final class OwnerScopeValidator {
    private static final int MAX_LENGTH = 128;

    private OwnerScopeValidator() {
    }

    static String normalize(String businessId) {
        if (businessId == null) {
            return null;
        }
        String value = businessId.trim();
        if (value.isEmpty() || value.length() > MAX_LENGTH) {
            return null;
        }
        return value;
    }
}
