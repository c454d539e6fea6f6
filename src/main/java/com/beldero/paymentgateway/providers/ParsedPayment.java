/*
 * Immutable parsed payment with these fields: an amount in minor units (2550 is 25.50), a currency
 * code, a reference that the shown parsers fill with the sender name or null, and a
 * manual-confirmation flag that the three-argument constructor sets to false.
 */
package com.beldero.paymentgateway.providers;

public final class ParsedPayment {
    private final long amountMinor;
    private final String currency;
    private final String reference;
    private final boolean requiresManualConfirmation;

    public ParsedPayment(long amountMinor, String currency, String reference) {
        this(amountMinor, currency, reference, false);
    }

    public ParsedPayment(
            long amountMinor,
            String currency,
            String reference,
            boolean requiresManualConfirmation
    ) {
        this.amountMinor = amountMinor;
        this.currency = currency;
        this.reference = reference;
        this.requiresManualConfirmation = requiresManualConfirmation;
    }

    public long getAmountMinor() {
        return amountMinor;
    }

    public String getCurrency() {
        return currency;
    }

    public String getReference() {
        return reference;
    }

    public boolean requiresManualConfirmation() {
        return requiresManualConfirmation;
    }
}
