/*
 * Listens for posted notifications, turns payment notifications from configured packages into
 * queued detections, and keeps shared connection and liveness state current. On connect it records
 * itself as the connected instance, starts a main-thread loop that stamps ListenerLiveness every
 * five minutes, and replays the notifications still active. On disconnect it clears that state
 * and, from API 24, asks the system to rebind. Each notification passes provider resolution,
 * payload, group-summary and key checks, then ingestEvidence parses it, resolves an owner scope
 * and enqueues a detection under a hashed id so replays de-duplicate.
 */
package com.beldero.paymentgateway;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.beldero.paymentgateway.providers.ParsedPayment;
import com.beldero.paymentgateway.providers.ProviderParser;

import java.util.UUID;

public final class PaymentGatewayNotificationListenerService extends NotificationListenerService {
    /**
     * Identity checks against this field stop work from an instance that has disconnected or been
     * replaced. volatile makes a write from one thread visible to
     * requestActiveNotificationRecovery on another.
     */
    private static volatile PaymentGatewayNotificationListenerService connectedService;
    /**
     * When set, newCredentialStore returns this store instead of building one from a context.
     */
    private static GatewayCredentialStore credentialStoreForTesting;

    // Re-stamps the liveness signal on a short cadence while the service is connected.
    private final Handler livenessHandler = new Handler(Looper.getMainLooper());
    /**
     * The stamp reschedules itself only while this instance is still the connected one, so the
     * loop of a replaced or disconnected instance stops at its next tick.
     */
    private final Runnable livenessStamp = new Runnable() {
        @Override
        public void run() {
            if (connectedService != PaymentGatewayNotificationListenerService.this) {
                return;
            }
            ListenerLiveness.markAlive(getApplicationContext());
            livenessHandler.postDelayed(this, ListenerLiveness.STAMP_INTERVAL_MILLIS);
        }
    };

    private void startLivenessLoop() {
        // Pending stamps are removed first so repeated connects do not stack parallel loops. The
        // immediate mark makes the stamp fresh before the first delay ends.
        livenessHandler.removeCallbacks(livenessStamp);
        ListenerLiveness.markAlive(getApplicationContext());
        livenessHandler.postDelayed(livenessStamp, ListenerLiveness.STAMP_INTERVAL_MILLIS);
    }

    private void stopLivenessLoop() {
        livenessHandler.removeCallbacks(livenessStamp);
    }

    static void setCredentialStoreForTesting(GatewayCredentialStore credentialStore) {
        credentialStoreForTesting = credentialStore;
    }

