package com.beldero.paymentgateway;

/** Maps the gateway's HTTP status to what a delivery does next. Only transient results retry. */
final class DeliveryOutcomeClassifier {
    enum DeliveryOutcome {
        ACKNOWLEDGE,
        RETRY,
        INVALID_CREDENTIAL,
        PERMANENT_FAILURE
    }

    private DeliveryOutcomeClassifier() {
    }

    /**
     * 2xx acknowledges; 401 and 403 reject the credential; no status, 408, 429 and 5xx are
     * transient; anything else is permanent.
     */
    static DeliveryOutcome classify(Integer statusCode) {
        if (statusCode == null) {
            return DeliveryOutcome.RETRY;
        }
        int status = statusCode;
        if (status >= 200 && status < 300) {
            return DeliveryOutcome.ACKNOWLEDGE;
        }
        if (status == 401 || status == 403) {
            return DeliveryOutcome.INVALID_CREDENTIAL;
        }
        if (status == 408 || status == 429 || (status >= 500 && status < 600)) {
            return DeliveryOutcome.RETRY;
        }
        return DeliveryOutcome.PERMANENT_FAILURE;
    }
}
