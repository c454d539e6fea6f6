package com.beldero.paymentgateway;

import android.content.Context;

import com.welberex.devicecore.SerialOperationExecutor;

import org.json.JSONException;

/**
 * Posts a detection right after it is queued, on one background thread. Only an accepted post
 * acknowledges it; anything else is left to the scheduled delivery work.
 */
final class DetectionImmediateDeliverer {
    private static final SerialOperationExecutor EXECUTOR =
        new SerialOperationExecutor("beldero-gateway-immediate-delivery");

    private DetectionImmediateDeliverer() {
    }

    static void tryDeliverNow(Context context, PendingDetection detection) {
        Context applicationContext = context.getApplicationContext();
        EXECUTOR.execute(() -> deliver(applicationContext, detection), () -> { });
    }

    private static void deliver(Context context, PendingDetection detection) {
        GatewayCredentialStore.GatewayCredentials credentials =
            new GatewayCredentialStore(context).load(detection.getProvider(), detection.getOwnerScope());
        boolean debuggable = PaymentGatewayPlugin.isAppDebuggable(context);
        if (credentials == null
            || GatewayEndpointValidator.validate(credentials.getDetectionEndpointUrl(), debuggable) != null) {
            return;
        }
        DeliveryResponse response;
        try {
            response = new HttpGatewayDetectionPoster().post(
                credentials.getDetectionEndpointUrl(),
                credentials.getGatewayToken(),
                detection.toGatewayPostJson()
            );
        } catch (JSONException e) {
            return;
        }
        boolean accepted = DeliveryOutcomeClassifier.classify(response.getStatusCode())
            == DeliveryOutcomeClassifier.DeliveryOutcome.ACKNOWLEDGE;
        if (accepted) {
            new DetectionQueueStore(context).acknowledge(detection.getId(), detection.getOwnerScope());
        }
        PaymentGatewayLog.info(
            "payment_gateway.native.delivery.immediate",
            "externalDetectionId", detection.getId(),
            "provider", detection.getProvider(),
            "businessId", detection.getOwnerScope(),
            "httpStatus", response.getStatusCode(),
            "outcome", accepted ? "accepted" : "deferred"
        );
    }
}
