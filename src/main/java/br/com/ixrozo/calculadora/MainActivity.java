/*
 * Hosts a single-page web app in a WebView, serves it from a virtual https origin backed by
 * updates.openAsset, and exposes the AtrioAndroid JavaScript bridge for biometrics, browser
 * sign-in, local drafts, bundle updates, backup import and export, PDF saving and printing. Bridge
 * methods check their input on the calling thread, then hop to the UI thread, where trustedPage
 * checks the hosted URL again before acting. Document pickers return through onActivityResult,
 * which hands file I/O to the single writer thread and reports back to the page as window
 * CustomEvents through emit. The flags saving, importing and personaImageRequest are shared by
 * these paths so only one file operation is open at a time, and update activation waits for it.
 */
package br.com.ixrozo.calculadora;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Every request to this host goes through shouldInterceptRequest, which answers it with an asset
   * or with denied().
   */
  private static final String HOST = "appassets.androidplatform.net";
  private static final String START = "https://" + HOST + "/assets/index.html";
  /**
   * Request codes that tell the four startActivityForResult flows apart in onActivityResult; they
   * only need to be distinct.
   */
  private static final int SAVE_PDF = 41;
  private static final int SAVE_BACKUP = 42;
  private static final int IMPORT_BACKUP = 43;
  private static final int PICK_PERSONA_IMAGE = 44;
  /**
   * Caps of 24 MiB for decoded PDF bytes and 10 MiB for backup JSON, checked both on bridge input
   * and when reading a picked file.
   */
  private static final int MAX_PDF_BYTES = 24 * 1024 * 1024;
  private static final int MAX_BACKUP_BYTES = 10 * 1024 * 1024;
  /**
   * One background thread, so file reads and writes after a picker run off the UI thread in the
   * order they were queued; it is shut down in onDestroy.
   */
  private final ExecutorService writer = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Armed by scheduleHealthCheck for 45 seconds after a load; if the page has not called
   * acknowledgeWebReady by then and an update is still pending, the update is rolled back with
   * rollback(true), unlike the user-requested rollback(false).
   */
  private final Runnable healthTimeout = () -> {
    if (this.updates != null && this.updates.pending()) this.updates.rollback(true);
  };
  private WebView web;
  private WebUpdateManager updates;
  private BiometricVault biometricVault;
  private LocalDraftStore localDrafts;
  /**
   * Holds the PDF bytes between opening the save picker and its result; onActivityResult takes and
   * clears it before looking at the result, so a cancelled save leaves nothing behind.
   */
  private byte[] pendingPdf;
  /**
   * Volatile because bridge threads read it while the UI thread writes it; savePdf and saveBackup
   * set it before the picker opens, and every exit path of those flows clears it.
   */
  private volatile boolean saving;
  /**
   * Trust cached from the page lifecycle callbacks, so bridge methods can refuse calls at once
   * without touching the WebView off the UI thread.
   */
  private volatile boolean draftDocumentTrusted;
  private boolean importing;
  /**
   * The one outstanding browser sign-in; onNewIntent accepts a callback only while this is set and
   * within 600000 ms (10 minutes) of authStarted.
   */
  private volatile String authRequest;
  private volatile long authStarted;
  private byte[] pendingBackup;
  /**
   * Id of the image pick in flight, or null; while it is set, a second pick and update activation
   * are refused.
   */
  private volatile String personaImageRequest;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // The vault, draft store and update manager are built before the WebView loads START, because
    // the first asset request calls updates.openAsset and bridge calls can come as soon as page
    // scripts run.
    biometricVault = new BiometricVault(this);
    localDrafts = new LocalDraftStore(new File(getFilesDir(), "local-drafts-v1"), new AndroidDraftFileOps());
    updates = new WebUpdateManager(this, new WebUpdateManager.Listener() {
      // Both listener callbacks post to the UI thread, because emit and WebView calls have to run
      // there.
      @Override public void status(JSONObject detail) {
        runOnUiThread(() -> emit("atrio-update-status", detail));
      }

      @Override public void reload() {
        runOnUiThread(() -> {
          if (web != null) {
            // Trust is dropped before reloading so calls from the old document are refused until
            // onPageStarted judges the new URL; the health timer is then armed again for the new
            // bundle.
            draftDocumentTrusted = false;
            web.stopLoading();
            web.loadUrl(START);
            scheduleHealthCheck();
          }
        });
      }
    });
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.rgb(245, 245, 247));
    web = new WebView(this);
    web.setBackgroundColor(Color.rgb(245, 245, 247));
    root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);
    // From API 30 the window draws edge to edge and the root pads itself; the bottom padding is
    // the larger of the bar and keyboard insets, so a 48 px navigation bar with a 900 px keyboard
    // gives 900 px and the content stays above the keyboard. Returning CONSUMED stops the insets
    // reaching the WebView, so they are not applied twice.
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Insets ime = insets.getInsets(WindowInsets.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
        return WindowInsets.CONSUMED;
      });
      root.requestApplyInsets();
    } else {
      root.setFitsSystemWindows(true);
    }
    // Dark status and navigation icons, to stand out on the light gray background.
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
    );

    // JavaScript and DOM storage are on for the app; cookies, the HTTP cache, file and content
    // URLs, mixed content and pop-up windows are off, so the page gets its content only through
    // shouldInterceptRequest.
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    CookieManager.getInstance().setAcceptCookie(false);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setBuiltInZoomControls(false);
    web.setWebChromeClient(new WebChromeClient());
    web.setWebViewClient(new LocalClient());
    // The bridge is registered before loadUrl so the first document already has it; every method
    // checks trust itself.
    web.addJavascriptInterface(new AppBridge(), "AtrioAndroid");
    web.loadUrl(START);
    scheduleHealthCheck();
  }

  private boolean isLocal(Uri uri) {
    return NativeRequestPolicy.isLocalAsset(uri.toString());
  }

  /**
   * Same plain-text 404 for every refused or failed asset request, so all refusals look alike to
   * the page.
   */
  private WebResourceResponse denied() {
    return new WebResourceResponse(
      "text/plain", "UTF-8", 404, "Not found", new HashMap<>(),
      new ByteArrayInputStream("Arquivo indisponível".getBytes(StandardCharsets.UTF_8))
    );
  }

  private final class LocalClient extends WebViewClient {
    @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
      // Any new navigation cancels an open biometric prompt so its result cannot reach the next
      // document, and trust is worked out from the new URL before that page's scripts run.
      if (biometricVault != null) biometricVault.cancel();
      draftDocumentTrusted = view == web && NativeRequestPolicy.isLocalPage(url);
    }

    @Override public void onPageFinished(WebView view, String url) {
      // Trust is set again from the URL the load ended on.
      draftDocumentTrusted = view == web && NativeRequestPolicy.isLocalPage(url);
    }

    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Returning true for any non-local page drops that navigation, because this client does
      // nothing else with it.
      return !NativeRequestPolicy.isLocalPage(request.getUrl().toString());
    }

    @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      // Requests that NativeRequestPolicy.isApiRequest accepts go to the network unchanged;
      // everything else must be a local GET, and a main-frame load must also be a local page, so a
      // top-level load of a local .png is refused.
      if (NativeRequestPolicy.isApiRequest(uri.toString(), request.getMethod(), request.isForMainFrame())) return null;
      if (!isLocal(uri) || !"GET".equals(request.getMethod())) return denied();
      if (request.isForMainFrame() && !NativeRequestPolicy.isLocalPage(uri.toString())) return denied();
      // The name after "/assets/" becomes the asset name, e.g. /assets/js/app.mjs gives
      // js/app.mjs; empty names and names with "..", a backslash or a NUL character are refused
      // before openAsset sees them.
      String relative = uri.getPath().substring("/assets/".length());
      if (relative.isEmpty() || relative.contains("..") || relative.contains("\\") || relative.indexOf(0) >= 0) {
        return denied();
      }
      try {
        // Content type comes from the extension, with text/plain as the fallback; images get a
        // null encoding because they are binary.
        String contentType = relative.endsWith(".mjs") || relative.endsWith(".js") ? "text/javascript" :
          relative.endsWith(".css") ? "text/css" :
          relative.endsWith(".html") ? "text/html" :
          relative.endsWith(".png") ? "image/png" :
          relative.endsWith(".webp") ? "image/webp" :
          relative.endsWith(".svg") ? "image/svg+xml" : "text/plain";
        String encoding = contentType.startsWith("image/") ? null : "UTF-8";
        Map<String, String> headers = new HashMap<>();
        // no-store matches the disabled cache, nosniff makes the declared type binding, the CSP
        // limits scripts, styles, images and fonts to this origin and connections to the listed
        // API endpoints, and no referrer is sent.
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Content-Security-Policy", NativeRequestPolicy.CONTENT_SECURITY_POLICY);
        headers.put("Referrer-Policy", "no-referrer");
        // Any exception from openAsset, such as a missing file, is caught below and becomes
        // denied().
        return new WebResourceResponse(
          contentType, encoding, 200, "OK", headers, updates.openAsset(relative)
        );
      } catch (Exception error) {
        return denied();
      }
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == PICK_PERSONA_IMAGE) {
      // A null id means no pick is outstanding (onDestroy clears it), so the result is dropped; a
      // cancelled pick is reported with neither data nor error.
      String id = personaImageRequest;
      if (id == null) return;
      if (result != RESULT_OK || data == null || data.getData() == null) {
        personaImageRequest = null;
        personaImageResult(id, null, null);
        return;
      }
      Uri uri = data.getData();
      // On the writer thread the resolver's MIME type must be JPEG, PNG or WebP, the read stops at
      // 8 MiB through readBounded, and the image goes back as a base64 data URL, which the page's
      // CSP allows in img-src. Any failure gives one error message, and the id is cleared on the
      // UI thread just before reporting so a new pick can start.
      writer.execute(() -> {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
          String mime = getContentResolver().getType(uri);
          if (input == null || (!"image/jpeg".equals(mime)
              && !"image/png".equals(mime) && !"image/webp".equals(mime))) {
            throw new IllegalArgumentException();
          }
          byte[] image = SignedBundleVerifier.readBounded(input, 8L * 1024L * 1024L);
          String dataUrl = "data:" + mime + ";base64," + Base64.encodeToString(image, Base64.NO_WRAP);
          runOnUiThread(() -> {
            personaImageRequest = null;
            personaImageResult(id, dataUrl, null);
          });
        } catch (Exception error) {
          runOnUiThread(() -> {
            personaImageRequest = null;
            personaImageResult(id, null, "Escolha uma imagem JPG, PNG ou WebP de até 8 MB.");
          });
        }
      });
      return;
    }
    if (request == IMPORT_BACKUP) {
      if (result != RESULT_OK || data == null || data.getData() == null) {
        importing = false;
        backupStatus(false, "Importação cancelada.");
        return;
      }
      Uri uri = data.getData();
      // The file is read up to MAX_BACKUP_BYTES and decoded as UTF-8, then parsed once only to
      // reject non-JSON; the page gets the original text in the "text" field and reads it itself.
      writer.execute(() -> {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
          if (input == null) throw new IllegalStateException();
          byte[] bytes = SignedBundleVerifier.readBounded(input, MAX_BACKUP_BYTES);
          String text = new String(bytes, StandardCharsets.UTF_8);
          new JSONObject(text);
          JSONObject payload = new JSONObject().put("text", text);
          runOnUiThread(() -> {
            importing = false;
            emit("atrio-backup-import", payload);
          });
        } catch (Exception error) {
          runOnUiThread(() -> {
            importing = false;
            backupStatus(false, "Não foi possível ler o backup. Escolha um JSON válido de até 10 MB.");
          });
        }
      });
      return;
    }
    if (request == SAVE_BACKUP) {
      // The staged bytes are taken and cleared first; null bytes mean nothing was staged, so the
      // user is asked to make the backup again.
      byte[] bytes = pendingBackup;
      pendingBackup = null;
      if (result != RESULT_OK || data == null || data.getData() == null) {
        saving = false;
        backupStatus(false, "Salvamento cancelado.");
        return;
      }
      if (bytes == null) {
        saving = false;
        backupStatus(false, "Gere o backup novamente.");
        return;
      }
      Uri uri = data.getData();
      // Opened in mode "w"; any failure ends as ok false, and ok is copied to saved because the
      // lambda needs an effectively final value.
      writer.execute(() -> {
        boolean ok = false;
        try (OutputStream output = getContentResolver().openOutputStream(uri, "w")) {
          if (output == null) throw new IllegalStateException();
          output.write(bytes); output.flush(); ok = true;
        } catch (Exception ignored) { ok = false; }
        boolean saved = ok;
        runOnUiThread(() -> {
          saving = false;
          backupStatus(saved, saved ? "Backup salvo no local escolhido." : "Não foi possível salvar o backup. Tente outro local.");
        });
      });
      return;
    }
    // Other request codes are ignored; the PDF flow follows the backup pattern but reports through
    // reportStatus.
    if (request != SAVE_PDF) return;
    byte[] bytes = pendingPdf;
    pendingPdf = null;
    if (result != RESULT_OK || data == null || data.getData() == null) {
      saving = false;
      reportStatus("Salvamento cancelado.");
      return;
    }
    if (bytes == null) {
      saving = false;
      reportStatus("Gere o relatório novamente para salvar o PDF.");
      return;
    }
    Uri uri = data.getData();
    writer.execute(() -> {
      String message;
      try (OutputStream output = getContentResolver().openOutputStream(uri, "w")) {
        if (output == null) throw new IllegalStateException();
        output.write(bytes);
        output.flush();
        message = "PDF salvo no local escolhido.";
      } catch (Exception error) {
        message = "Não foi possível salvar o PDF. Escolha outro local e tente novamente.";
      }
      String finalMessage = message;
      runOnUiThread(() -> {
        saving = false;
        reportStatus(finalMessage);
      });
    });
  }

  /**
   * Also shows a Toast, so the message is seen even when the page does not handle
   * atrio-pdf-result; it checks only isFinishing and web, not the page URL.
   */
  private void reportStatus(String message) {
    if (isFinishing() || web == null) return;
    String js = "window.dispatchEvent(new CustomEvent('atrio-pdf-result',{detail:{message:"
      + JSONObject.quote(message) + "}}));";
    web.evaluateJavascript(js, null);
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  private boolean trustedPage() {
    // Revalidates the document currently hosted by this WebView before any
    // native callback uses it.
    return !isFinishing() && web != null && NativeRequestPolicy.isLocalPage(web.getUrl());
  }

  private void emit(String event, JSONObject detail) {
    if (!trustedPage()) return;
    // U+2028 and U+2029 are escaped so the payload stays a valid JavaScript literal, since older
    // engines end a line at those characters; the event name goes through JSONObject.quote.
    String payload = detail.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    String js = "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(event)
      + ",{detail:" + payload + "}));";
    web.evaluateJavascript(js, null);
  }

  private void backupStatus(boolean ok, String message) {
    // JSON errors are swallowed here and in personaImageResult, so reporting never throws into the
    // calling flow.
    try { emit("atrio-backup-result", new JSONObject().put("ok", ok).put("message", message)); }
    catch (Exception ignored) {}
  }

  private void personaImageResult(String request, String data, String message) {
    try {
      JSONObject payload = new JSONObject().put("request", request);
      if (data != null) payload.put("data", data);
      if (message != null) payload.put("error", message);
      emit("atrio-persona-image", payload);
    } catch (Exception ignored) {}
  }

  /**
   * These methods run on a WebView background thread: quick checks use draftDocumentTrusted at
   * once, while UI work is posted and checked again through trustedPage, since the page can
   * navigate between the call and the post.
   */
  public final class AppBridge {
    @JavascriptInterface public String getBiometricInfo() {
      return draftDocumentTrusted ? biometricVault.info().toString() : "{}";
    }

    @JavascriptInterface public boolean requestBiometric(String id, String operation, String payload) {
      // The id must be "bio-" plus 1 to 72 letters, digits or hyphens, the operation one of three
      // words and the payload at most 6000 characters; true means only that the call was accepted,
      // and the outcome comes later as atrio-biometric-result.
      if (!draftDocumentTrusted || id == null || !id.matches("bio-[A-Za-z0-9-]{1,72}")
          || !("enable".equals(operation) || "login".equals(operation) || "disable".equals(operation))
          || payload == null || payload.length() > 6000) return false;
      runOnUiThread(() -> {
        if (!trustedPage()) {
          return;
        }
        biometricVault.request(id, operation, payload, detail -> emit("atrio-biometric-result", detail));
      });
      return true;
    }

    @JavascriptInterface public boolean rotateBiometricSession(String id, String payload) {
      // Runs on the bridge thread and returns the vault's answer directly, with no UI hop.
      return draftDocumentTrusted && biometricVault.rotate(id, payload);
    }

    @JavascriptInterface public void cancelBiometric() {
      runOnUiThread(() -> {
        if (trustedPage()) {
          biometricVault.cancel();
        }
      });
    }

    @JavascriptInterface public boolean requestPersonaImage(String id) {
      // Once an id passes this check, the page always gets an atrio-persona-image event: a busy
      // state or a picker failure reports an error instead of returning false.
      if (!draftDocumentTrusted || id == null || !id.matches("persona-[A-Za-z0-9-]{1,72}")) {
        return false;
      }
      runOnUiThread(() -> {
        if (!trustedPage() || personaImageRequest != null || importing || saving) {
          personaImageResult(id, null, "Aguarde a operação atual terminar.");
          return;
        }
        personaImageRequest = id;
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("image/*");
        // The picker asks for the three types, but onActivityResult checks the MIME type again.
        pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
          "image/jpeg", "image/png", "image/webp"
        });
        try {
          startActivityForResult(pick, PICK_PERSONA_IMAGE);
        } catch (Exception error) {
          personaImageRequest = null;
          personaImageResult(id, null, "Não foi possível abrir as imagens neste aparelho.");
        }
      });
      return true;
    }

    @JavascriptInterface public boolean openAuth0(String url, String request) {
      // AuthCallbackPolicy.authorize must accept both the URL and the request; the request and
      // start time are stored before the browser opens so onNewIntent can match the callback, and
      // a launch failure clears them and sends an authorization_failed event.
      if (!draftDocumentTrusted || !AuthCallbackPolicy.authorize(url, request)) return false;
      authRequest = request;
      authStarted = SystemClock.elapsedRealtime();
      runOnUiThread(() -> {
        if (!trustedPage()) {
          authRequest = null;
          return;
        }
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception error) {
          authRequest = null;
          try {
            emit("atrio-auth0-result", new JSONObject()
              .put("type", "atrio-auth0-result")
              .put("request", request)
              .put("error", "authorization_failed"));
          } catch (Exception ignored) {}
        }
      });
      return true;
    }

    @JavascriptInterface public void cancelAuth0() {
      if (draftDocumentTrusted) {
        // Clearing the request makes onNewIntent ignore any later callback for it.
        authRequest = null;
      }
    }

    @JavascriptInterface public String getLocalDrafts() {
      if (!draftDocumentTrusted) {
        return "{\"ok\":false,\"message\":\"A página local ainda não está pronta.\"}";
      }
      try {
        // recordsJson is spliced into the reply as is, so it must already be JSON text.
        return "{\"ok\":true,\"records\":" + localDrafts.recordsJson() + "}";
      } catch (Exception error) {
        return "{\"ok\":false,\"message\":\"Não foi possível ler os rascunhos deste aplicativo. "
          + "Os arquivos foram preservados.\"}";
      }
    }

    @JavascriptInterface public String saveLocalDraft(String record) {
      if (!draftDocumentTrusted) {
        return "{\"ok\":false,\"message\":\"A página local ainda não está pronta.\"}";
      }
      try {
        // ok is returned only if save finishes without an exception; any failure gives a message
        // asking the user to keep the screen open and save a copy.
        localDrafts.save(record);
        return "{\"ok\":true}";
      } catch (Exception error) {
        return "{\"ok\":false,\"message\":\"Não foi possível confirmar o salvamento neste aplicativo. "
          + "Mantenha a tela aberta e salve uma cópia dos dados.\"}";
      }
    }

    /**
     * Unlike most bridge methods this one does not check trust.
     */
    @JavascriptInterface public String getUpdateInfo() { return updates.info().toString(); }

    @JavascriptInterface public void checkForUpdate() {
      runOnUiThread(() -> {
        if (trustedPage()) {
          updates.check();
        }
      });
    }

    @JavascriptInterface public void installUpdate() {
      runOnUiThread(() -> {
        if (trustedPage()) {
          updates.prepare();
        }
      });
    }

    @JavascriptInterface public void activateUpdate() {
      runOnUiThread(() -> {
        if (!trustedPage()) return;
        // Activation and rollback reload the page, which would drop a save, import or pick still
        // waiting for its result, so they are refused through blockedByDocument while one is open.
        if (saving || importing || personaImageRequest != null) {
          updates.blockedByDocument();
          return;
        }
        updates.activate();
      });
    }

    @JavascriptInterface public void rollbackUpdate() {
      runOnUiThread(() -> {
        if (!trustedPage()) return;
        if (saving || importing || personaImageRequest != null) {
          updates.blockedByDocument();
          return;
        }
        updates.rollback(false);
      });
    }

    @JavascriptInterface public void acknowledgeWebReady() {
      runOnUiThread(() -> {
        // The health timer is cancelled only when acknowledge returns true.
        if (trustedPage() && updates.acknowledge()) handler.removeCallbacks(healthTimeout);
      });
    }

    /**
     * Synchronized with savePdf on the bridge object, so checking saving and setting it happen as
     * one step. The character count is a quick first bound, then the UTF-8 size is checked:
     * 4,000,000 three-byte characters pass the first test but make 12,000,000 bytes, more than
     * 10,485,760.
     */
    @JavascriptInterface public synchronized boolean saveBackup(String json, String fileName) {
      if (saving || json == null || json.length() > MAX_BACKUP_BYTES) return false;
      byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
      if (bytes.length > MAX_BACKUP_BYTES) return false;
      try { new JSONObject(json); } catch (Exception error) { return false; }
      // Characters outside [a-zA-Z0-9._-] become hyphens, so "meu backup.json" gives
      // "meu-backup.json"; names over 120 characters keep 115 plus ".json", and a missing
      // extension is added.
      String name = fileName == null ? "backup-atrio.json" : fileName.replaceAll("[^a-zA-Z0-9._-]", "-");
      if (name.length() > 120) name = name.substring(0, 115) + ".json";
      if (!name.endsWith(".json")) name += ".json";
      saving = true;
      final String safeName = name;
      runOnUiThread(() -> {
        if (!trustedPage()) {
          saving = false;
          return;
        }
        pendingBackup = bytes;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, safeName);
        try {
          startActivityForResult(intent, SAVE_BACKUP);
        } catch (Exception error) {
          pendingBackup = null;
          saving = false;
          backupStatus(false, "Não foi possível abrir o salvamento do backup.");
        }
      });
      return true;
    }

    @JavascriptInterface public void requestImportBackup() {
      runOnUiThread(() -> {
        // Refused silently, with no event, when the page is untrusted or a save or import is
        // already open.
        if (!trustedPage() || importing || saving) return;
        importing = true;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        try { startActivityForResult(intent, IMPORT_BACKUP); }
        catch (Exception error) {
          importing = false;
          backupStatus(false, "Não foi possível abrir o seletor de backup.");
        }
      });
    }

    @JavascriptInterface public synchronized boolean savePdf(String base64, String fileName) {
      // Base64 of the largest allowed PDF, plus a small margin.
      if (saving || base64 == null || base64.length() > MAX_PDF_BYTES / 3 * 4 + 8) return false;
      byte[] bytes;
      // The limit above is 24 MiB / 3 * 4 + 8 = 33,554,440 characters; decoding errors return
      // false.
      try { bytes = Base64.decode(base64, Base64.DEFAULT); }
      catch (Exception error) { return false; }
      // The decoded bytes must be within the cap and start with the five-byte PDF header "%PDF-".
      if (bytes.length < 5 || bytes.length > MAX_PDF_BYTES || bytes[0] != '%'
          || bytes[1] != 'P' || bytes[2] != 'D' || bytes[3] != 'F' || bytes[4] != '-') return false;
      String name = fileName == null ? "relatorio-atrio.pdf" : fileName.replaceAll("[^a-zA-Z0-9._-]", "-");
      // Long names keep 116 characters plus ".pdf", which makes 120.
      if (name.length() > 120) name = name.substring(0, 116) + ".pdf";
      if (!name.endsWith(".pdf")) name += ".pdf";
      saving = true;
      final String safeName = name;
      runOnUiThread(() -> {
        // Same check as trustedPage, written out.
        if (isFinishing() || web == null || !NativeRequestPolicy.isLocalPage(web.getUrl())) {
          saving = false;
          return;
        }
        pendingPdf = bytes;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_TITLE, safeName);
        try { startActivityForResult(intent, SAVE_PDF); }
        catch (Exception error) {
          pendingPdf = null;
          saving = false;
          reportStatus("Não foi possível abrir o salvamento de PDF neste aparelho.");
        }
      });
      return true;
    }

    @JavascriptInterface public void printReport() {
      runOnUiThread(() -> {
        if (isFinishing() || web == null || !NativeRequestPolicy.isLocalPage(web.getUrl())) return;
        try {
          PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
          if (manager == null) throw new IllegalStateException();
          // Prints what the WebView shows now on A4 through the system print dialog; a failure
          // sends the user to the PDF download.
          manager.print("Relatório Átrio", web.createPrintDocumentAdapter("Relatório Átrio"),
            new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
        } catch (Exception error) {
          reportStatus("Não foi possível abrir a impressão. Use Baixar PDF.");
        }
      });
    }
  }

  private void scheduleHealthCheck() {
    // The timer restarts on every load and is armed only while an update is pending, so an
    // ordinary launch has none.
    handler.removeCallbacks(healthTimeout);
    if (updates.pending()) handler.postDelayed(healthTimeout, 45000);
  }

  @Override public void onBackPressed() {
    // Back moves through WebView history first and leaves the activity only when there is none.
    if (web != null && web.canGoBack()) web.goBack();
    else super.onBackPressed();
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    String pending = authRequest;
    // The sign-in callback comes in as a new intent; it is ignored unless the page is trusted, a
    // request is pending and less than 10 minutes have passed since openAuth0.
    if (!trustedPage() || pending == null
        || SystemClock.elapsedRealtime() - authStarted > 600000) return;
    Map<String, String> values =
      AuthCallbackPolicy.callback(intent.getDataString(), pending);
    if (values == null) return;
    // Cleared only after AuthCallbackPolicy.callback accepts the intent, so an intent that does
    // not match leaves the request waiting.
    authRequest = null;
    try {
      JSONObject detail = new JSONObject(values);
      detail.put("type", "atrio-auth0-result");
      emit("atrio-auth0-result", detail);
    } catch (Exception ignored) {}
  }

  @Override protected void onDestroy() {
    // Pending requests and trust are cleared first so late bridge calls are refused; queued writer
    // tasks still run after shutdown, but what they post is dropped because web is null by then.
    if (biometricVault != null) biometricVault.cancel();
    authRequest = null;
    personaImageRequest = null;
    draftDocumentTrusted = false;
    handler.removeCallbacks(healthTimeout);
    if (updates != null) updates.close();
    if (web != null) {
      web.removeJavascriptInterface("AtrioAndroid");
      web.destroy();
      web = null;
    }
    writer.shutdown();
    super.onDestroy();
  }
}
