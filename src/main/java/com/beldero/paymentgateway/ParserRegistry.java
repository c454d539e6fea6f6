/*
 * Maps provider ids to parsers and picks the parser allowed for a notification's source package.
 * The map holds only the Yape parser, so isKnownProvider, getParser(provider) and getAllParsers
 * reflect only that map. The Gmail BCP parser is kept apart and returned only for its own provider
 * id paired with the Gmail package.
 */
package com.beldero.paymentgateway;

import com.beldero.paymentgateway.providers.GmailBcpReceiptParser;
import com.beldero.paymentgateway.providers.ProviderParser;
import com.beldero.paymentgateway.providers.YapeNotificationParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static registry of provider parsers.
 * Add new entries here as providers are implemented.
 */
final class ParserRegistry {
    private static final Map<String, ProviderParser> PARSERS = buildRegistry();
    private static final ProviderParser GMAIL_BCP_RECEIPT_PARSER = new GmailBcpReceiptParser();

    private ParserRegistry() {
    }

    private static Map<String, ProviderParser> buildRegistry() {
        Map<String, ProviderParser> m = new LinkedHashMap<>();
        m.put(YapeNotificationParser.PROVIDER_ID, new YapeNotificationParser());
        return Collections.unmodifiableMap(m);
    }

    static boolean isKnownProvider(String provider) {
        return provider != null && PARSERS.containsKey(provider);
    }

    static ProviderParser getParser(String provider) {
        return PARSERS.get(provider);
    }

    /**
     * The Gmail pairing is checked first. Otherwise the mapped parser is returned only when its
     * default allowlist contains the package, e.g. a known provider posting from an unlisted
     * package yields null.
     */
    static ProviderParser getParser(String provider, String packageName) {
        if (GmailBcpReceiptParser.PROVIDER_ID.equals(provider) && GmailBcpReceiptParser.GMAIL_PACKAGE.equals(packageName)) {
            return GMAIL_BCP_RECEIPT_PARSER;
        }
        ProviderParser parser = getParser(provider);
        return parser != null && parser.getDefaultPackageAllowlist().contains(packageName)
            ? parser
            : null;
    }

    /**
     * Returns a copy of the map's values in insertion order, so later changes elsewhere cannot
     * alter the list.
     */
    static List<ProviderParser> getAllParsers() {
        return Collections.unmodifiableList(new ArrayList<>(PARSERS.values()));
    }
}
