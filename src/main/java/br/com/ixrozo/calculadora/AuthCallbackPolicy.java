/*
 * Decides which browser sign-ins the bridge may open and which callbacks end them. An authorize
 * URL must be the sign-in service's https /authorize page carrying the request as its state and
 * CALLBACK as its redirect URI; a callback must be CALLBACK with that same state, and gives the
 * code or the service's error together with the request.
 */
package br.com.ixrozo.calculadora;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

final class AuthCallbackPolicy {
    static final String AUTH_HOST = "auth.example";
    /**
     * Delivered to the running MainActivity by the manifest's VIEW filter for this scheme and host.
     */
    static final String CALLBACK = "br.com.ixrozo.calculadora://callback";

    private AuthCallbackPolicy() {}

    static boolean authorize(String url, String request) {
        if (url == null || request == null || !request.matches("auth-[A-Za-z0-9-]{1,72}")) return false;
        Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme()) && AUTH_HOST.equals(uri.getHost()) && uri.getPort() == -1
                && uri.getUserInfo() == null && "/authorize".equals(uri.getPath())
                && request.equals(uri.getQueryParameter("state"))
                && CALLBACK.equals(uri.getQueryParameter("redirect_uri"));
    }

    /**
     * Returns null for any intent that is not the callback for pending, so the request stays open.
     */
    static Map<String, String> callback(String data, String pending) {
        if (data == null || pending == null) return null;
        Uri uri = Uri.parse(data);
        if (!CALLBACK.equals(uri.getScheme() + "://" + uri.getAuthority() + uri.getPath())
                || !pending.equals(uri.getQueryParameter("state"))) return null;
        String code = uri.getQueryParameter("code"), error = uri.getQueryParameter("error");
        Map<String, String> values = new LinkedHashMap<>();
        values.put("request", pending);
        if (code != null && !code.isEmpty()) values.put("code", code);
        else if (error != null && !error.isEmpty()) values.put("error", error);
        else return null;
        return values;
    }
}
