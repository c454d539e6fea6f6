/*
 * Exposes payment detection to the web layer through Capacitor. JavaScript calls choose which
 * notification packages count for each provider, set or clear per-owner delivery credentials, list
 * and acknowledge queued detections, and open system settings screens. Detections reach the page
 * by two routes: on load every queued row is replayed as a retained paymentDetected event, and
 * afterwards each id announced on DetectionEventBus is looked up in DetectionQueueStore and
 * emitted. Stores are built fresh from the context on each call, and the plugin's only field is
 * the bus listener. Owner-scoped calls normalize ownerScope and reject before any store is
 * touched.
 */
package com.beldero.paymentgateway;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.welberex.devicecore.DevicePlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Capacitor surface for provider-specific financial evidence only. */
@CapacitorPlugin(name = "PaymentGateway")
public class PaymentGatewayPlugin extends DevicePlugin {

    /**
     * Held so handleOnDestroy can unregister the same instance; it is null before load runs and
     * after destroy.
     */
    private DetectionEventBus.Listener detectionListener;

    @Override
    public void load() {
        super.load();
        PaymentGatewayLog.info(
            "payment_gateway.native.plugin.loaded",
            "notificationAccessGranted",
            NotificationAccessUtils.isServiceEnabled(getContext())
        );
        // Bus callbacks do no work inline: each queued id is handed to executeDeviceOperation, the
        // same path the startup replay takes.
        detectionListener = new DetectionEventBus.Listener() {
            @Override
            public void onDetectionQueued(String detectionId) {
                executeDeviceOperation(() -> deliverDetection(detectionId));
            }

            @Override
            public void onConnectionStateChanged(boolean connected) {
                // Not used by payment detection bridging.
            }
        };
        // The listener is registered before the replay is scheduled, so a detection queued between
        // registration and the replay's read of the queue can reach the page through both paths.
        DetectionEventBus.register(detectionListener);
        executeDeviceOperation(this::replayPendingDetections);
    }

    @Override
    protected void handleOnDestroy() {
        // The finally block makes the base class teardown run even if unregistering or logging
        // throws; clearing the field keeps a second destroy from unregistering again.
        try {
            if (detectionListener != null) {
                DetectionEventBus.unregister(detectionListener);
                detectionListener = null;
            }
            PaymentGatewayLog.info("payment_gateway.native.plugin.destroyed");
        } finally {
            super.handleOnDestroy();
        }
    }

    @PluginMethod
    public void getInstallationId(PluginCall call) {
        // Resolution is left entirely to the DevicePlugin base class.
        resolveInstallationId(call);
    }

