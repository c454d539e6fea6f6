/*
 * Sends a JSON body by HTTP POST and returns only the status code, or null when the input is
 * refused or the exchange fails with an IOException. Requests are checked first: URL scheme,
 * credentials in the URL, header syntax, and a 1 MiB body limit. The body is written with a fixed
 * length. Part of the response body is then read within a time limit before the connection is
 * closed.
 */
package com.welberex.devicecore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class HttpPostTransport {
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    private static final int MAX_REQUEST_BYTES = 1024 * 1024;
    private static final int MAX_RESPONSE_DRAIN_BYTES = 64 * 1024;

    /**
     * Lets code in this package supply the connection for a URL; the public constructor opens it
     * from the URL directly.
     */
    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    private final ConnectionFactory connections;

    public HttpPostTransport() {
        this(url -> (HttpURLConnection) url.openConnection());
    }

    HttpPostTransport(final ConnectionFactory connections) {
        this.connections = connections;
    }

    public Integer postJson(
        final String endpointUrl,
        final Map<String, String> headers,
        final String body
    ) {
        // This character-count check is a cheap early reject: each UTF-16 unit encodes to at least
        // one UTF-8 byte, so a longer string can never fit.
        if (
            Thread.currentThread().isInterrupted() || endpointUrl == null || headers == null
                || body == null || body.length() > MAX_REQUEST_BYTES
        ) {
            return null;
        }
        final var payload = body.getBytes(StandardCharsets.UTF_8);
        // The byte check still matters; for example, 600,000 two-byte characters pass the first
        // test but encode to 1,200,000 bytes, over the 1,048,576 limit.
        if (payload.length > MAX_REQUEST_BYTES || !validHeaders(headers)) return null;
        HttpURLConnection connection = null;
        try {
            final var url = new URL(endpointUrl);
            final var scheme = url.getProtocol();
            // Only http and https are accepted, and URLs carrying user-info such as name:password@
            // are refused.
            if ((!"https".equals(scheme) && !"http".equals(scheme)) || url.getUserInfo() != null) {
                return null;
            }
            connection = connections.open(url);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Redirects are not followed, so a 3xx status is returned to the caller as it is.
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            // Set before the caller's headers, so a Content-Type entry in the map replaces it.
            connection.setRequestProperty("Content-Type", "application/json");
            for (final var header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // With a known length, the body is streamed with a Content-Length header instead of
            // being buffered.
            connection.setFixedLengthStreamingMode(payload.length);
            try (final var outputStream = connection.getOutputStream()) {
                outputStream.write(payload);
                outputStream.flush();
            }
            final var responseCode = connection.getResponseCode();
            drainQuietly(connection, responseCode);
            return responseCode;
        } catch (final IOException transportFailure) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Names must consist of HTTP token characters, and values must not contain CR, LF or NUL,
     * which would split or end the header line. An empty map passes.
     */
    private static boolean validHeaders(final Map<String, String> headers) {
        for (final var header : headers.entrySet()) {
            final var name = header.getKey();
            final var value = header.getValue();
            if (
                name == null || value == null || !name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")
            ) {
                return false;
            }
            for (var index = 0; index < value.length(); index += 1) {
                final var character = value.charAt(index);
                if (character == '\r' || character == '\n' || character == '\0') return false;
            }
        }
        return true;
    }

    private static void drainQuietly(final HttpURLConnection connection, final int responseCode) {
        // This deadline covers the whole drain, separate from the read timeout used for the
        // request.
        final var deadlineNanos = System.nanoTime() + READ_TIMEOUT_MS * 1_000_000L;
        try {
            // For status 400 and above, the body comes from the error stream, which may be null.
            final var responseStream = responseCode >= 400
                ? connection.getErrorStream()
                : connection.getInputStream();
            if (responseStream == null) return;
            try (responseStream) {
                final var buffer = new byte[2048];
                var remaining = MAX_RESPONSE_DRAIN_BYTES;
                while (remaining > 0 && !Thread.currentThread().isInterrupted()) {
                    // The read timeout is recomputed on each pass to the time left; for example,
                    // 14.5 s after the start the next read gets 500 ms.
                    final var remainingMillis = (deadlineNanos - System.nanoTime()) / 1_000_000L;
                    if (remainingMillis <= 0) return;
                    // The value is clamped to at least 1 because a timeout of 0 means wait
                    // forever.
                    connection.setReadTimeout((int) Math.max(1, remainingMillis));
                    final var read = responseStream.read(buffer, 0, Math.min(buffer.length, remaining));
                    if (read == -1) return;
                    remaining -= read;
                }
            }
        } catch (final IOException ignored) {
            // The HTTP status already represents the delivery outcome.
        }
    }
}
