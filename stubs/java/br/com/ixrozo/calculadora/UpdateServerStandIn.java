/*
 * Stand-in for the update site, which can't be had here: a small HTTPS server on this machine
 * serving /updates/latest.json and /updates/atrio-web-N.zip for a folder of web files. At start it
 * zips the folder and signs the release JSON (SHA256withRSA over SignedBundleVerifier.DOMAIN
 * followed by the payload) with the key pair it is given; each zip request zips the served folder
 * again. Its self-signed certificate for localhost is made with keytool at run time.
 */
package br.com.ixrozo.calculadora;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

final class UpdateServerStandIn {
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static KeyStore certificate;
    private final HttpsServer server;
    /** The site to give the app, and a TLS context that trusts this server's certificate. */
    final String site;
    final SSLContext trust;

    /**
     * Signs a release of folder's files with buildCode build; the zip it serves is made from
     * served, which is folder unless a run wants the served files to differ from the signed list.
     */
    UpdateServerStandIn(File folder, File served, long build, String version, int nativeMin, KeyPair signer) throws Exception {
        JSONArray files = new JSONArray();
        for (String path : paths(folder, "")) {
            byte[] bytes = Files.readAllBytes(new File(folder, path).toPath());
            files.put(new JSONObject().put("path", path).put("sha256", SignedBundleVerifier.sha256(bytes)).put("size", bytes.length));
        }
        byte[] zip = zip(folder);
        String bundlePath = "/updates/atrio-web-" + build + ".zip";
        byte[] payload = new JSONObject().put("schemaVersion", 1).put("buildCode", build).put("nativeMinVersion", nativeMin)
            .put("webVersion", version).put("bundlePath", bundlePath).put("bundleSha256", SignedBundleVerifier.sha256(zip))
            .put("bundleBytes", zip.length).put("files", files).toString().getBytes(UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(SignedBundleVerifier.DOMAIN);
        signature.update(payload);
        byte[] envelope = new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
            .put("signature", Base64.getEncoder().encodeToString(signature.sign())).toString().getBytes(UTF_8);

        KeyStore store = certificate();
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        TrustManagerFactory trusted = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trusted.init(store);
        trust = SSLContext.getInstance("TLS", "SunJSSE");
        trust.init(null, trusted.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/updates/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                byte[] body = path.equals("/updates/latest.json") ? envelope : path.equals(bundlePath) ? zip(served) : null;
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
            } catch (Exception error) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        site = "https://localhost:" + server.getAddress().getPort();
    }

    void stop() { server.stop(0); }

    private static List<String> paths(File folder, String prefix) {
        List<String> paths = new ArrayList<>();
        File[] children = folder.listFiles();
        java.util.Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) paths.addAll(paths(child, prefix + child.getName() + "/"));
            else paths.add(prefix + child.getName());
        }
        return paths;
    }

    /** Entries carry a fixed time, so the same files always give the same zip. */
    private static byte[] zip(File folder) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String path : paths(folder, "")) {
                ZipEntry entry = new ZipEntry(path);
                entry.setTime(315532800000L);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(new File(folder, path).toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static synchronized KeyStore certificate() throws Exception {
        if (certificate != null) return certificate;
        File file = File.createTempFile("update-server", ".p12");
        file.delete();
        file.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", file.getPath(),
            "-storetype", "PKCS12", "-storepass", new String(PASSWORD), "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(file)) { store.load(input, PASSWORD); }
        return certificate = store;
    }
}