    private static GatewayCredentialStore newCredentialStore(Context context) {
        GatewayCredentialStore override = credentialStoreForTesting;
        return override != null ? override : new GatewayCredentialStore(context);
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // This must be set before startLivenessLoop, because the runnable compares against it.
        connectedService = this;
        NotificationServiceConnectionState.setConnected(true);
        startLivenessLoop();
        DetectionEventBus.notifyConnectionStateChanged(true);
        GatewayStatusNotification.refresh(getApplicationContext());
        PaymentGatewayLog.info("payment_gateway.native.listener.connected");
        // Recover evidence from notifications that are still active now that the listener is connected.
        recoverActiveNotifications();
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        // The field is cleared only if it still points here, so a newer connected instance is not
        // unset.
        if (connectedService == this) {
            connectedService = null;
        }
        stopLivenessLoop();
        NotificationServiceConnectionState.setConnected(false);
        GatewayStatusNotification.cancel(getApplicationContext());
        DetectionEventBus.notifyConnectionStateChanged(false);
        PaymentGatewayLog.warn(
            "payment_gateway.native.listener.disconnected",
            "rebindRequested",
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        );
        // requestRebind exists only from API 24, which matches the rebindRequested value logged
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requestRebind(new ComponentName(this, PaymentGatewayNotificationListenerService.class));
        }
    }

    @Override
    public void onDestroy() {
        // Pending stamps are dropped so the handler stops running work for a destroyed service.
        stopLivenessLoop();
        if (connectedService == this) {
            connectedService = null;
        }
        super.onDestroy();
    }

    /**
     * Does nothing when no instance is connected. The work is posted to the main looper, and the
     * identity check is repeated there, so a service that disconnected in the meantime does not
     * recover.
     */
    static void requestActiveNotificationRecovery() {
        PaymentGatewayNotificationListenerService service = connectedService;
        if (service != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (connectedService == service) {
                    service.recoverActiveNotifications();
                }
            });
        }
    }

    void recoverActiveNotifications() {
        StatusBarNotification[] active;
        try {
            // If the snapshot throws, the whole recovery is abandoned after logging.
            active = getActiveNotifications();
        } catch (RuntimeException ignored) {
            PaymentGatewayLog.warn("payment_gateway.native.recovery.failed", "reason", "snapshot_unavailable");
            return;
        }
        if (active == null) {
            return;
        }
        for (StatusBarNotification notification : active) {
            // Each notification is guarded on its own, so one bad entry does not stop the rest of
            // the snapshot.
            try {
                handleNotification(notification, true);
            } catch (RuntimeException ignored) {
                PaymentGatewayLog.warn("payment_gateway.native.recovery.failed", "reason", "invalid_notification");
            }
        }
        PaymentGatewayLog.info("payment_gateway.native.recovery.finished");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        handleNotification(sbn, false);
    }

    private void handleNotification(StatusBarNotification sbn, boolean recoveredAfterDisconnect) {
        if (sbn == null) {
            return;
        }
        Context context = getApplicationContext();
        // Liveness is stamped for every non-null notification, even from packages that are ignored
        // later.
        ListenerLiveness.markAlive(context);
        if (GatewayStatusNotification.isOwnStatusNotification(context, sbn)) {
            return;
        }
        String packageName = sbn.getPackageName();
        // Resolve provider from runtime-loaded config.
        String provider = new ProviderConfigStore(context).resolveProviderForPackage(packageName);
        if (provider == null) {
            return;
        }
        android.app.Notification rawNotification = sbn.getNotification();
        if (rawNotification == null || rawNotification.extras == null) {
            PaymentGatewayLog.warn(
                "payment_gateway.native.notification.ignored",
                "provider", provider,
                "sourcePackage", packageName,
                "reason", "missing_payload"
            );
            return;
        }

        Bundle extras = rawNotification.extras;
        // Group summaries are skipped.
        if ((rawNotification.flags & android.app.Notification.FLAG_GROUP_SUMMARY) != 0) {
            return;
        }
        if (recoveredAfterDisconnect && sbn.getKey() == null) {
            // Platform identity is required for recovery de-duplication. A keyless payload
            // could be replayed under a different device-local fallback identity.
            return;
        }
        // Notification.when is used when positive, otherwise the post time. The evidence gets this
        // time only on recovery; live notifications use the post time.
        long postTimeMillis = rawNotification.when > 0 ? rawNotification.when : sbn.getPostTime();

        RawNotificationEvidence evidence = new RawNotificationEvidence(
            charSequenceToString(extras.getCharSequence(android.app.Notification.EXTRA_TITLE)),
            charSequenceToString(extras.getCharSequence(android.app.Notification.EXTRA_TEXT)),
            charSequenceToString(extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT)),
            recoveredAfterDisconnect ? postTimeMillis : sbn.getPostTime()
        );
        // A keyless live notification gets a random key, so each repost hashes to a new id and is
        // not caught as a duplicate.
        String notificationKey = sbn.getKey() != null ? sbn.getKey() : UUID.randomUUID().toString();

        // This always passes true, so live and recovered notifications alike resolve their owner
        // through getRecoveryOwner with postTimeMillis.
        ingestEvidence(context, provider, packageName, evidence, notificationKey, postTimeMillis, true);
    }

    /**
     * This overload passes false, so the owner comes from getActiveOwner instead of the recovery
     * window.
     */
    static void ingestEvidence(
        Context context,
        String provider,
        String packageName,
        RawNotificationEvidence evidence,
        String notificationKey,
        long postTimeMillis
    ) {
        ingestEvidence(context, provider, packageName, evidence, notificationKey, postTimeMillis, false);
    }

    static void ingestEvidence(
        Context context,
        String provider,
        String packageName,
        RawNotificationEvidence evidence,
        String notificationKey,
        long postTimeMillis,
        boolean fromConnectedRecovery
    ) {
        // The lookup returns a parser only for an allowed provider and package pair, so any other
        // package stops here.
        ProviderParser parser = ParserRegistry.getParser(provider, packageName);
        if (parser == null) {
            PaymentGatewayLog.warn(
                "payment_gateway.native.notification.ignored",
                "provider", provider,
                "sourcePackage", packageName,
                "reason", "parser_unavailable"
            );
            return;
        }

        ParsedPayment parsed = parser.parse(evidence);
        if (parsed == null) {
            PaymentGatewayLog.info(
                "payment_gateway.native.notification.ignored",
                "provider", provider,
                "sourcePackage", packageName,
                "reason", "pattern_not_matched"
            );
            return;
        }

        // Secret material is loaded only after a supported payment signal has passed
        // the package gate and exact local parser.
        GatewayCredentialStore credentialStore = newCredentialStore(context);
        String ownerScope = fromConnectedRecovery
            ? credentialStore.getRecoveryOwner(provider, postTimeMillis)
            : credentialStore.getActiveOwner(provider);
        // A resolved owner is not enough on its own; that owner's credentials must also load, or
        // nothing is queued.
        if (ownerScope == null || credentialStore.load(provider, ownerScope) == null) {
            PaymentGatewayLog.warn(
                "payment_gateway.native.notification.ignored",
                "provider", provider,
                "sourcePackage", packageName,
                "reason", fromConnectedRecovery ? "outside_recovery_ownership_window" : "active_owner_unavailable"
            );
            return;
        }

        // The timestamp comes from the evidence, while the id uses postTimeMillis. For live
        // notifications the two can differ when Notification.when is set.
        String isoTimestamp = IsoTime.toIso8601Utc(evidence.getPostTimeMillis());
        // The same key and post time always give the same id, so a notification seen live and
        // again during recovery reaches enqueueIfNew as a duplicate.
        String externalDetectionId = DetectionIdHasher.hash(provider, notificationKey, postTimeMillis);

        PendingDetection detection = new PendingDetection(
            externalDetectionId,
            provider,
            ownerScope,
            packageName,
            parsed.getAmountMinor(),
            parsed.getCurrency(),
            isoTimestamp,
            parsed.getReference(),
            parsed.requiresManualConfirmation()
        );

        // Only a newly enqueued detection triggers delivery and events. A duplicate is just
        // logged.
        boolean isNew = new DetectionQueueStore(context).enqueueIfNew(detection);
        if (isNew) {
            PaymentGatewayLog.info(
                "payment_gateway.native.detection.queued",
                "externalDetectionId", externalDetectionId,
                "provider", provider,
                "businessId", ownerScope,
                "sourcePackage", packageName,
                "manualReview", parsed.requiresManualConfirmation()
            );
            // Attempt delivery right away and also schedule a background delivery.
            DetectionImmediateDeliverer.tryDeliverNow(context, detection);
            DetectionDeliveryScheduler.scheduleIfConfigured(context, detection);
            DetectionEventBus.notifyDetectionQueued(externalDetectionId);
        } else {
            PaymentGatewayLog.info(
                "payment_gateway.native.detection.duplicate",
                "externalDetectionId", externalDetectionId,
                "provider", provider,
                "businessId", ownerScope
            );
        }
    }

    private static String charSequenceToString(CharSequence cs) {
        return cs == null ? null : cs.toString();
    }
}
