/*
 * Immutable holder for the title, text, expanded text and post time taken from one notification;
 * the constructor stores each value as given, with no null checks or trimming.
 */
package com.beldero.paymentgateway;

public final class RawNotificationEvidence {
    private final String title;
    private final String text;
    private final String bigText;
    private final long postTimeMillis;

    public RawNotificationEvidence(
        String title,
        String text,
        String bigText,
        long postTimeMillis
    ) {
        this.title = title;
        this.text = text;
        this.bigText = bigText;
        this.postTimeMillis = postTimeMillis;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getBigText() {
        return bigText;
    }

    public long getPostTimeMillis() {
        return postTimeMillis;
    }
}
