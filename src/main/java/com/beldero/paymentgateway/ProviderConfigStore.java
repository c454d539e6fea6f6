/*
 * Persists the provider-to-package allowlists as one JSON string in private SharedPreferences and
 * answers which provider, if any, owns a notification's package. replaceAll overwrites the whole
 * string; readAll parses it again on every lookup and falls back to each registered parser's
 * default allowlist when nothing is stored, the JSON fails to parse or the stored list is empty. A
 * static lock orders writes and lookups across the short-lived instances callers create.
 */
package com.beldero.paymentgateway;

import android.content.Context;
import android.content.SharedPreferences;

import com.beldero.paymentgateway.providers.ProviderParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProviderConfigStore {
    private static final String PREFS_NAME = "beldero_payment_gateway_config";
    private static final String KEY_PROVIDERS = "provider_allowlists";
    /**
     * Static because callers build a new store for each call, so a per-instance lock would not
     * order them.
     */
    private static final Object LOCK = new Object();

    private final SharedPreferences preferences;

    ProviderConfigStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    void replaceAll(List<ProviderAllowlistConfig> providers) {
        synchronized (LOCK) {
            JSONArray providersJson = new JSONArray();

            for (ProviderAllowlistConfig provider : providers) {
                JSONObject providerJson = new JSONObject();

                try {
                    providerJson.put("provider", provider.getProvider());

                    JSONArray packageAllowlist = new JSONArray();
                    for (String packageName : provider.getPackageAllowlist()) {
                        packageAllowlist.put(packageName);
                    }
                    providerJson.put("packageAllowlist", packageAllowlist);

                    providersJson.put(providerJson);
                } catch (JSONException ignored) {
                    // ignore invalid provider configs
                }
            }

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a lookup right after replaceAll already sees the new list.
            preferences.edit()
                .putString(KEY_PROVIDERS, providersJson.toString())
                .apply();
        }
    }

    /**
     * Scans providers in stored order and returns the first whose allowlist holds the exact
     * package name, so a package listed under two providers resolves to the earlier one; null
     * means no provider claims it.
     */
    String resolveProviderForPackage(String packageName) {
        synchronized (LOCK) {
            for (ProviderAllowlistConfig provider : readAll()) {
                if (provider.getPackageAllowlist().contains(packageName)) {
                    return provider.getProvider();
                }
            }

            return null;
        }
    }

    private List<ProviderAllowlistConfig> readAll() {
        String stored = preferences.getString(KEY_PROVIDERS, null);

        if (stored == null) {
            return defaultConfigs();
        }

        List<ProviderAllowlistConfig> providers = new ArrayList<>();

        try {
            JSONArray providersJson = new JSONArray(stored);

            for (int providerIndex = 0; providerIndex < providersJson.length(); providerIndex++) {
                JSONObject providerJson = providersJson.getJSONObject(providerIndex);
                String provider = providerJson.getString("provider");
                JSONArray allowlistJson = providerJson.getJSONArray("packageAllowlist");
                List<String> packageAllowlist = new ArrayList<>();

                for (int packageIndex = 0; packageIndex < allowlistJson.length(); packageIndex++) {
                    packageAllowlist.add(allowlistJson.getString(packageIndex));
                }

                providers.add(new ProviderAllowlistConfig(provider, packageAllowlist));
            }
        } catch (JSONException ignored) {
            // One malformed entry discards every stored entry and returns the defaults, not just a
            // partial list.
            return defaultConfigs();
        }

        // An empty stored array, as replaceAll writes for an empty list, also falls back to the
        // defaults.
        return providers.isEmpty() ? defaultConfigs() : providers;
    }

    private List<ProviderAllowlistConfig> defaultConfigs() {
        List<ProviderAllowlistConfig> providers = new ArrayList<>();

        for (ProviderParser parser : ParserRegistry.getAllParsers()) {
            providers.add(
                new ProviderAllowlistConfig(
                    parser.getProviderId(),
                    parser.getDefaultPackageAllowlist()
                )
            );
        }

        return providers;
    }
}
