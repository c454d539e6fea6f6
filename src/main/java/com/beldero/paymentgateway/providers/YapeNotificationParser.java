/*
 * Joins a notification's title, big text and text with spaces and matches that string against two
 * wordings in turn. The "te envió" form is tried first and the "Recibiste" form is the fallback.
 * The amount becomes PEN hundredths, and the sender is cut after the last "yape!" marker and
 * trimmed. Payments from this parser leave manual confirmation off, and an unmatched notification
 * gives null.
 */
package com.beldero.paymentgateway.providers;

import com.beldero.paymentgateway.RawNotificationEvidence;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class YapeNotificationParser implements ProviderParser {
    public static final String PROVIDER_ID = "yape";
    private static final String DEFAULT_PACKAGE = "com.bcp.innovacxion.yapeapp";
    private static final String CURRENCY_PEN = "PEN";

    /**
     * find() starts group 1 at the earliest position that can match, so it often takes in title
     * text ahead of the sender, which cleanSender strips. For example, "Yape! <sender> te envió S/
     * 12.5" yields "<sender>" and 1250.
     */
    private static final Pattern SENT_TO_ME = Pattern.compile(
            "(.+?)\\s+te\\s+(?:ha\\s+enviado|envi[oó])(?:\\s+un\\s+pago)?(?:\\s+por)?\\s+S/\\.?\\s*([0-9]+(?:[.,][0-9]{1,2})?)",
            Pattern.CASE_INSENSITIVE
    );

    private static final Pattern YAPE_SENDER_MARKER =
            Pattern.compile("yape!", Pattern.CASE_INSENSITIVE);

    /**
     * Fallback wording. The "de <sender>" tail is optional, so group 2 may be null. The sender
     * ends at the line's end or before a repeated "Recibiste", as when two fields hold the message.
     */
    private static final Pattern RECEIVED_FROM = Pattern.compile(
            "Recibiste(?:\\s+un\\s+pago)?\\s+(?:de\\s+)?S/\\.?\\s*([0-9]+(?:[.,][0-9]{1,2})?)(?:\\s+de\\s+(.+?)(?=\\s+Recibiste|(?m:$)))?",
            Pattern.CASE_INSENSITIVE
    );

    @Override
    public String getProviderId() {
        return PROVIDER_ID;
    }

    @Override
    public List<String> getDefaultPackageAllowlist() {
        return Collections.singletonList(DEFAULT_PACKAGE);
    }

    @Override
    public ParsedPayment parse(RawNotificationEvidence evidence) {
        // The title comes first, so both patterns see it before the body fields. When every field
        // is null or empty, the joined string is empty and parse returns null.
        String content = joinNonEmpty(evidence.getTitle(), evidence.getBigText(), evidence.getText());
        if (content.isEmpty()) return null;

        Matcher sentToMe = SENT_TO_ME.matcher(content);
        if (sentToMe.find()) {
            Long amountMinor = toMinorUnits(sentToMe.group(2));
            // A match whose amount is unusable, such as zero, ends the parse here without trying
            // the fallback wording.
            if (amountMinor == null) return null;
            return new ParsedPayment(
                    amountMinor,
                    CURRENCY_PEN,
                    cleanSender(sentToMe.group(1))
            );
        }

        Matcher receivedFrom = RECEIVED_FROM.matcher(content);
        if (receivedFrom.find()) {
            Long amountMinor = toMinorUnits(receivedFrom.group(1));
            if (amountMinor == null) return null;
            return new ParsedPayment(
                    amountMinor,
                    CURRENCY_PEN,
                    cleanSender(receivedFrom.group(2))
            );
        }

        return null;
    }

    private static String cleanSender(String value) {
        if (value == null) return null;
        Matcher matcher = YAPE_SENDER_MARKER.matcher(value);
        int senderStart = -1;
        while (matcher.find()) senderStart = matcher.end();
        if (senderStart >= 0) value = value.substring(senderStart);
        return trimToNull(value);
    }

    private static String joinNonEmpty(String... values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (value == null || value.isEmpty()) continue;
            if (builder.length() > 0) builder.append(' ');
            builder.append(value);
        }
        return builder.toString();
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static Long toMinorUnits(String value) {
        if (value == null) return null;
        String normalized = value.trim().replace(",", ".");
        try {
            // Shifting two places before the HALF_UP rounding turns "12,5" into 1250. Zero,
            // negative amounts and values beyond a long give null.
            BigDecimal decimal = new BigDecimal(normalized).movePointRight(2).setScale(0, RoundingMode.HALF_UP);
            if (decimal.signum() <= 0) return null;
            return decimal.longValueExact();
        } catch (ArithmeticException | NumberFormatException ignored) {
            return null;
        }
    }
}
