/*
 * Contract for a provider parser: its id, its default notification packages, and parsing evidence
 * into a payment.
 */
package com.beldero.paymentgateway.providers;

import com.beldero.paymentgateway.RawNotificationEvidence;

import java.util.List;

public interface ProviderParser {
    String getProviderId();
    List<String> getDefaultPackageAllowlist();
    ParsedPayment parse(RawNotificationEvidence evidence);
}
