/*
 * Stores encrypted gateway credentials in private shared preferences, one entry per provider and
 * owner scope, plus, per provider, which scope is active and since when. save encrypts a JSON
 * entry of token, endpoint and optional device id, then marks that scope active. load decrypts the
 * entry and drops it when it can no longer be read. The clear and activate methods first compare
 * the stored token or device id, and getRecoveryOwner uses the activation time to accept or reject
 * a detection timestamp.
 */
package com.beldero.paymentgateway;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

final class GatewayCredentialStore {
  private static final String PREFS_NAME = "beldero_payment_gateway_credentials";
  private static final String KEY_PREFIX = "credentials:";
  private static final String ACTIVE_OWNER_PREFIX = "activeOwner:";
  private static final String ACTIVE_SINCE_PREFIX = "activeSince:";
  /**
   * 86,400,000 ms is 24 hours, the oldest detection getRecoveryOwner still accepts.
   */
  private static final long MAX_RECOVERY_AGE_MILLIS = 86_400_000L;
  /**
   * Static so every instance over the same file serializes on one lock; Java monitors are
   * reentrant, so locked methods can call load and getActiveOwner.
   */
  private static final Object LOCK = new Object();

  private final SharedPreferences preferences;
  private final CredentialCipher cipher;
  private final Clock clock;

