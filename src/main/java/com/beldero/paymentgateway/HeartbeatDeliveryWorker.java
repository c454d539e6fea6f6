/*
 * Runs as a WorkManager job that reports this device's listener status to a heartbeat endpoint
 * derived from stored gateway credentials. The provider and owner scope are read from the input
 * data and validated, and credentials are loaded for that pair. A status is then built from
 * notification access and listener liveness, posted as JSON with the gateway token, and the HTTP
 * result is mapped to a WorkManager Result. Bad input, missing credentials, serialization errors
 * and permanent failures all return success, so those runs end without retry. Only retryable
 * responses, or a rejected endpoint or token for which replacement credentials are present, return
 * retry.
 */
package com.beldero.paymentgateway;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONException;
import org.json.JSONObject;

public final class HeartbeatDeliveryWorker extends Worker {
    /**
     * Input data keys that the enqueuing code must set. The provider must be in ParserRegistry's
     * map, and the owner scope must be non-blank and at most 128 characters after trimming.
     */
    static final String KEY_PROVIDER = "provider";
    static final String KEY_OWNER_SCOPE = "ownerScope";

    private final GatewayDetectionPoster poster;

    public HeartbeatDeliveryWorker(Context context, WorkerParameters params) {
        this(context, params, new HttpGatewayDetectionPoster());
    }

    /**
     * Lets callers pass in a different poster. The public constructor, which WorkManager's default
     * factory calls, always uses an HttpGatewayDetectionPoster.
     */
    HeartbeatDeliveryWorker(
        Context context,
        WorkerParameters params,
        GatewayDetectionPoster poster
    ) {
        super(context, params);
        this.poster = poster;
    }

