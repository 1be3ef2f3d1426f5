/*
 * The start's host: runs the real MainActivity under Robolectric and plays a steps file's lines
 * against it (see the README), in the parts of the page's scripts, the document picker, the
 * browser, the biometric sensor and the update site. Each step returns what it printed, followed
 * by the intents the activity started, the print jobs and the events that reached
 * evaluateJavascript.
 */
package br.com.ixrozo.calculadora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;

final class Host {
    private ActivityController<MainActivity> controller;
    private WebView web;
    private Intent picker;
    private UpdateServerStandIn server;
    private KeyPair trusted;

    Host() {
        AndroidKeyStoreStandIn.install();
        Robolectric.setupContentProvider(DocumentsStandIn.class, DocumentsStandIn.AUTHORITY);
        WebViewStandIn.SCRIPTS.clear();
        PrintManagerStandIn.JOBS.clear();
        PrintManagerStandIn.service = true;
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        findWeb();
    }

    private void findWeb() {
        web = (WebView) ((ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** What the start printed before the first step. */
    String started() { return "started " + web.getUrl() + "\n" + settle(); }

    String step(String line) throws Exception {
        String[] words = line.trim().split(" +", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split(" +");
        StringBuilder out = new StringBuilder();
        switch (words[0]) {
            case "request": {
                WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(args[0], args[1], args.length > 2 && args[2].equals("main")));
                if (response == null) out.append("network\n");
                else out.append(response.getStatusCode()).append(' ').append(response.getMimeType()).append(' ')
                    .append(new TreeMap<>(response.getResponseHeaders())).append(" length ").append(response.getData().readAllBytes().length).append('\n');
                break;
            }
            case "pick": case "cancel": {
                if (picker == null) return "no picker open\n";
                Intent answered = picker;
                picker = null;
                out.append("answered ").append(answered.toUri(0)).append('\n');
                if (words[0].equals("pick")) shadowOf(controller.get()).receiveResult(answered, Activity.RESULT_OK, new Intent().setData(DocumentsStandIn.uri(new File(rest))));
                else shadowOf(controller.get()).receiveResult(answered, Activity.RESULT_CANCELED, null);
                break;
            }
            case "open": controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest))); break;
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest))); break;
            case "prompt":
                try {
                    if (rest.equals("ok")) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                    else if (rest.equals("fail")) ShadowBiometricPrompt.failCurrentSessionOnce();
                    else ShadowBiometricPrompt.cancelCurrentSession();
                } catch (IllegalStateException closed) {
                    out.append("no prompt open\n");
                }
                break;
            case "printer": PrintManagerStandIn.service = rest.equals("on"); break;
            case "rotate": {
                Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
                turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
                int width = turned.screenWidthDp;
                turned.screenWidthDp = turned.screenHeightDp;
                turned.screenHeightDp = width;
                controller.configurationChange(turned);
                findWeb();
                break;
            }
            case "restart": controller.pause().stop().destroy(); start(); out.append("started ").append(web.getUrl()).append('\n'); break;
            case "server": out.append(server(args)).append('\n'); break;
            default: out.append("returned ").append(call(words[0], rest.isEmpty() ? new JSONArray() : new JSONArray(rest))).append('\n');
        }
        return out.append(settle()).toString();
    }

    /** Calls the bridge on a thread of its own, as the WebView does. */
    private Object call(String name, JSONArray arguments) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("AtrioAndroid");
        Object[] values = new Object[arguments.length()];
        for (int index = 0; index < values.length; index++) values[index] = arguments.isNull(index) ? null : arguments.getString(index);
        for (Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != values.length) continue;
            Object[] result = new Object[1];
            Exception[] failure = new Exception[1];
            Thread thread = new Thread(() -> {
                try { result[0] = method.invoke(bridge, values); } catch (Exception error) { failure[0] = error; }
            });
            thread.start();
            thread.join();
            if (failure[0] != null) throw failure[0];
            return method.getReturnType() == void.class ? "nothing" : result[0];
        }
        throw new IllegalArgumentException("No bridge method " + name + " with " + values.length + " arguments");
    }

    /** server FOLDER BUILD VERSION NATIVEMIN [zip=FOLDER] [key=other]: (re)starts the local update site. */
    private String server(String[] args) throws Exception {
        if (trusted == null) {
            trusted = rsa();
            // The JDK's TLS, which HttpsURLConnection uses here, needs the JDK's EC parameters
            // ahead of Robolectric's Conscrypt.
            Provider elliptic = Security.getProvider("SunEC");
            Security.removeProvider("SunEC");
            Security.insertProviderAt(elliptic, 1);
        }
        File served = new File(args[0]);
        boolean other = false;
        for (int index = 4; index < args.length; index++) {
            if (args[index].startsWith("zip=")) served = new File(args[index].substring(4));
            if (args[index].equals("key=other")) other = true;
        }
        if (server != null) server.stop();
        server = new UpdateServerStandIn(new File(args[0]), served, Long.parseLong(args[1]), args[2], Integer.parseInt(args[3]), other ? rsa() : trusted);
        System.setProperty("atrio.update.site", server.site);
        System.setProperty("atrio.update.key", Base64.getEncoder().encodeToString(trusted.getPublic().getEncoded()));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trust.getSocketFactory());
        return "update site " + server.site;
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    void close() {
        if (server != null) server.stop();
        System.clearProperty("atrio.update.site");
        System.clearProperty("atrio.update.key");
    }

    private static WebResourceRequest request(String method, String url, boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Runs the main looper until it and the app's worker threads have been quiet for a while, then
     * reports what happened.
     */
    private String settle() {
        for (int quiet = 0; quiet < 5; ) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().startsWith("pool-") && thread.getState() == Thread.State.RUNNABLE);
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
            try { Thread.sleep(20); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
        }
        StringBuilder out = new StringBuilder();
        ShadowActivity activity = shadowOf(controller.get());
        for (Intent intent; (intent = activity.getNextStartedActivity()) != null;) out.append("started intent ").append(intent.toUri(0)).append('\n');
        for (ShadowActivity.IntentForResult opened; (opened = activity.getNextStartedActivityForResult()) != null;) picker = opened.intent;
        synchronized (PrintManagerStandIn.JOBS) {
            for (String job : PrintManagerStandIn.JOBS) out.append("print job ").append(job).append('\n');
            PrintManagerStandIn.JOBS.clear();
        }
        synchronized (WebViewStandIn.SCRIPTS) {
            for (String script : WebViewStandIn.SCRIPTS) out.append("event ").append(script.replace("window.dispatchEvent(new CustomEvent(", "").replace("));", "")).append('\n');
            WebViewStandIn.SCRIPTS.clear();
        }
        return out.toString();
    }
}
