/*
 * Immutable record of one detected payment as it passes between the queue store, the web layer and
 * the gateway. The constructor masks the raw reference and keeps only the masked form, so every
 * output shows at most four trailing code points behind ***. toJSObject feeds the page and
 * includes ownerScope, while toGatewayPostJson omits ownerScope and sends the id as
 * externalDetectionId. fromJSONObject rebuilds a stored row and refuses one without a valid owner.
 */
package com.beldero.paymentgateway;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.json.JSONObject;

final class PendingDetection {
    private final String id;
    private final String provider;
    /** Validated business id of the owner. */
    private final String ownerScope;
    private final String sourcePackage;
    private final long amountMinor;
    private final String currency;
    private final String occurredAt;
    /**
     * Never the raw reference; set only through maskReference and may be null.
     */
    private final String referenceMasked;
    private final boolean requiresManualConfirmation;

    PendingDetection(
        String id,
        String provider,
        String ownerScope,
        String sourcePackage,
        long amountMinor,
        String currency,
        String occurredAt,
        String reference
    ) {
        // Defaults requiresManualConfirmation to false.
        this(
            id,
            provider,
            ownerScope,
            sourcePackage,
            amountMinor,
            currency,
            occurredAt,
            reference,
            false
        );
    }

    PendingDetection(
        String id,
        String provider,
        String ownerScope,
        String sourcePackage,
        long amountMinor,
        String currency,
        String occurredAt,
        String reference,
        boolean requiresManualConfirmation
    ) {
        this.id = id;
        this.provider = provider;
        this.ownerScope = ownerScope;
        this.sourcePackage = sourcePackage;
        this.amountMinor = amountMinor;
        this.currency = currency;
        this.occurredAt = occurredAt;
        this.referenceMasked = maskReference(reference);
        this.requiresManualConfirmation = requiresManualConfirmation;
    }

    String getId() {
        return id;
    }

    String getProvider() {
        return provider;
    }

    String getOwnerScope() {
        return ownerScope;
    }

    boolean requiresManualConfirmation() {
        return requiresManualConfirmation;
    }

    JSONObject toGatewayPostJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("provider", provider);
        json.put("externalDetectionId", id);
        json.put("sourcePackage", sourcePackage);
        json.put("amountMinor", amountMinor);
        json.put("currency", currency);
        json.put("occurredAt", occurredAt);
        json.put("requiresManualConfirmation", requiresManualConfirmation);

        // A null masked reference leaves the key out entirely rather than sending a JSON null.
        if (referenceMasked != null) {
            json.put("referenceMasked", referenceMasked);
        }

        return json;
    }

    JSObject toJSObject() {
        JSObject object = new JSObject();
        object.put("id", id);
        object.put("provider", provider);
        object.put("ownerScope", ownerScope);
        object.put("sourcePackage", sourcePackage);
        object.put("amountMinor", amountMinor);
        object.put("currency", currency);
        object.put("occurredAt", occurredAt);
        object.put("requiresManualConfirmation", requiresManualConfirmation);

        if (referenceMasked != null) {
            object.put("referenceMasked", referenceMasked);
        }

        return object;
    }

    /**
     * Accepts either a masked or a raw reference key. A stored masked value goes through
     * maskReference again and comes back unchanged: '***3456' has seven code points, so its last
     * four, 3456, are kept behind a new ***.
     */
    static PendingDetection fromJSONObject(JSONObject json) throws JSONException {
        String ownerScope = OwnerScopeValidator.normalize(json.optString("ownerScope", null));
        if (ownerScope == null) {
            // Rows without a valid owner are rejected rather than attributed.
            throw new JSONException("Pending detection is missing a valid ownerScope");
        }

        // Each required getter throws JSONException when its key is missing, so an incomplete row
        // fails as a whole.
        return new PendingDetection(
            json.getString("id"),
            json.getString("provider"),
            ownerScope,
            json.getString("sourcePackage"),
            json.getLong("amountMinor"),
            json.getString("currency"),
            json.getString("occurredAt"),
            json.has("referenceMasked")
                ? json.optString("referenceMasked", null)
                : json.optString("reference", null),
            json.optBoolean("requiresManualConfirmation", false)
        );
    }

    /**
     * Trims, then counts code points so surrogate pairs are never split. Five or more keep the
     * last four behind ***, so ' ABC123456 ' becomes '***3456'; four or fewer return null, which
     * drops the field from both JSON outputs. Inputs longer than 64 are first cut to their first
     * 64 code points, so a 70-point string yields points 60 to 63, not its true end.
     */
    static String maskReference(String reference) {
        if (reference == null) {
            return null;
        }

        String normalized = reference.trim();
        int length = normalized.codePointCount(0, normalized.length());

        if (length <= 4) {
            return null;
        }

        int boundedLength = Math.min(length, 64);
        String prefix = normalized.substring(
            0,
            normalized.offsetByCodePoints(0, boundedLength)
        );
        String suffix = prefix.substring(prefix.offsetByCodePoints(0, boundedLength - 4));
        return "***" + suffix;
    }
}
