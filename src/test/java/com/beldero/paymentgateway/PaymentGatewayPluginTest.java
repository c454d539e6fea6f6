/*
 * Exercises the PaymentGateway plugin through the bridge, the way the web layer calls it, and
 * reads each outcome as an AppHarness.Result. The bridge is launched lazily on the first call, so
 * a test can seed stores or device state before MainActivity starts. The load test relies on this
 * by seeding the queue and only then launching. Other tests check the plugin against the stores it
 * shares with the listener, namely ProviderConfigStore, DetectionQueueStore and the credentials
 * preferences. They cover validation messages, scoping by owner, and clearing that is bound to a
 * device.
 */
package com.beldero.paymentgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.calrolix.pos.AppHarness;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentGatewayPluginTest {
    private GatewayServer server;
    private Bridge bridge;

    @Before
    public void setUp() throws Exception {
        AppHarness.prepareDevice();
        server = new GatewayServer(GatewayFixture.TOKEN);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private AppHarness.Result call(String method, String options) {
        // Launches on first use, so setup done earlier in a test is in place when MainActivity and
        // the plugin load; later calls reuse the same bridge.
        if (bridge == null) bridge = AppHarness.launch().get().getBridge();
        return AppHarness.call(bridge, "PaymentGateway", method, options);
    }

    @Test
    public void supportAndCapabilitiesAreReported() {
        assertTrue(call("isSupported", "{}").data.optBoolean("supported"));
        JSObject capabilities = call("getCapabilities", "{}").data;
        assertTrue(capabilities.optBoolean("ownerScopedBackgroundDelivery"));
        assertTrue(capabilities.optBoolean("nativeCredentialOwnership"));
    }

    @Test
    public void statusFollowsAccessAndListenerConnection() {
        // Before access is granted and before any listener connects, both flags read false.
        JSObject before = call("getStatus", "{}").data;
        assertFalse(before.optBoolean("notificationAccessGranted"));
        assertFalse(before.optBoolean("serviceConnected"));

        GatewayFixture.grantNotificationAccess();
        ServiceController<PaymentGatewayNotificationListenerService> service =
            Robolectric.buildService(PaymentGatewayNotificationListenerService.class).create();
        // Connecting the listener is what makes serviceConnected true; status is read before
        // destroy so that the connection still counts.
        service.get().onListenerConnected();
        JSObject after = call("getStatus", "{}").data;
        service.destroy();
        assertTrue(after.optBoolean("notificationAccessGranted"));
        assertTrue(after.optBoolean("serviceConnected"));
    }

    @Test
    public void settingsScreensOpen() {
        ShadowApplication app = shadowOf(GatewayFixture.context());
        assertNull(call("openNotificationAccessSettings", "{}").error);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, app.getNextStartedActivity().getAction());
        assertNull(call("openAppSettings", "{}").error);
        Intent details = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The data URI names the app's own package.
        assertEquals("package:com.calrolix.pos", details.getDataString());

        // While the power manager does not report the app as exempt, the call opens the
        // optimization settings list and reports ignored as false; once exempt, it reports true.
        assertFalse(call("openBatteryOptimizationSettings", "{}").data.optBoolean("ignored"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, app.getNextStartedActivity().getAction());
        shadowOf(GatewayFixture.context().getSystemService(PowerManager.class))
            .setIgnoringBatteryOptimizations("com.calrolix.pos", true);
        assertTrue(call("openBatteryOptimizationSettings", "{}").data.optBoolean("ignored"));
    }

    @Test
    public void providerAllowlistsAreReplacedOnlyByAValidSet() {
        ProviderConfigStore store = new ProviderConfigStore(GatewayFixture.context());
        // Before any configureProviders call, the provider's own package resolves to it.
        assertEquals("yape", store.resolveProviderForPackage(GatewayFixture.YAPE_PACKAGE));
        assertNull(call("configureProviders",
            "{\"providers\":[{\"provider\":\"yape\",\"packageAllowlist\":[\"com.google.android.gm\"]}]}").error);
        // A valid set replaces the whole allowlist: the provider's own package stops resolving and
        // only the listed package does.
        assertNull(store.resolveProviderForPackage(GatewayFixture.YAPE_PACKAGE));
        assertEquals("yape", store.resolveProviderForPackage(GatewayFixture.GMAIL_PACKAGE));

        // An unknown provider, a package not compiled in for the provider, and a list of only
        // blank entries are each rejected with their own message.
        assertEquals("Unknown provider: plin", call("configureProviders",
            "{\"providers\":[{\"provider\":\"plin\",\"packageAllowlist\":[\"com.plin\"]}]}").error);
        assertEquals("Package is not compiled for provider yape: com.example.wallet", call("configureProviders",
            "{\"providers\":[{\"provider\":\"yape\",\"packageAllowlist\":[\"com.example.wallet\"]}]}").error);
        assertEquals("packageAllowlist must not be empty for provider: yape", call("configureProviders",
            "{\"providers\":[{\"provider\":\"yape\",\"packageAllowlist\":[\" \"]}]}").error);
        // After the rejected calls, the last valid set is still in effect.
        assertEquals("yape", store.resolveProviderForPackage(GatewayFixture.GMAIL_PACKAGE));
        assertNull(store.resolveProviderForPackage(GatewayFixture.YAPE_PACKAGE));
    }

    @Test
    public void pendingDetectionsAreListedAndAcknowledgedPerOwner() throws Exception {
        DetectionQueueStore queue = new DetectionQueueStore(GatewayFixture.context());
        // Puts one entry per owner straight into the store, without going through the listener.
        queue.enqueueIfNew(GatewayFixture.detection("det-1", "biz-1"));
        queue.enqueueIfNew(GatewayFixture.detection("det-2", "biz-2"));

        // Listing is scoped to provider and owner, so only the entry for biz-1 comes back.
        JSONArray listed = call("listPendingDetections", "{\"provider\":\"yape\",\"ownerScope\":\"biz-1\"}")
            .data.getJSONArray("detections");
        assertEquals(1, listed.length());
        assertEquals("det-1", listed.getJSONObject(0).getString("id"));
        assertEquals("***érez", listed.getJSONObject(0).getString("referenceMasked"));

        // Acknowledging another owner's id resolves without error but removes nothing, so both
        // entries remain.
        assertNull(call("acknowledgeDetection", "{\"id\":\"det-2\",\"ownerScope\":\"biz-1\"}").error);
        assertEquals(2, queue.getPending().size());
        // ownerScope is trimmed before matching, so " biz-1 " acknowledges the entry for biz-1.
        assertNull(call("acknowledgeDetection", "{\"id\":\"det-1\",\"ownerScope\":\" biz-1 \"}").error);
        assertEquals(0, queue.getPendingForOwner("yape", "biz-1").size());

        assertEquals("id is required", call("acknowledgeDetection", "{\"id\":\" \",\"ownerScope\":\"biz-2\"}").error);
        assertEquals("ownerScope is required", call("acknowledgeDetection", "{\"id\":\"det-2\"}").error);
        // Omitting provider is reported as an unknown provider.
        assertEquals("provider must be a known provider", call("listPendingDetections", "{\"ownerScope\":\"biz-2\"}").error);
    }

    @Test
    public void backgroundDeliveryIsConfiguredSyncedAndClearedByDevice() {
        GatewayFixture.makeDebuggable();
        String endpoint = server.detectionEndpoint();
        // Options without gatewayToken are rejected with this message.
        assertEquals("gatewayToken is required", call("configureBackgroundDelivery",
            "{\"provider\":\"yape\",\"ownerScope\":\"biz-1\",\"detectionEndpointUrl\":\"" + endpoint + "\"}").error);
        // Even in a debug build, an endpoint that is neither the compiled production one nor
        // GatewayServer's is rejected.
        assertEquals("detectionEndpointUrl must match the compiled production endpoint", call("configureBackgroundDelivery",
            GatewayFixture.configureOptions("https://gateway.example.org/api/v1/gateway/detections", "biz-1", "dev-1")).error);

        assertNull(call("configureBackgroundDelivery", GatewayFixture.configureOptions(endpoint, "biz-1", "dev-1")).error);
        // Credentials are kept per provider and owner under this key, and the stored value must
        // not contain the token as plain text.
        String stored = GatewayFixture.context()
            .getSharedPreferences("beldero_payment_gateway_credentials", Context.MODE_PRIVATE)
            .getString("credentials:yape:biz-1", "");
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains(GatewayFixture.TOKEN));

        JSObject status = call("getBackgroundDeliveryStatus", "{\"provider\":\"yape\",\"ownerScope\":\"biz-1\"}").data;
        assertTrue(status.optBoolean("configured"));
        assertEquals("dev-1", status.optString("deviceId"));

        // Sync from another device id reports not configured, while the configured device sees
        // configured.
        assertFalse(call("syncBackgroundDelivery",
            "{\"provider\":\"yape\",\"ownerScope\":\"biz-1\",\"deviceId\":\"dev-2\"}").data.optBoolean("configured"));
        assertTrue(call("syncBackgroundDelivery",
            "{\"provider\":\"yape\",\"ownerScope\":\"biz-1\",\"deviceId\":\"dev-1\"}").data.optBoolean("configured"));

        // Clearing is bound to the device: dev-2 cannot clear the setup of dev-1, dev-1 can, and
        // afterwards status shows not configured.
        assertFalse(call("clearBackgroundDelivery",
            "{\"provider\":\"yape\",\"ownerScope\":\"biz-1\",\"deviceId\":\"dev-2\"}").data.optBoolean("cleared"));
        assertTrue(call("clearBackgroundDelivery",
            "{\"provider\":\"yape\",\"ownerScope\":\"biz-1\",\"deviceId\":\"dev-1\"}").data.optBoolean("cleared"));
        assertFalse(call("getBackgroundDeliveryStatus",
            "{\"provider\":\"yape\",\"ownerScope\":\"biz-1\"}").data.optBoolean("configured"));

        assertNull(call("configureBackgroundDelivery", GatewayFixture.configureOptions(endpoint, "biz-1", "dev-1")).error);
        // Clearing also succeeds when the gateway token is given instead of a device id.
        assertTrue(call("clearBackgroundDelivery", "{\"provider\":\"yape\",\"ownerScope\":\"biz-1\",\"gatewayToken\":\""
            + GatewayFixture.TOKEN + "\"}").data.optBoolean("cleared"));
        assertFalse(call("getBackgroundDeliveryStatus",
            "{\"provider\":\"yape\",\"ownerScope\":\"biz-1\"}").data.optBoolean("configured"));
    }

    @Test
    public void loadReplaysPendingDetectionsToTheWebLayer() throws Exception {
        // Seeds the queue before launch, so the plugin finds the entry when it loads.
        new DetectionQueueStore(GatewayFixture.context()).enqueueIfNew(GatewayFixture.detection("det-9", "biz-1"));
        bridge = AppHarness.launch().get().getBridge();
        List<JSObject> events = new CopyOnWriteArrayList<>();
        bridge.addListener("PaymentGateway", "paymentDetected", events::add);
        // The listener is registered only after launch returns, yet the replayed event still
        // arrives while the main looper runs.
        AppHarness.awaitMain(() -> !events.isEmpty());
        assertEquals("det-9", events.get(0).getString("id"));
        assertEquals("biz-1", events.get(0).getString("ownerScope"));
    }
}
