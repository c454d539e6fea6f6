/*
 * Pairs a provider id with the package names whose notifications count for it; the list is wrapped
 * read-only, but as a view it still shows later changes made to the list passed in.
 */
package com.beldero.paymentgateway;

import java.util.Collections;
import java.util.List;

final class ProviderAllowlistConfig {
    private final String provider;
    private final List<String> packageAllowlist;

    ProviderAllowlistConfig(String provider, List<String> packageAllowlist) {
        this.provider = provider;
        this.packageAllowlist = Collections.unmodifiableList(packageAllowlist);
    }

    String getProvider() {
        return provider;
    }

    List<String> getPackageAllowlist() {
        return packageAllowlist;
    }
}