    @PluginMethod
    public void isSupported(PluginCall call) {
        JSObject response = new JSObject();
        // Always true here; no device check is made.
        response.put("supported", true);
        call.resolve(response);
    }

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        JSObject response = new JSObject();
        // Constant flags; neither depends on device state or on any stored configuration.
        response.put("ownerScopedBackgroundDelivery", true);
        response.put("nativeCredentialOwnership", true);
        call.resolve(response);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        Context context = getContext();
        // Both values are read on every call, never cached, and the same pair is logged before
        // resolving.
        boolean notificationAccessGranted = NotificationAccessUtils.isServiceEnabled(context);
        boolean serviceConnected = ListenerLiveness.isFresh(context);
        JSObject response = new JSObject();
        response.put("supported", true);
        response.put("notificationAccessGranted", notificationAccessGranted);
        response.put("serviceConnected", serviceConnected);
        PaymentGatewayLog.info(
            "payment_gateway.native.status.read",
            "notificationAccessGranted",
            notificationAccessGranted,
            "serviceConnected",
            serviceConnected
        );
        call.resolve(response);
    }

    @PluginMethod
    public void openNotificationAccessSettings(PluginCall call) {
        // The boolean from openSettings alone chooses between resolving and rejecting.
        if (NotificationAccessUtils.openSettings(getContext())) {
            PaymentGatewayLog.info("payment_gateway.native.settings.opened");
            call.resolve();
        } else {
            PaymentGatewayLog.error(
                "payment_gateway.native.bridge.rejected",
                "method",
                "openNotificationAccessSettings",
                "reason",
                "settings_unavailable"
            );
            call.reject("Unable to open notification access settings on this device");
        }
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            Context context = getContext();
            // Targets this app's own details page through a package URI built from the running
            // package name; FLAG_ACTIVITY_NEW_TASK lets startActivity launch from a context that
            // is not an Activity.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            PaymentGatewayLog.info("payment_gateway.native.settings.opened", "method", "openAppSettings");
            call.resolve();
        } catch (Exception error) {
            PaymentGatewayLog.error(
                "payment_gateway.native.bridge.rejected",
                "method",
                "openAppSettings",
                "reason",
                "settings_unavailable"
            );
            call.reject("Unable to open app settings on this device");
        }
    }

    @PluginMethod
    public void openBatteryOptimizationSettings(PluginCall call) {
        // The exemption state is read before the settings screen opens, so ignored reports the
        // state prior to any change the user makes there.
        boolean ignoringOptimizations = BatteryOptimizationUtils.isIgnoringOptimizations(getContext());
        boolean opened = BatteryOptimizationUtils.openExemptionSettings(getContext());
        PaymentGatewayLog.info(
            "payment_gateway.native.settings.opened",
            "method",
            "openBatteryOptimizationSettings"
        );
        if (!opened) {
            PaymentGatewayLog.error(
                "payment_gateway.native.bridge.rejected",
                "method",
                "openBatteryOptimizationSettings",
                "reason",
                "settings_unavailable"
            );
            call.reject("Unable to open battery optimization settings on this device");
            return;
        }
        // openedSettings is true in every resolved response, because a screen that failed to open
        // rejects above.
        JSObject response = new JSObject();
        response.put("ignored", ignoringOptimizations);
        response.put("openedSettings", true);
        call.resolve(response);
    }

    @PluginMethod
    public void configureProviders(PluginCall call) {
        JSArray providersJson = call.getArray("providers");
        // A missing providers key gets its own reason; an array that is present but malformed
        // fails later as malformed_payload.
        if (providersJson == null) {
            PaymentGatewayLog.warn(
                "payment_gateway.native.bridge.rejected",
                "method",
                "configureProviders",
                "reason",
                "providers_missing"
            );
            call.reject("providers is required");
            return;
        }

        final List<ProviderAllowlistConfig> providers;
        try {
            // Debug builds pass true, which lets through packages that have no compiled parser;
            // other builds reject them.
            providers = parseProviderConfigs(providersJson, isAppDebuggable(getContext()));
        } catch (InvalidProviderConfigException error) {
            PaymentGatewayLog.warn(
                "payment_gateway.native.bridge.rejected",
                "method",
                "configureProviders",
                "reason",
                "invalid_provider_config"
            );
            call.reject(error.getMessage());
            return;
        } catch (JSONException error) {
            PaymentGatewayLog.warn(
                "payment_gateway.native.bridge.rejected",
                "method",
                "configureProviders",
                "reason",
                "malformed_payload"
            );
            call.reject("Invalid providers payload");
            return;
        }

        // Reached only when every entry parsed, so a rejected payload leaves the previously stored
        // allowlist untouched. An empty providers array stores an empty list, which
        // ProviderConfigStore reads back as the parser defaults. Recovery is requested only after
        // the new list is stored.
        new ProviderConfigStore(getContext()).replaceAll(providers);
        PaymentGatewayNotificationListenerService.requestActiveNotificationRecovery();
        PaymentGatewayLog.info(
            "payment_gateway.native.providers.configured",
            "providerCount",
            providers.size()
        );
        call.resolve();
    }

    @PluginMethod
    public void listPendingDetections(PluginCall call) {
        String provider = call.getString("provider");
        // The provider is checked first, so an unknown provider is rejected even when ownerScope
        // is also invalid.
        if (!ParserRegistry.isKnownProvider(provider)) {
            call.reject("provider must be a known provider");
            return;
        }
        // normalize yields null for any value it does not accept; the normalized form, not the raw
        // input, is used for the lookup and the log.
        String ownerScope = OwnerScopeValidator.normalize(call.getString("ownerScope"));
        if (ownerScope == null) {
            call.reject("ownerScope is required");
            return;
        }
        DetectionQueueStore queueStore = new DetectionQueueStore(getContext());
        List<PendingDetection> detections = queueStore.getPendingForOwner(provider, ownerScope);

        JSArray detectionsJson = new JSArray();
        // Rows go out through toJSObject, so the page sees only the masked reference built in the
        // PendingDetection constructor.
        for (PendingDetection detection : detections) {
            detectionsJson.put(detection.toJSObject());
        }

        JSObject response = new JSObject();
        response.put("detections", detectionsJson);
        PaymentGatewayLog.info(
            "payment_gateway.native.queue.listed",
            "provider",
            provider,
            "businessId",
            ownerScope,
            "pendingCount",
            detections.size()
        );
        call.resolve(response);
    }

    @PluginMethod
    public void acknowledgeDetection(PluginCall call) {
        String id = call.getString("id");
        // A whitespace-only id counts as missing, but a valid id is passed on untrimmed.
        if (id == null || id.trim().isEmpty()) {
            call.reject("id is required");
            return;
        }
        String ownerScope = OwnerScopeValidator.normalize(call.getString("ownerScope"));
        if (ownerScope == null) {
            call.reject("ownerScope is required");
            return;
        }

        DetectionQueueStore queueStore = new DetectionQueueStore(getContext());
        // The provider is not checked here; the store receives both id and ownerScope, and the
        // call resolves once acknowledge returns without inspecting any outcome.
        queueStore.acknowledge(id, ownerScope);
        PaymentGatewayLog.info(
            "payment_gateway.native.detection.acknowledge_requested",
            "externalDetectionId",
            id,
            "businessId",
            ownerScope
        );
        call.resolve();
    }

    @PluginMethod
    public void configureBackgroundDelivery(PluginCall call) {
        String provider = call.getString("provider");
        if (!ParserRegistry.isKnownProvider(provider)) {
            call.reject("provider must be a known provider");
            return;
        }

        String ownerScope = OwnerScopeValidator.normalize(call.getString("ownerScope"));
        if (ownerScope == null) {
            call.reject("ownerScope is required");
            return;
        }

        String gatewayToken = call.getString("gatewayToken");
        // Blank tokens are rejected like missing ones.
        if (gatewayToken == null || gatewayToken.trim().isEmpty()) {
            call.reject("gatewayToken is required");
            return;
        }

        // Optional; a null deviceId is passed to save as given.
        String deviceId = call.getString("deviceId");

        Context context = getContext();
        String detectionEndpointUrl = call.getString("detectionEndpointUrl");
        // validate returns an error message or null, and a message goes straight back as the
        // rejection text. The URL is validated as received and trimmed only when saved.
        String endpointError = GatewayEndpointValidator.validate(
            detectionEndpointUrl,
            isAppDebuggable(context)
        );
        if (endpointError != null) {
            call.reject(endpointError);
            return;
        }

        final List<PendingDetection> pendingForScope;
        // Saving and the pending read share one try, so a CredentialCryptoException stops the call
        // before any scheduling or notification refresh happens.
        try {
            new GatewayCredentialStore(context).save(
                provider,
                ownerScope,
                gatewayToken,
                detectionEndpointUrl.trim(),
                deviceId
            );
            DetectionQueueStore queueStore = new DetectionQueueStore(context);
            // Read after the credentials are saved, so rows already queued for this owner are
            // scheduled too, not only detections that arrive later.
            pendingForScope = queueStore.getPendingForOwner(provider, ownerScope);
        } catch (CredentialCryptoException error) {
            PaymentGatewayLog.error(
                "payment_gateway.native.bridge.rejected",
                "method",
                "configureBackgroundDelivery",
                "provider",
                provider,
                "businessId",
                ownerScope,
                "reason",
                "credential_storage_failed"
            );
            call.reject("Unable to store gateway credentials securely on this device");
            return;
        }

        PaymentGatewayLog.info(
            "payment_gateway.native.delivery.configured",
            "provider",
            provider,
            "businessId",
            ownerScope,
            "pendingCount",
            pendingForScope.size()
        );
        // Scheduling starts only after a successful save, and each scheduler receives the
        // application context rather than the plugin's context.
        DetectionDeliveryScheduler.schedulePendingForOwner(
            context.getApplicationContext(),
            provider,
            ownerScope,
            pendingForScope
        );
        HeartbeatDeliveryScheduler.schedule(context.getApplicationContext(), provider, ownerScope);
        HeartbeatDeliveryScheduler.schedulePeriodic(context.getApplicationContext(), provider, ownerScope);
        GatewayStatusNotification.refresh(context);
        PaymentGatewayNotificationListenerService.requestActiveNotificationRecovery();

        call.resolve();
    }

    @PluginMethod
    public void getBackgroundDeliveryStatus(PluginCall call) {
        String provider = call.getString("provider");
        String ownerScope = OwnerScopeValidator.normalize(call.getString("ownerScope"));
        // Both checks run before rejecting, with one combined message, unlike the separate
        // messages in the other owner-scoped calls.
        if (!ParserRegistry.isKnownProvider(provider) || ownerScope == null) {
            call.reject("provider and ownerScope are required");
            return;
        }

        GatewayCredentialStore.GatewayCredentials credentials =
            new GatewayCredentialStore(getContext()).load(provider, ownerScope);
        JSObject response = new JSObject();
        // configured reports only whether load found credentials; the token is never returned, and
        // deviceId is added only when one was stored.
        response.put("configured", credentials != null);
        if (credentials != null && credentials.getDeviceId() != null) {
            response.put("deviceId", credentials.getDeviceId());
        }
        call.resolve(response);
    }

    @PluginMethod
    public void syncBackgroundDelivery(PluginCall call) {
        String provider = call.getString("provider");
        String ownerScope = OwnerScopeValidator.normalize(call.getString("ownerScope"));
        String deviceId = call.getString("deviceId");
        if (!ParserRegistry.isKnownProvider(provider) || ownerScope == null) {
            call.reject("provider and ownerScope are required");
            return;
        }

        GatewayCredentialStore credentialStore = new GatewayCredentialStore(getContext());
        // Delivery is re-enabled only when activateIfDeviceMatches accepts the given deviceId,
        // which may be null and is passed through unchecked.
        boolean configured = credentialStore.activateIfDeviceMatches(
            provider,
            ownerScope,
            deviceId
        );
        // Pending rows are read in both outcomes, so pendingCount is reported even when nothing
        // was scheduled.
        List<PendingDetection> pending = new DetectionQueueStore(getContext())
            .getPendingForOwner(provider, ownerScope);
        if (configured) {
            Context applicationContext = getContext().getApplicationContext();
            DetectionDeliveryScheduler.schedulePendingForOwner(
                applicationContext,
                provider,
                ownerScope,
                pending
            );
            HeartbeatDeliveryScheduler.schedule(applicationContext, provider, ownerScope);
            HeartbeatDeliveryScheduler.schedulePeriodic(applicationContext, provider, ownerScope);
            PaymentGatewayNotificationListenerService.requestActiveNotificationRecovery();
        }
        // The status notification is refreshed whether or not activation succeeded.
        GatewayStatusNotification.refresh(getContext());
        PaymentGatewayLog.info(
            "payment_gateway.native.delivery.sync_requested",
            "provider",
            provider,
            "businessId",
            ownerScope,
            "pendingCount",
            pending.size(),
            "outcome",
            configured ? "scheduled" : "credential_unavailable"
        );

        JSObject response = new JSObject();
        response.put("configured", configured);
        response.put("pendingCount", pending.size());
        if (configured) {
            // Echoes the caller's deviceId, the value activateIfDeviceMatches just accepted.
            response.put("deviceId", deviceId);
        }
        call.resolve(response);
    }

    @PluginMethod
    public void clearBackgroundDelivery(PluginCall call) {
        String provider = call.getString("provider");
        if (!ParserRegistry.isKnownProvider(provider)) {
            call.reject("provider must be a known provider");
            return;
        }
        String ownerScope = OwnerScopeValidator.normalize(call.getString("ownerScope"));
        if (ownerScope == null) {
            call.reject("ownerScope is required");
            return;
        }
        String deviceId = call.getString("deviceId");
        String gatewayToken = call.getString("gatewayToken");
        GatewayCredentialStore credentialStore = new GatewayCredentialStore(getContext());
        boolean cleared;
        // A non-blank deviceId takes precedence; the token is consulted only when deviceId is
        // blank, and with neither the call rejects without touching the store.
        if (deviceId != null && !deviceId.trim().isEmpty()) {
            cleared = credentialStore.clearIfDeviceMatches(provider, ownerScope, deviceId);
        } else if (gatewayToken != null && !gatewayToken.trim().isEmpty()) {
            // Fallback when no device id is given: match on the gateway token.
            cleared = credentialStore.clearIfMatches(provider, ownerScope, gatewayToken);
        } else {
            call.reject("deviceId is required");
            return;
        }
        // cleared carries the store's answer; the call resolves and the notification is refreshed
        // either way.
        GatewayStatusNotification.refresh(getContext());
        PaymentGatewayLog.info(
            "payment_gateway.native.delivery.cleared",
            "provider",
            provider,
            "businessId",
            ownerScope,
            "cleared",
            cleared
        );
        JSObject response = new JSObject();
        response.put("cleared", cleared);
        call.resolve(response);
    }

    /**
     * Runs for each id announced on the bus. An id with no matching row emits nothing. The event
     * is not retained, so it is dropped if no listener is attached, but the row is only read here
     * and stays queued for listPendingDetections and the next replay.
     */
    private void deliverDetection(String detectionId) {
        DetectionQueueStore queueStore = new DetectionQueueStore(getContext());
        PendingDetection detection = queueStore.findById(detectionId);
        if (detection == null) {
            return;
        }
        PaymentGatewayLog.info(
            "payment_gateway.native.bridge.event_emitted",
            "externalDetectionId",
            detectionId,
            "provider",
            detection.getProvider(),
            "businessId",
            detection.getOwnerScope()
        );
        notifyListeners("paymentDetected", detection.toJSObject());
    }

    /**
     * This replays every pending detection across all providers and owner scopes. Listeners must
     * filter by the ownerScope in each event. The plugin loads before the page adds its listeners,
     * so each event is retained until a listener takes it.
     */
    private void replayPendingDetections() {
        DetectionQueueStore queueStore = new DetectionQueueStore(getContext());
        // Runs once per load; rows are read, not removed, so clearing the queue is left to
        // acknowledgeDetection.
        List<PendingDetection> detections = queueStore.getPending();
        PaymentGatewayLog.info(
            "payment_gateway.native.queue.replayed",
            "pendingCount",
            detections.size()
        );
        for (PendingDetection detection : detections) {
            notifyListeners("paymentDetected", detection.toJSObject(), true);
        }
    }

    /**
     * Builds the whole list before anything is stored, so one bad entry rejects the entire
     * payload. Missing keys or non-object entries surface as JSONException; unknown providers,
     * packages without a parser when those are not allowed, and allowlists that end up empty raise
     * InvalidProviderConfigException. Blank names are skipped and duplicates are kept, so ["", "
     * "] skips both names and then fails the empty check.
     */
    private static List<ProviderAllowlistConfig> parseProviderConfigs(
        JSArray providersJson,
        boolean allowUnparsedPackages
    ) throws JSONException, InvalidProviderConfigException {
        List<ProviderAllowlistConfig> providers = new ArrayList<>();
        for (int index = 0; index < providersJson.length(); index++) {
            JSONObject providerJson = providersJson.getJSONObject(index);
            String provider = providerJson.getString("provider");
            if (!ParserRegistry.isKnownProvider(provider)) {
                throw new InvalidProviderConfigException("Unknown provider: " + provider);
            }
            JSONArray allowlistJson = providerJson.getJSONArray("packageAllowlist");
            List<String> allowlist = new ArrayList<>();
            for (int packageIndex = 0; packageIndex < allowlistJson.length(); packageIndex++) {
                String packageName = allowlistJson.getString(packageIndex);
                if (packageName == null || packageName.trim().isEmpty()) {
                    continue;
                }
                allowlist.add(packageName);
                // The parser lookup uses the name as written, untrimmed, while blankness was
                // judged on the trimmed form.
                if (!allowUnparsedPackages && ParserRegistry.getParser(provider, packageName) == null) {
                    throw new InvalidProviderConfigException(
                        "Package is not compiled for provider " + provider + ": " + packageName
                    );
                }
            }
            if (allowlist.isEmpty()) {
                throw new InvalidProviderConfigException(
                    "packageAllowlist must not be empty for provider: " + provider
                );
            }
            providers.add(new ProviderAllowlistConfig(provider, allowlist));
        }
        return providers;
    }

    static boolean isAppDebuggable(Context context) {
        // Tests the FLAG_DEBUGGABLE bit of the application flags, so only a context is needed.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Private checked exception whose message configureProviders returns verbatim as the rejection
     * text.
     */
    private static final class InvalidProviderConfigException extends Exception {
        InvalidProviderConfigException(String message) {
            super(message);
        }
    }
}
