/*
 * Checks a configured detection endpoint URL and derives the matching heartbeat URL. validate
 * returns null when the URL is accepted and an error message otherwise. The URL must parse and
 * carry a scheme and host. It must have no user info, query or fragment, and its path must be
 * exactly the detections route. It must then equal the production endpoint, unless local
 * development is allowed and the host is loopback, emulator or Tailscale over http or https.
 */
package com.beldero.paymentgateway;

import java.net.URI;
import java.net.URISyntaxException;

final class GatewayEndpointValidator {
  static final String PRODUCTION_ENDPOINT = "https://app.gateway-service.example/api/v1/gateway/detections";
  private static final String DETECTIONS_ROUTE = "/api/v1/gateway/detections";
  private static final String HEARTBEAT_ROUTE = "/api/v1/gateway/heartbeat";

  private GatewayEndpointValidator() {}

  static String validate(String rawEndpoint, boolean allowLocalDevelopmentEndpoint) {
    if (rawEndpoint == null || rawEndpoint.trim().isEmpty()) {
      return "detectionEndpointUrl is required";
    }

    URI uri;
    try {
      uri = new URI(rawEndpoint.trim());
    } catch (URISyntaxException exception) {
      return "detectionEndpointUrl must be a valid absolute URL";
    }

    String scheme = uri.getScheme();
    String host = uri.getHost();
    if (scheme == null || host == null || host.trim().isEmpty()) {
      return "detectionEndpointUrl must be an absolute URL with a host";
    }
    if (uri.getUserInfo() != null) {
      return "detectionEndpointUrl must not embed credentials";
    }
    if (uri.getQuery() != null || uri.getFragment() != null) {
      return "detectionEndpointUrl must not include a query or fragment";
    }

    String path = uri.getPath();
    // Exact comparison, so a trailing slash fails.
    if (path == null || !path.equals(DETECTIONS_ROUTE)) {
      return "detectionEndpointUrl must target the exact gateway detections route";
    }

    // Plain string comparison on the trimmed input, so an equivalent URL spelled differently, such
    // as with another host case or an explicit default port, is rejected here.
    if (PRODUCTION_ENDPOINT.equals(rawEndpoint.trim())) {
      return null;
    }
    if (
      allowLocalDevelopmentEndpoint &&
      ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
    ) {
      if (isAllowedInsecureDevelopmentHost(host)) {
        return null;
      }
    }
    return "detectionEndpointUrl must match the compiled production endpoint";
  }

  static boolean isAllowedInsecureDevelopmentHost(String host) {
    return isLoopbackOrEmulatorHost(host) || isTailscaleHost(host);
  }

  /**
   * java.net.URI reports IPv6 hosts in brackets, so "[::1]" is the form validate meets; the bare
   * form serves other callers.
   */
  private static boolean isLoopbackOrEmulatorHost(String host) {
    return (
      "localhost".equalsIgnoreCase(host) ||
      "127.0.0.1".equals(host) ||
      "::1".equals(host) ||
      "[::1]".equals(host) ||
      "10.0.2.2".equals(host)
    );
  }

  /**
   * Keeps scheme, user info, host and port, swaps in the heartbeat route and drops query and
   * fragment. Returns null when the path is not exactly the detections route or the URL does not
   * parse.
   */
  static String heartbeatEndpointForDetectionEndpoint(
    String detectionEndpointUrl
  ) {
    try {
      URI detectionEndpoint = new URI(detectionEndpointUrl);
      if (!DETECTIONS_ROUTE.equals(detectionEndpoint.getPath())) {
        return null;
      }
      return new URI(
        detectionEndpoint.getScheme(),
        detectionEndpoint.getUserInfo(),
        detectionEndpoint.getHost(),
        detectionEndpoint.getPort(),
        HEARTBEAT_ROUTE,
        null,
        null
      ).toString();
    } catch (URISyntaxException ignored) {
      return null;
    }
  }

  private static boolean isTailscaleHost(String host) {
    String normalizedHost = host.toLowerCase();
    if (normalizedHost.endsWith(".ts.net") && normalizedHost.length() > ".ts.net".length()) {
      return true;
    }

    String[] parts = normalizedHost.split("\\.", -1);
    if (parts.length != 4) {
      return false;
    }
    try {
      int[] octets = new int[parts.length];
      for (int index = 0; index < parts.length; index += 1) {
        octets[index] = Integer.parseInt(parts[index]);
        if (octets[index] < 0 || octets[index] > 255) {
          return false;
        }
      }
      return octets[0] == 100 && octets[1] >= 64 && octets[1] <= 127;
    } catch (NumberFormatException ignored) {
      return false;
    }
  }
}
