/*
 * Recognizes a receipt notification by its exact subject, then reads the amount and sender from
 * one body line, trying the big text before the plain text. The result is in PEN hundredths and is
 * always flagged for manual confirmation. Any mismatch yields null.
 */
package com.beldero.paymentgateway.providers;

import com.beldero.paymentgateway.RawNotificationEvidence;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GmailBcpReceiptParser implements ProviderParser {
    public static final String GMAIL_PACKAGE = "com.google.android.gm";
    public static final String PROVIDER_ID = "yape";

    private static final String SUBJECT = "Constancia de recepción de Yapeo a celular BCP";
    private static final String CURRENCY_PEN = "PEN";
    /**
     * MULTILINE binds ^ and $ to a single line, so the whole line must be the sentence. The lazy
     * sender group leaves an optional final period outside the capture.
     */
    private static final Pattern RECEIPT_BODY = Pattern.compile(
            "^Recibiste un yapeo de S/ ([0-9]+(?:[.,][0-9]{1,2})?) de ([^\\r\\n]+?)(?:\\.)?$",
            Pattern.MULTILINE
    );

    @Override
    public String getProviderId() {
        return PROVIDER_ID;
    }

    @Override
    public List<String> getDefaultPackageAllowlist() {
        return Collections.emptyList();
    }

    @Override
    public ParsedPayment parse(RawNotificationEvidence evidence) {
        if (evidence == null || !containsExactSubject(evidence)) return null;

        ParsedPayment fromBigText = parseBody(evidence.getBigText());
        return fromBigText != null ? fromBigText : parseBody(evidence.getText());
    }

    private static boolean containsExactSubject(RawNotificationEvidence evidence) {
        // The subject may stand alone in the title or the text, or open the big text on its own
        // line ended by LF or CRLF. Other words on that same line do not count.
        if (SUBJECT.equals(evidence.getTitle()) || SUBJECT.equals(evidence.getText())) return true;

        String bigText = evidence.getBigText();
        return bigText != null
                && (bigText.equals(SUBJECT)
                || bigText.startsWith(SUBJECT + "\n")
                || bigText.startsWith(SUBJECT + "\r\n"));
    }

    private static ParsedPayment parseBody(String text) {
        if (text == null) return null;
        Matcher matcher = RECEIPT_BODY.matcher(text);
        if (!matcher.find()) return null;

        Long amountMinor = toMinorUnits(matcher.group(1));
        String sender = matcher.group(2);
        return amountMinor == null || sender.isEmpty()
                ? null
                : new ParsedPayment(amountMinor, CURRENCY_PEN, sender, true);
    }

    private static Long toMinorUnits(String value) {
        try {
            // A comma decimal becomes a dot, so "25,5" becomes 25.5, then 25.50, then 2550. Zero
            // is rejected, and a value too large for a long throws in longValueExact and returns
            // null.
            BigDecimal amount = new BigDecimal(value.replace(',', '.'));
            if (amount.signum() <= 0 || amount.scale() > 2) return null;
            return amount.setScale(2, RoundingMode.UNNECESSARY)
                    .movePointRight(2)
                    .longValueExact();
        } catch (ArithmeticException | NumberFormatException ignored) {
            return null;
        }
    }
}
