package com.beldero.paymentgateway;

/** What the gateway answered to one post. */
final class DeliveryResponse {
    private final Integer statusCode;

    DeliveryResponse(Integer statusCode) {
        this.statusCode = statusCode;
    }

    /** The HTTP status, or null when the transport got none. */
    Integer getStatusCode() {
        return statusCode;
    }
}
