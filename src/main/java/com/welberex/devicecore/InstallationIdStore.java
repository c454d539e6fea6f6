/*
 * Keeps one random version-4 UUID per app installation in private shared preferences and creates
 * it on first request. A static lock makes the read-or-create step atomic across all instances in
 * the process.
 */
package com.welberex.devicecore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;
import java.util.regex.Pattern;

public final class InstallationIdStore {
    private static final String PREFERENCES = "welberex_device_core";
    private static final String INSTALLATION_ID = "installation_id";
    private static final Object LOCK = new Object();
    private static final Pattern UUID_V4 = Pattern.compile(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-4[0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$"
    );

    private final SharedPreferences preferences;

    public InstallationIdStore(final Context context) {
        // The application context is used so that the store does not hold an activity.
        this(context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE));
    }

    InstallationIdStore(final SharedPreferences preferences) { this.preferences = preferences; }

    public String getOrCreate() {
        synchronized (LOCK) {
            final var existing = preferences.getString(INSTALLATION_ID, null);
            // A stored value that is not a v4 UUID causes an exception instead of being
            // overwritten.
            if (existing != null) {
                if (!UUID_V4.matcher(existing).matches()) {
                    throw new IllegalStateException("Stored installation identity is invalid.");
                }
                return existing;
            }
            final var created = UUID.randomUUID().toString();
            // commit writes synchronously and reports failure; on false, the key is cleared and an
            // exception is thrown, so no unsaved identity is ever returned.
            if (!preferences.edit().putString(INSTALLATION_ID, created).commit()) {
                preferences.edit().remove(INSTALLATION_ID).commit();
                throw new IllegalStateException("Installation identity could not be persisted.");
            }
            return created;
        }
    }
}
