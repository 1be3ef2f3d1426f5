package br.com.ixrozo.calculadora;

import java.net.URI;
import java.net.URISyntaxException;

/** HTTPS URL policy for local asset pages and API requests. */
final class NativeRequestPolicy {
    static final String CONTENT_SECURITY_POLICY =
            "default-src 'self'; script-src 'self'; connect-src 'self' "
                    + "https://draft-api.example/auth/v1/ "
                    + "https://draft-api.example/rest/v1/ "
                    + "https://draft-api.example/functions/v1/accounts; "
                    + "style-src 'self' 'unsafe-inline'; img-src 'self' data:; font-src 'self'; "
                    + "frame-src 'none'; child-src 'none'; worker-src 'none'; object-src 'none'; "
                    + "base-uri 'self'; form-action 'none'; frame-ancestors 'none'";
    static final String API_HOST = "draft-api.example";
    static final String LOCAL_HOST = "appassets.androidplatform.net";

    private NativeRequestPolicy() {}

    private static URI parseSecureUrl(String value, String expectedHost) {
        if (value == null) return null;
        try {
            URI uri = new URI(value);
            String path = uri.getPath();
            if (!"https".equals(uri.getScheme()) || !expectedHost.equals(uri.getHost())
                    || (uri.getPort() != -1 && uri.getPort() != 443)
                    || uri.getRawUserInfo() != null || path == null
                    || path.contains("\\") || path.indexOf('\u0000') >= 0 || path.contains("%")) {
                return null;
            }
            for (String segment : path.split("/", -1)) {
                if (".".equals(segment) || "..".equals(segment)) return null;
            }
            return uri;
        } catch (URISyntaxException error) {
            return null;
        }
    }

    static boolean isLocalAsset(String value) {
        URI uri = parseSecureUrl(value, LOCAL_HOST);
        return uri != null && uri.getPath().startsWith("/assets/") && uri.getPath().length() > 8;
    }

    static boolean isLocalPage(String value) {
        URI uri = parseSecureUrl(value, LOCAL_HOST);
        return uri != null && "/assets/index.html".equals(uri.getPath());
    }

    static boolean isApiRequest(String value, String method, boolean top) {
        if (top) return false;
        URI uri = parseSecureUrl(value, API_HOST);
        if (uri == null) return false;
        String path = uri.getPath();
        boolean allowedPath = path.startsWith("/auth/v1/") || path.startsWith("/rest/v1/")
                || path.equals("/functions/v1/accounts");
        return allowedPath && ("GET".equals(method) || "HEAD".equals(method)
                || "POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)
                || "DELETE".equals(method) || "OPTIONS".equals(method));
    }

}
