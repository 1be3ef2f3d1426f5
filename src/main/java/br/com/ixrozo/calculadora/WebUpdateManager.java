/*
 * Keeps signed web bundles that replace the app's built-in web assets, from checking and
 * downloading through activation and rollback. A signed manifest is parsed into a Bundle and
 * becomes the candidate; prepare downloads, verifies and extracts its archive into a release
 * folder and marks it staged; activate records it in preferences as active with a pending flag.
 * The constructor restores the previous release when a start was never acknowledged or the
 * installed files fail verification. Network work runs on one background thread, while state,
 * message, busy, candidate and staged change under the instance lock and every change is reported
 * through Listener.status.
 */
package br.com.ixrozo.calculadora;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

final class WebUpdateManager {
    interface Listener { void reload(); void status(JSONObject info); }
    /**
     * Size caps for manifest, archive, total extracted bytes and file count; NATIVE_MIN is the
     * highest nativeMinVersion a release may demand and still be accepted.
     */
    private static final int MAX_MANIFEST = 1024 * 1024, MAX_BUNDLE = 10 * 1024 * 1024, MAX_EXPANDED = 30 * 1024 * 1024, MAX_FILES = 512, NATIVE_MIN = UpdateTrust.NATIVE_VERSION;
    /**
     * Equals 2^53−1, the largest integer a JavaScript number holds exactly.
     */
    private static final long MAX_SAFE_BUILD = 9007199254740991L;
    private static final long ORIGINAL_BUILD_CODE = UpdateTrust.BUNDLED_BUILD;

    private final Context context; private final Listener listener; private final SharedPreferences preferences; private final File root;
    /**
     * The single-thread executor runs check and prepare one after another. active is volatile
     * because openAsset reads it without the lock.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(); private volatile Bundle active; private Bundle candidate, staged;
    private String state = "current", message = "Verifique quando quiser buscar uma atualização."; private boolean busy;

    WebUpdateManager(Context context, Listener listener) {
        this.context = context; this.listener = listener; preferences = context.getSharedPreferences("signed-web-updates", Context.MODE_PRIVATE); root = new File(context.getFilesDir(), "signed-web-updates"); root.mkdirs();
        // An update still marked pending never confirmed its start, so fall back to the previous release.
        long code = preferences.getLong("active", 0); if (preferences.getBoolean("pending", false)) { code = preferences.getLong("previous", 0); preferences.edit().putLong("active", code).putBoolean("pending", false).commit(); message = "A atualização anterior não iniciou. A versão anterior foi restaurada."; }
        // Codes at or below the built-in build code mean the packaged assets, so the stored code
        // is reset to 0.
        if (code != 0 && code <= ORIGINAL_BUILD_CODE) { preferences.edit().putLong("active", 0).putBoolean("pending", false).commit(); code = 0; }
        // If the active release fails to load, the previous one is tried unless it is the same
        // code; otherwise 0 is stored and built-in assets are used.
        try { active = load(code); } catch (Exception error) { long previous = preferences.getLong("previous", 0); try { active = previous == code ? null : load(previous); } catch (Exception ignored) { active = null; } preferences.edit().putLong("active", active == null ? 0 : active.code).putBoolean("pending", false).commit(); message = "Não foi possível validar a atualização. Uma versão segura foi restaurada."; }
    }

    private File folder(long code) { return new File(root, "release-" + code); }
    private Bundle load(long code) throws Exception {
        // Returns null for code 0, meaning no downloaded bundle. Parsing the stored envelope
        // re-checks its signature on every load.
        if (code == 0) return null; File releaseFolder = folder(code); byte[] manifest; try (InputStream input = new FileInputStream(new File(releaseFolder, "release.json"))) { manifest = SignedBundleVerifier.readBounded(input, MAX_MANIFEST); }
        Bundle bundle = new Bundle(new String(manifest, UTF_8));
        // The folder name must agree with the signed buildCode, and a release must not require a
        // newer native version than this one.
        if (bundle.code != code || bundle.nativeMin > NATIVE_MIN) throw new IOException("Incompatible installed bundle");
        SignedBundleVerifier.verifyDirectory(releaseFolder, bundle.files); return bundle;
    }

    synchronized JSONObject info() {
        JSONObject value = new JSONObject();
        // With no active bundle it reports the built-in version and build code; rollback is only
        // offered when a bundle is active.
        try { value.put("state", state).put("message", message).put("version", active == null ? UpdateTrust.BUNDLED_VERSION : active.version).put("buildCode", active == null ? ORIGINAL_BUILD_CODE : active.code).put("canRollback", active != null).put("nativeVersion", UpdateTrust.NATIVE_VERSION);
            if (candidate != null) value.put("availableVersion", candidate.version).put("availableBuildCode", candidate.code); } catch (JSONException ignored) {} return value;
    }

    /**
     * Any state other than checking or downloading ends the operation started by begin, so each
     * background task must finish with such a status.
     */
    private synchronized void status(String nextState, String nextMessage) { state = nextState; message = nextMessage; if (!nextState.equals("checking") && !nextState.equals("downloading")) busy = false; listener.status(info()); }
    /**
     * Only one check or prepare runs at a time; a second call returns false and does nothing.
     */
    private synchronized boolean begin() { if (busy) return false; busy = true; return true; }
    /**
     * Never lower than the built-in build code. With stored highest 350010, a release with code
     * 350010 is treated as current and one with 350011 is offered.
     */
    private long highest() { return Math.max(ORIGINAL_BUILD_CODE, preferences.getLong("highest", ORIGINAL_BUILD_CODE)); }

