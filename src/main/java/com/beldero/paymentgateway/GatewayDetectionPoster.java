/*
 * Declares the call that posts one detection payload with a gateway token and returns the delivery
 * response.
 */
package com.beldero.paymentgateway;

import org.json.JSONObject;

interface GatewayDetectionPoster {
  DeliveryResponse post(String endpointUrl, String gatewayToken, JSONObject payload);
}