  GatewayCredentialStore(Context context) {
    this(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), new AndroidKeystoreCredentialCipher());
  }

  GatewayCredentialStore(SharedPreferences preferences, CredentialCipher cipher) {
    this(preferences, cipher, System::currentTimeMillis);
  }

  GatewayCredentialStore(SharedPreferences preferences, CredentialCipher cipher, Clock clock) {
    this.preferences = preferences;
    this.cipher = cipher;
    this.clock = clock;
  }

  void save(String provider, String ownerScope, String gatewayToken, String detectionEndpointUrl)
    throws CredentialCryptoException {
    save(provider, ownerScope, gatewayToken, detectionEndpointUrl, null);
  }

  void save(
    String provider,
    String ownerScope,
    String gatewayToken,
    String detectionEndpointUrl,
    String deviceId
  ) throws CredentialCryptoException {
    synchronized (LOCK) {
    try {
      JSONObject entry = new JSONObject();
      entry.put("token", gatewayToken);
      entry.put("endpoint", detectionEndpointUrl);
      // A blank device id is left out, so load later reads it back as null.
      if (deviceId != null && !deviceId.trim().isEmpty()) {
        entry.put("deviceId", deviceId.trim());
      }
      // sameActivation needs the scope to be active already, with an unchanged device id and
      // endpoint; only then is the earlier activation time kept. A token change alone does not
      // reset it.
      GatewayCredentials previous = load(provider, ownerScope);
      boolean sameActivation = ownerScope.equals(getActiveOwner(provider))
        && previous != null
        && Objects.equals(previous.getDeviceId(), entry.optString("deviceId", null))
        && detectionEndpointUrl.equals(previous.getDetectionEndpointUrl());
      // One commit writes the entry, active owner and activation time together, and drops the key
      // that holds a provider entry with no scope.
      if (!preferences
        .edit()
        .putString(key(provider, ownerScope), cipher.encrypt(entry.toString()))
        .putString(activeOwnerKey(provider), ownerScope)
        .putLong(activeSinceKey(provider), activationStartedAt(provider, sameActivation))
        .remove(legacyKey(provider))
        .commit()) {
        throw new CredentialCryptoException("Unable to persist gateway credentials");
      }
    } catch (JSONException exception) {
      throw new CredentialCryptoException("Unable to serialize credentials", exception);
    }
    }
  }

  String getActiveOwner(String provider) {
    synchronized (LOCK) {
      return OwnerScopeValidator.normalize(preferences.getString(activeOwnerKey(provider), null));
    }
  }

  /**
   * Returns the active owner only when its credentials load and detectedAtMillis lies after
   * activation, not in the future and at most 24 hours back. With activatedAt 1,000 and now
   * 90,000,000, values 3,600,000 through 90,000,000 pass and 2,000,000 fails.
   */
  String getRecoveryOwner(String provider, long detectedAtMillis) {
    synchronized (LOCK) {
    String activeOwner = getActiveOwner(provider);
    if (activeOwner == null || load(provider, activeOwner) == null) {
      return null;
    }
    long now = clock.nowMillis();
    long activatedAt = preferences.getLong(activeSinceKey(provider), 0L);
    if (activatedAt <= 0L) {
      return null;
    }
    if (detectedAtMillis < activatedAt || detectedAtMillis > now || detectedAtMillis < now - MAX_RECOVERY_AGE_MILLIS) {
      return null;
    }
    return activeOwner;
    }
  }

  /**
   * Keeps the stored time only for the same activation with a positive value recorded; otherwise a
   * new activation starts now. Callers hold LOCK.
   */
  private long activationStartedAt(String provider, boolean sameActivation) {
    long persisted = preferences.getLong(activeSinceKey(provider), 0L);
    return sameActivation && persisted > 0L ? persisted : clock.nowMillis();
  }

  boolean hasCredentials(String provider, String ownerScope) {
    synchronized (LOCK) {
      return preferences.contains(key(provider, ownerScope));
    }
  }

  GatewayCredentials load(String provider, String ownerScope) {
    synchronized (LOCK) {
    String encrypted = preferences.getString(key(provider, ownerScope), null);
    if (encrypted == null) return null;

    try {
      JSONObject entry = new JSONObject(cipher.decrypt(encrypted));
      GatewayCredentials credentials = new GatewayCredentials(
        entry.getString("token"),
        entry.getString("endpoint"),
        entry.optString("deviceId", null)
      );
      // Backfills a missing activation time for the active scope, so a read can write and later
      // recovery checks have a lower bound.
      if (ownerScope.equals(getActiveOwner(provider)) && preferences.getLong(activeSinceKey(provider), 0L) <= 0L) {
        preferences.edit().putLong(activeSinceKey(provider), clock.nowMillis()).commit();
      }
      return credentials;
    } catch (CredentialCryptoException | JSONException exception) {
      // Drop credential entries that can no longer be decrypted or parsed.
      clearEntry(provider, ownerScope);
      return null;
    }
    }
  }

  /**
   * Clears only when the stored token equals raw exactly; a null raw never matches.
   */
  boolean clearIfMatches(String provider, String ownerScope, String raw) {
    synchronized (LOCK) {
      GatewayCredentials entry = load(provider, ownerScope);
      if (entry == null || !entry.getGatewayToken().equals(raw)) {
        return false;
      }
      return clearEntry(provider, ownerScope);
    }
  }

  boolean clearIfDeviceMatches(String provider, String ownerScope, String raw) {
    synchronized (LOCK) {
    // raw is trimmed before comparison because save stores the device id trimmed.
    if (raw == null || raw.trim().isEmpty()) return false;
    GatewayCredentials entry = load(provider, ownerScope);
    if (entry == null || !raw.trim().equals(entry.getDeviceId())) return false;
    return clearEntry(provider, ownerScope);
    }
  }

  boolean matchesDevice(String provider, String ownerScope, String raw) {
    GatewayCredentials entry = load(provider, ownerScope);
    return entry != null && raw != null && raw.trim().equals(entry.getDeviceId());
  }

  /**
   * Makes ownerScope active when its device id matches; the activation time is kept only if it was
   * already the active scope.
   */
  boolean activateIfDeviceMatches(String provider, String ownerScope, String raw) {
    synchronized (LOCK) {
      GatewayCredentials entry = load(provider, ownerScope);
      if (entry == null || raw == null || !raw.trim().equals(entry.getDeviceId())) {
        return false;
      }
      return preferences
        .edit()
        .putLong(activeSinceKey(provider), activationStartedAt(provider, ownerScope.equals(getActiveOwner(provider))))
        .putString(activeOwnerKey(provider), ownerScope)
        .commit();
    }
  }

  /**
   * Removes the entry and, when it belongs to the active scope, the active owner and time as well.
   * Callers hold LOCK.
   */
  private boolean clearEntry(String provider, String ownerScope) {
    SharedPreferences.Editor editor = preferences.edit().remove(key(provider, ownerScope));
    if (ownerScope.equals(OwnerScopeValidator.normalize(preferences.getString(activeOwnerKey(provider), null)))) {
      editor.remove(activeOwnerKey(provider)).remove(activeSinceKey(provider));
    }
    return editor.commit();
  }

  private static String key(String provider, String ownerScope) {
    return KEY_PREFIX + provider + ":" + ownerScope;
  }

  private static String activeOwnerKey(String provider) {
    return ACTIVE_OWNER_PREFIX + provider;
  }

  private static String activeSinceKey(String provider) {
    return ACTIVE_SINCE_PREFIX + provider;
  }

  private static String legacyKey(String provider) {
    return KEY_PREFIX + provider;
  }

  interface Clock {
    long nowMillis();
  }

  static final class GatewayCredentials {
    private final String gatewayToken;
    private final String detectionEndpointUrl;
    private final String deviceId;

    GatewayCredentials(String gatewayToken, String detectionEndpointUrl, String deviceId) {
      this.gatewayToken = gatewayToken;
      this.detectionEndpointUrl = detectionEndpointUrl;
      this.deviceId = deviceId;
    }

    String getGatewayToken() {
      return gatewayToken;
    }

    String getDetectionEndpointUrl() {
      return detectionEndpointUrl;
    }

    String getDeviceId() {
      return deviceId;
    }
  }
}
