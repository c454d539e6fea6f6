package com.beldero.paymentgateway;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivers one queued detection to the gateway. Input that retrying cannot fix ends in success, so
 * WorkManager drops the work. Only transient HTTP results and a replaced credential end in retry.
 */
public final class DetectionDeliveryWorker extends Worker {
    static final String KEY_DETECTION_ID = "detectionId";

    private final GatewayDetectionPoster poster;

    public DetectionDeliveryWorker(Context context, WorkerParameters params) {
        this(context, params, new HttpGatewayDetectionPoster());
    }

    DetectionDeliveryWorker(
        Context context,
        WorkerParameters params,
        GatewayDetectionPoster poster
    ) {
        super(context, params);
        this.poster = poster;
    }

    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        return new ForegroundInfo(
            GatewayStatusNotification.DELIVERY_NOTIFICATION_ID,
            GatewayStatusNotification.buildWorkerNotification(getApplicationContext())
        );
    }

    @Override
    public Result doWork() {
        String detectionId = getInputData().getString(KEY_DETECTION_ID);
        DetectionQueueStore queueStore = new DetectionQueueStore(getApplicationContext());
        // A detection that is no longer queued was acknowledged meanwhile: nothing is left to do.
        PendingDetection detection = detectionId == null ? null : queueStore.findById(detectionId);
        if (detection == null) {
            PaymentGatewayLog.info(
                "payment_gateway.native.delivery.finished",
                "externalDetectionId", detectionId,
                "outcome", "not_pending"
            );
            return Result.success();
        }
        String provider = detection.getProvider();
        String ownerScope = detection.getOwnerScope();

        GatewayCredentialStore credentialStore = new GatewayCredentialStore(getApplicationContext());
        GatewayCredentialStore.GatewayCredentials credentials = credentialStore.load(provider, ownerScope);
        if (credentials == null) {
            PaymentGatewayLog.warn(
                "payment_gateway.native.delivery.finished",
                "externalDetectionId", detectionId,
                "provider", provider,
                "businessId", ownerScope,
                "outcome", "credential_unavailable"
            );
            return Result.success();
        }

        boolean debuggable =
            (getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (GatewayEndpointValidator.validate(credentials.getDetectionEndpointUrl(), debuggable) != null) {
            // Same replacement check as the heartbeat: retry only when a newer credential set was
            // stored while this run used the refused one.
            boolean retryReplacement =
                !credentialStore.clearIfMatches(provider, ownerScope, credentials.getGatewayToken()) &&
                    credentialStore.hasCredentials(provider, ownerScope);
            PaymentGatewayLog.error(
                "payment_gateway.native.delivery.finished",
                "externalDetectionId", detectionId,
                "provider", provider,
                "businessId", ownerScope,
                "outcome", retryReplacement ? "invalid_endpoint_retry_replacement" : "invalid_endpoint"
            );
            return retryReplacement ? Result.retry() : Result.success();
        }

        JSONObject body;
        try {
            body = detection.toGatewayPostJson();
        } catch (JSONException e) {
            PaymentGatewayLog.error(
                "payment_gateway.native.delivery.finished",
                "externalDetectionId", detectionId,
                "provider", provider,
                "businessId", ownerScope,
                "outcome", "serialization_failed"
            );
            return Result.success();
        }

        DeliveryResponse response = poster.post(
            credentials.getDetectionEndpointUrl(),
            credentials.getGatewayToken(),
            body
        );
        switch (DeliveryOutcomeClassifier.classify(response.getStatusCode())) {
            case ACKNOWLEDGE:
                queueStore.acknowledge(detectionId, ownerScope);
                PaymentGatewayLog.info(
                    "payment_gateway.native.delivery.finished",
                    "externalDetectionId", detectionId,
                    "provider", provider,
                    "businessId", ownerScope,
                    "httpStatus", response.getStatusCode(),
                    "outcome", "accepted"
                );
                return Result.success();
            case RETRY:
                PaymentGatewayLog.warn(
                    "payment_gateway.native.delivery.finished",
                    "externalDetectionId", detectionId,
                    "provider", provider,
                    "businessId", ownerScope,
                    "httpStatus", response.getStatusCode(),
                    "attempt", getRunAttemptCount(),
                    "outcome", "retry"
                );
                return Result.retry();
            case INVALID_CREDENTIAL:
                boolean retryReplacement =
                    !credentialStore.clearIfMatches(provider, ownerScope, credentials.getGatewayToken()) &&
                        credentialStore.hasCredentials(provider, ownerScope);
                PaymentGatewayLog.error(
                    "payment_gateway.native.delivery.finished",
                    "externalDetectionId", detectionId,
                    "provider", provider,
                    "businessId", ownerScope,
                    "httpStatus", response.getStatusCode(),
                    "outcome", retryReplacement ? "credential_rejected_retry_replacement" : "credential_rejected"
                );
                return retryReplacement ? Result.retry() : Result.success();
            // A permanent failure is not retried; the detection stays queued for the web layer.
            default:
                PaymentGatewayLog.warn(
                    "payment_gateway.native.delivery.finished",
                    "externalDetectionId", detectionId,
                    "provider", provider,
                    "businessId", ownerScope,
                    "httpStatus", response.getStatusCode(),
                    "outcome", "permanent_failure"
                );
                return Result.success();
        }
    }
}