    @Override
    public Result doWork() {
        String provider = getInputData().getString(KEY_PROVIDER);
        String ownerScope = OwnerScopeValidator.normalize(
            getInputData().getString(KEY_OWNER_SCOPE)
        );
        // A retry would read the same input data and fail the same way, so the work ends with
        // success after logging.
        if (!ParserRegistry.isKnownProvider(provider) || ownerScope == null) {
            PaymentGatewayLog.warn(
                "payment_gateway.native.heartbeat.finished",
                "provider", provider,
                "businessId", ownerScope,
                "outcome", "invalid_input"
            );
            return Result.success();
        }

        GatewayCredentialStore credentialStore = new GatewayCredentialStore(getApplicationContext());
        GatewayCredentialStore.GatewayCredentials credentials =
            credentialStore.load(provider, ownerScope);
        if (credentials == null) {
            PaymentGatewayLog.warn(
                "payment_gateway.native.heartbeat.finished",
                "provider", provider,
                "businessId", ownerScope,
                "outcome", "credential_unavailable"
            );
            return Result.success();
        }

        // The debuggable flag is passed through to the validator. validate returns null for an
        // accepted endpoint, and only then is the heartbeat endpoint derived. A null from that
        // derivation is handled the same way as a rejected endpoint.
        boolean debuggable =
            (getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        String heartbeatEndpoint =
            GatewayEndpointValidator.validate(credentials.getDetectionEndpointUrl(), debuggable) == null
                ? GatewayEndpointValidator.heartbeatEndpointForDetectionEndpoint(credentials.getDetectionEndpointUrl())
                : null;
        if (heartbeatEndpoint == null) {
            // Retries only when clearIfMatches reports it did not clear the stored entry and
            // credentials for the pair are still present, so a later run loads whatever is stored
            // then. Otherwise the work ends.
            boolean retryReplacement =
                !credentialStore.clearIfMatches(provider, ownerScope, credentials.getGatewayToken()) &&
                    credentialStore.hasCredentials(provider, ownerScope);
            PaymentGatewayLog.error(
                "payment_gateway.native.heartbeat.finished",
                "provider", provider,
                "businessId", ownerScope,
                "outcome", retryReplacement ? "invalid_endpoint_retry_replacement" : "invalid_endpoint"
            );
            return retryReplacement ? Result.retry() : Result.success();
        }

        boolean notificationAccessGranted = NotificationAccessUtils.isServiceEnabled(getApplicationContext());
        boolean listenerAlive = ListenerLiveness.isFresh(getApplicationContext());
        // Missing notification access takes priority over liveness. For example, with access
        // granted and a liveness stamp 40 minutes old, isFresh fails its 30-minute threshold and
        // the status is "offline".
        String status = !notificationAccessGranted
            ? "permission_revoked"
            : listenerAlive ? "online" : "offline";

        JSONObject body = new JSONObject();
        try {
            body.put("status", status);
            body.put("notificationAccessGranted", notificationAccessGranted);
            String appVersion = appVersionName(getApplicationContext());
            // appVersion is left out of the body when the package manager gives no version name or
            // an empty one.
            if (appVersion != null && !appVersion.isEmpty()) {
                body.put("appVersion", appVersion);
            }
        } catch (JSONException e) {
            PaymentGatewayLog.error(
                "payment_gateway.native.heartbeat.finished",
                "provider", provider,
                "businessId", ownerScope,
                "outcome", "serialization_failed"
            );
            return Result.success();
        }

        // The token travels as a request header, not in the JSON body.
        DeliveryResponse response = poster.post(
            heartbeatEndpoint,
            credentials.getGatewayToken(),
            body
        );
        // Only the status code is used to pick the branch. The response body is never read here.
        DeliveryOutcomeClassifier.DeliveryOutcome outcome = DeliveryOutcomeClassifier.classify(response.getStatusCode());
        switch (outcome) {
            case ACKNOWLEDGE:
                PaymentGatewayLog.info(
                    "payment_gateway.native.heartbeat.finished",
                    "provider", provider,
                    "businessId", ownerScope,
                    "status", status,
                    "httpStatus", response.getStatusCode(),
                    "outcome", "accepted"
                );
                return Result.success();
            case RETRY:
                // The warning is logged only on the first attempt (run count 0), so backoff
                // retries do not log the same warning again.
                if (getRunAttemptCount() == 0) {
                    PaymentGatewayLog.warn(
                        "payment_gateway.native.heartbeat.finished",
                        "provider", provider,
                        "businessId", ownerScope,
                        "status", status,
                        "httpStatus", response.getStatusCode(),
                        "outcome", "retry"
                    );
                }
                return Result.retry();
            case INVALID_CREDENTIAL:
                // Same rule as the endpoint case: retry only if the stored entry was not cleared
                // and credentials for the pair are still present.
                boolean retryReplacement =
                    !credentialStore.clearIfMatches(provider, ownerScope, credentials.getGatewayToken()) &&
                        credentialStore.hasCredentials(provider, ownerScope);
                PaymentGatewayLog.error(
                    "payment_gateway.native.heartbeat.finished",
                    "provider", provider,
                    "businessId", ownerScope,
                    "httpStatus", response.getStatusCode(),
                    "outcome", retryReplacement ? "credential_rejected_retry_replacement" : "credential_rejected"
                );
                return retryReplacement ? Result.retry() : Result.success();
            // Any other classification is treated as permanent, so the work is logged and ends
            // without retry.
            default:
                PaymentGatewayLog.warn(
                    "payment_gateway.native.heartbeat.finished",
                    "provider", provider,
                    "businessId", ownerScope,
                    "httpStatus", response.getStatusCode(),
                    "outcome", "permanent_failure"
                );
                return Result.success();
        }
    }

    /**
     * Returns the package's versionName, which may be null. Any exception from the package manager
     * is logged and turned into null.
     */
    private static String appVersionName(Context context) {
        try {
            return context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0)
                .versionName;
        } catch (Exception e) {
            PaymentGatewayLog.warn("payment_gateway.native.heartbeat.app_version", "outcome", "unavailable");
            return null;
        }
    }
}
