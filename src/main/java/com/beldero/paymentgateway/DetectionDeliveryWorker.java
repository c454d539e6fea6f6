package com.beldero.paymentgateway;

import android.content.Context;
import android.util.Log;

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
            return finish(Log.WARN, detection, null, "credential_unavailable", Result.success());
        }

        boolean debuggable = PaymentGatewayPlugin.isAppDebuggable(getApplicationContext());
        if (GatewayEndpointValidator.validate(credentials.getDetectionEndpointUrl(), debuggable) != null) {
            return dropCredentials(credentialStore, credentials, detection, null, "invalid_endpoint");
        }

        JSONObject body;
        try {
            body = detection.toGatewayPostJson();
        } catch (JSONException e) {
            return finish(Log.ERROR, detection, null, "serialization_failed", Result.success());
        }

        DeliveryResponse response = poster.post(
            credentials.getDetectionEndpointUrl(),
            credentials.getGatewayToken(),
            body
        );
        Integer httpStatus = response.getStatusCode();
        switch (DeliveryOutcomeClassifier.classify(httpStatus)) {
            case ACKNOWLEDGE:
                queueStore.acknowledge(detectionId, ownerScope);
                return finish(Log.INFO, detection, httpStatus, "accepted", Result.success());
            case RETRY:
                return finish(Log.WARN, detection, httpStatus, "retry", Result.retry());
            case INVALID_CREDENTIAL:
                return dropCredentials(credentialStore, credentials, detection, httpStatus, "credential_rejected");
            // A permanent failure is not retried; the detection stays queued for the web layer.
            default:
                return finish(Log.WARN, detection, httpStatus, "permanent_failure", Result.success());
        }
    }

    /**
     * Same replacement check as the heartbeat: clearIfMatches removes the credentials only if they
     * still hold the token this run used. If a newer set was stored meanwhile, a retry uses it.
     */
    private Result dropCredentials(
        GatewayCredentialStore credentialStore,
        GatewayCredentialStore.GatewayCredentials credentials,
        PendingDetection detection,
        Integer httpStatus,
        String outcome
    ) {
        String provider = detection.getProvider();
        String ownerScope = detection.getOwnerScope();
        boolean retryReplacement =
            !credentialStore.clearIfMatches(provider, ownerScope, credentials.getGatewayToken()) &&
                credentialStore.hasCredentials(provider, ownerScope);
        return retryReplacement
            ? finish(Log.ERROR, detection, httpStatus, outcome + "_retry_replacement", Result.retry())
            : finish(Log.ERROR, detection, httpStatus, outcome, Result.success());
    }

    private Result finish(int priority, PendingDetection detection, Integer httpStatus, String outcome, Result result) {
        PaymentGatewayLog.write(
            priority,
            "payment_gateway.native.delivery.finished",
            "externalDetectionId", detection.getId(),
            "provider", detection.getProvider(),
            "businessId", detection.getOwnerScope(),
            "httpStatus", httpStatus,
            "attempt", getRunAttemptCount(),
            "outcome", outcome
        );
        return result;
    }
}