    private static byte[] download(String path, int limit) throws Exception {
        // Only the manifest path and numbered archive paths can be fetched.
        if (!path.equals("/updates/latest.json") && !path.matches("/updates/atrio-web-[1-9][0-9]*\\.zip")) throw new IOException("Invalid update path");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(UpdateTrust.site() + path).openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15_000); connection.setReadTimeout(20_000); connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Encoding", "identity"); connection.setRequestProperty("Cache-Control", "no-cache"); connection.setRequestProperty("User-Agent", "Atrio-Android/1.5");
        // A declared length over the limit is refused before reading. The completeness check is
        // skipped when the length is unknown (-1).
        try { if (connection.getResponseCode() != 200) throw new IOException("Update server response"); long declaredLength = connection.getContentLengthLong(); if (declaredLength > limit) throw new IOException("Download limit"); try (InputStream input = connection.getInputStream()) { byte[] data = SignedBundleVerifier.readBounded(input, limit); if (declaredLength >= 0 && data.length != declaredLength) throw new IOException("Incomplete download"); return data; } }
        finally { connection.disconnect(); }
    }

    void check() {
        if (!begin()) return; status("checking", "Procurando atualizações…");
        executor.execute(() -> { try {
            Bundle release = new Bundle(new String(download("/updates/latest.json", MAX_MANIFEST), UTF_8));
            // A fresh check discards any earlier candidate and staged release before the new one
            // is judged.
            synchronized (this) { candidate = null; staged = null; }
            if (release.nativeMin > NATIVE_MIN) { status("error", "Esta versão exige uma atualização do aplicativo Android."); return; }
            // Codes not above the highest ever activated are not offered, so a rolled-back release
            // is not proposed again.
            if (release.code <= highest()) { status("current", "Nenhuma nova atualização segura está disponível para este aplicativo."); return; }
            synchronized (this) { candidate = release; } status("available", "Uma atualização está disponível para baixar.");
        } catch (Exception error) { status("error", "Não foi possível verificar uma atualização segura. Confira a internet e tente novamente."); } });
    }

    void prepare() {
        // begin is called inside the lock, so reading the candidate and claiming busy happen
        // together.
        final Bundle release; synchronized (this) { if (candidate == null || !begin()) return; release = candidate; } status("downloading", "Baixando e verificando os arquivos da atualização…");
        executor.execute(() -> { File temporary = new File(root, "staging-" + release.code); try {
            // The archive is checked against the signed size and hash before anything is
            // extracted. Leftovers from an earlier failed attempt are erased first.
            byte[] archive = download(release.path, release.bytes); SignedBundleVerifier.verifyArchive(archive, release.bytes, release.hash); erase(temporary); SignedBundleVerifier.extract(archive, release.files, temporary);
            // The signed envelope is stored beside the files and synced so load can verify the
            // release later.
            try (FileOutputStream output = new FileOutputStream(new File(temporary, "release.json"))) { output.write(release.envelope.getBytes(UTF_8)); output.getFD().sync(); }
            // An existing folder with the same code is removed first so the rename has no
            // directory in its way.
            File destination = folder(release.code); if (destination.exists()) erase(destination); if (!temporary.renameTo(destination)) throw new IOException("Cannot commit staged release");
            synchronized (this) { staged = release; } status("ready", "Atualização verificada e pronta para aplicar.");
        } catch (Exception error) { erase(temporary); status("error", "O pacote não pôde ser validado. Sua versão atual foi mantida."); } });
    }

    /**
     * Refuses while an operation runs or when the staged code is not above the highest activated
     * one.
     */
    synchronized void activate() { if (busy || staged == null || staged.code <= highest()) return; Bundle release = staged; long previous = active == null ? 0 : active.code;
        // pending stays true until acknowledge clears it; if the app restarts first, the
        // constructor goes back to previous. If the commit fails, nothing in memory changes.
        if (!preferences.edit().putLong("previous", previous).putLong("active", release.code).putLong("highest", release.code).putBoolean("pending", true).commit()) { status("error", "Não foi possível ativar a atualização. Tente novamente."); return; }
        active = release; staged = null; candidate = null; status("current", "Abrindo a atualização…"); listener.reload(); }

    synchronized boolean pending() { return preferences.getBoolean("pending", false); }
    /**
     * Returns false when the flag cannot be cleared, leaving the update to be rolled back on the
     * next start.
     */
    synchronized boolean acknowledge() { if (!pending()) return true; if (!preferences.edit().putBoolean("pending", false).commit()) { status("error", "Não foi possível confirmar a atualização. A versão anterior será restaurada."); return false; } status("current", "Atualização instalada e pronta para usar."); return true; }
    synchronized void blockedByDocument() { status("error", "Aguarde terminar o salvamento ou a leitura do arquivo e tente atualizar novamente."); }
    /**
     * If the previous release cannot be loaded, rollback falls to code 0, the built-in assets.
     * previous is cleared, so a second rollback also ends at 0; highest is not lowered.
     */
    synchronized void rollback(boolean emergency) { if (busy || active == null) return; long previous = preferences.getLong("previous", 0); Bundle old = null; try { old = load(previous); } catch (Exception ignored) { previous = 0; }
        if (!preferences.edit().putLong("active", previous).putLong("previous", 0).putBoolean("pending", false).commit()) { status("error", "Não foi possível restaurar a versão anterior. Tente novamente."); return; }
        active = old; candidate = null; staged = null; status("current", emergency ? "A atualização não iniciou corretamente. A versão anterior foi restaurada." : "A versão anterior foi restaurada."); listener.reload(); }

    InputStream openAsset(String path) throws IOException {
        // active is read once into a local, so a concurrent activation cannot switch bundles
        // partway through.
        Bundle current = active; if (current == null) return context.getAssets().open(path);
        // Only paths listed in the signed manifest are served; any other path throws
        // FileNotFoundException.
        SignedBundleVerifier.FileSpec expected = current.files.get(path); if (expected == null) throw new FileNotFoundException(path);
        return new FileInputStream(new File(folder(current.code), path));
    }

    /**
     * Deletes children depth-first, since a directory must be empty before delete succeeds.
     */
    private static void erase(File target) { if (!target.exists()) return; File[] children = target.listFiles(); if (children != null) for (File child : children) erase(child); target.delete(); }
    void close() { executor.shutdownNow(); }

    private static final class Bundle {
        final String envelope, version, path, hash; final long code; final int nativeMin, bytes; final Map<String, SignedBundleVerifier.FileSpec> files;
        Bundle(String raw) throws Exception {
            // The byte size is checked before parsing, and the raw text is kept as the envelope
            // written to disk.
            if (raw.getBytes(UTF_8).length > MAX_MANIFEST) throw new IOException("Manifest limit"); envelope = raw; JSONObject outer = new JSONObject(raw);
            byte[] payload = Base64.getDecoder().decode(outer.getString("payload")), signature = Base64.getDecoder().decode(outer.getString("signature"));
            // The signature covers the decoded payload bytes, and only those bytes are parsed for
            // release data.
            SignedBundleVerifier.verifySignature(payload, signature, UpdateTrust.publicKey()); JSONObject value = new JSONObject(new String(payload, UTF_8));
            if (value.getInt("schemaVersion") != 1) throw new IOException("Manifest schema");
            code = value.getLong("buildCode"); nativeMin = value.getInt("nativeMinVersion"); version = value.getString("webVersion"); path = value.getString("bundlePath");
            hash = value.getString("bundleSha256"); bytes = value.getInt("bundleBytes");
            // bundlePath must equal the name built from the build code, so an archive belongs to
            // exactly one code and matches download's allowed pattern.
            if (code <= 0 || code > MAX_SAFE_BUILD || nativeMin < 6 || !version.matches("[A-Za-z0-9._-]{1,40}") || !path.equals("/updates/atrio-web-" + code + ".zip") || !hash.matches("[0-9a-f]{64}") || bytes < 1 || bytes > MAX_BUNDLE) throw new IOException("Invalid release metadata");
            JSONArray list = value.getJSONArray("files"); files = new LinkedHashMap<>(); if (list.length() < 3 || list.length() > MAX_FILES) throw new IOException("File list limit");
            long expanded = 0; for (int index = 0; index < list.length(); index++) { JSONObject item = list.getJSONObject(index); String itemPath = item.getString("path"), itemHash = item.getString("sha256"); long size = item.getLong("size");
                // Duplicate paths are rejected. The running size total caps extraction: three
                // files of 10 MiB each reach the 30 MiB limit exactly, and one more byte fails.
                if (!SignedBundleVerifier.safePath(itemPath) || !itemHash.matches("[0-9a-f]{64}") || size < 0 || size > MAX_BUNDLE || files.containsKey(itemPath)) throw new IOException("Invalid file metadata"); expanded += size; if (expanded > MAX_EXPANDED) throw new IOException("Expansion limit"); files.put(itemPath, new SignedBundleVerifier.FileSpec(size, itemHash)); }
            // A bundle must carry these three entries, which is also why at least three files are
            // required.
            if (!files.containsKey("index.html") || !files.containsKey("app.js") || !files.containsKey("update-app.js")) throw new IOException("Missing bootstrap");
        }
    }
}
