/*
 * Sends a JSON body by HTTP POST through HttpPostTransport, carrying the gateway token in a single
 * request header. The transport's result is wrapped in a DeliveryResponse.
 */
package com.beldero.paymentgateway;

import com.welberex.devicecore.HttpPostTransport;

import java.util.Collections;

import org.json.JSONObject;

final class HttpGatewayDetectionPoster implements GatewayDetectionPoster {
    private final HttpPostTransport transport;

    HttpGatewayDetectionPoster() {
        this(new HttpPostTransport());
    }

    HttpGatewayDetectionPoster(HttpPostTransport transport) {
        this.transport = transport;
    }

    @Override
    public DeliveryResponse post(
        String endpointUrl,
        String gatewayToken,
        JSONObject body
    ) {
        // The body is sent as its JSONObject.toString text. The header map holds exactly one entry
        // and cannot be modified.
        return new DeliveryResponse(
            transport.postJson(
                endpointUrl,
                Collections.singletonMap("x-beldero-gateway-token", gatewayToken),
                body.toString()
            )
        );
    }
}
