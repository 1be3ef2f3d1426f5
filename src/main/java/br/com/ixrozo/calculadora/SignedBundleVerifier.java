/*
 * Checks a signed web update bundle before and after it is installed. An RSA signature over a
 * fixed prefix plus the manifest is verified, and the ZIP bytes are checked against an expected
 * size and SHA-256. The ZIP's central directory is then parsed by hand and matched against an
 * expected name-to-FileSpec map before extract inflates the archive into an empty staging
 * directory. verifyDirectory later re-hashes the written files against the same map, and all
 * checks share the size-limit constants.
 */
package br.com.ixrozo.calculadora;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class SignedBundleVerifier {
    static final int MAX_MANIFEST = 1_048_576;
    static final int MAX_ZIP = 10_485_760;
    static final int MAX_FILES = 512;
    static final long MAX_TOTAL = 30L * 1024 * 1024;
    static final long MAX_FILE = 10L * 1024 * 1024;
    /**
     * Prepended to the manifest before verifying, so a signature is accepted only for data signed
     * with this exact prefix, not for the bare manifest bytes.
     */
    static final byte[] DOMAIN = "ATRIO_WEB_UPDATE_V1\n".getBytes(StandardCharsets.US_ASCII);

    /**
     * publicKey must be Base64 of an X.509-encoded RSA key; a malformed key surfaces as an
     * exception from the decoder or KeyFactory, and a wrong signature as SecurityException.
     */
    static void verifySignature(byte[] manifest, byte[] signature, String publicKey) throws Exception {
        if (manifest.length == 0 || manifest.length > MAX_MANIFEST || signature.length > 1024) throw new IOException("Invalid manifest size");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        Signature verifier = Signature.getInstance("SHA256withRSA"); verifier.initVerify(key); verifier.update(DOMAIN); verifier.update(manifest);
        if (!verifier.verify(signature)) throw new SecurityException("Invalid update signature");
    }

    /**
     * Accepts only relative, slash-separated names of letters, digits, dot, underscore and dash,
     * up to 180 characters. No segment may start with a dot, reserved names and the updates/ and
     * downloads/ trees are excluded, and the name must end in a listed web-asset extension. For
     * example css/site.css passes, while sw.js, a/../b.js and .hidden/x.js are rejected.
     */
    static boolean safePath(String path) {
        if (path == null || path.length() > 180 || !path.matches("[A-Za-z0-9._-]+(?:/[A-Za-z0-9._-]+)*")) return false;
        for (String part : path.split("/")) if (part.equals(".") || part.equals("..") || part.startsWith(".")) return false;
        if (path.startsWith("updates/") || path.startsWith("downloads/") || path.equals("sw.js") || path.equals("pwa.js") || path.equals("recuperar.html") || path.equals("recuperar.js") || path.equals("source-android.zip") || path.equals("release.json") || !path.matches(".*\\.(?:html|js|mjs|css|png|webp|svg|json|txt|woff2?)")) return false;
        return true;
    }

    static String sha256(byte[] bytes) throws Exception { return hex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
    /**
     * Length, size cap and lowercase hex digest must all match, and every mismatch is reported
     * with the same exception.
     */
    static void verifyArchive(byte[] archive, int size, String hash) throws Exception { if (archive.length != size || archive.length > MAX_ZIP || !sha256(archive).equals(hash)) throw new SecurityException("ZIP integrity"); }
    /**
     * Two lowercase hex digits per byte, e.g. byte -1 gives ff; masking with 0xff stops negative
     * bytes from sign-extending.
     */
    static String hex(byte[] bytes) { StringBuilder out = new StringBuilder(); for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff)); return out.toString(); }

    /**
     * Throws as soon as the running total would pass limit, so no more than limit bytes are ever
     * buffered; the long cast keeps the sum from overflowing.
     */
    static byte[] readBounded(InputStream in, long limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
        while ((read = in.read(buffer)) != -1) { if (out.size() + (long) read > limit) throw new IOException("File size limit"); out.write(buffer, 0, read); }
        return out.toByteArray();
    }

    /**
     * Little-endian, as ZIP stores it: bytes 0x50, 0x4b read as 0x4b50. Out-of-range offsets raise
     * IOException instead of an index exception.
     */
    private static int u16(byte[] bytes, int offset) throws IOException { if (offset < 0 || offset + 2 > bytes.length) throw new IOException("Truncated ZIP"); return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8); }
    private static long u32(byte[] bytes, int offset) throws IOException { return (long) u16(bytes, offset) | ((long) u16(bytes, offset + 2) << 16); }

    static void verifyZipStructure(byte[] archive, Map<String, FileSpec> expected) throws Exception {
        if (archive.length > MAX_ZIP) throw new IOException("ZIP too large");
        int eocd = -1;
        // The end-of-central-directory record is 22 bytes and may be followed by a comment of up
        // to 65535 bytes, hence the backward scan of at most 65557 bytes. A candidate counts only
        // if its comment length reaches exactly to the array's end.
        for (int index = archive.length - 22; index >= Math.max(0, archive.length - 65557); index--) {
            if (u32(archive, index) != 0x06054b50L || index + 22 + u16(archive, index + 20) != archive.length) continue;
            eocd = index; break;
        }
        // Rejects multi-disk archives: both disk numbers must be zero and the entry count on this
        // disk must equal the total.
        if (eocd < 0 || u16(archive, eocd + 4) != 0 || u16(archive, eocd + 6) != 0 || u16(archive, eocd + 8) != u16(archive, eocd + 10)) throw new IOException("Invalid ZIP directory");
        int count = u16(archive, eocd + 10); long centralSize = u32(archive, eocd + 12), centralOffset = u32(archive, eocd + 16);
        // The central directory must end exactly where the end record starts and hold one entry
        // per expected file.
        if (count != expected.size() || count > MAX_FILES || centralOffset + centralSize != eocd || centralOffset > Integer.MAX_VALUE) throw new IOException("Invalid ZIP layout");
        int offset = (int) centralOffset; Set<String> seen = new HashSet<>(); long total = 0;
        for (int index = 0; index < count; index++) {
            if (u32(archive, offset) != 0x02014b50L) throw new IOException("Invalid ZIP entry");
            int flags = u16(archive, offset + 8), method = u16(archive, offset + 10), nameLength = u16(archive, offset + 28), extraLength = u16(archive, offset + 30), commentLength = u16(archive, offset + 32);
            long compressed = u32(archive, offset + 20), uncompressed = u32(archive, offset + 24), externalAttrs = u32(archive, offset + 38), unixMode = (externalAttrs >>> 16) & 0xf000;
            // Rejects encrypted entries (flag bit 0), methods other than stored or deflate,
            // non-regular Unix file types, entries starting on another disk, oversized sizes,
            // local headers not before the directory, and headers overrunning the end record.
            if ((flags & 1) != 0 || (method != 0 && method != 8) || !(unixMode == 0 || unixMode == 0x8000) || u16(archive, offset + 34) != 0 || uncompressed > MAX_FILE || compressed > MAX_FILE || u32(archive, offset + 42) >= centralOffset || offset + 46L + nameLength + extraLength + commentLength > eocd) throw new IOException("Unsafe ZIP entry");
            String name = new String(archive, offset + 46, nameLength, StandardCharsets.UTF_8); FileSpec spec = expected.get(name);
            // The declared uncompressed size must equal the spec's size, and a name repeated in
            // the directory fails on seen.
            if (!safePath(name) || !seen.add(name) || spec == null || spec.size != uncompressed) throw new IOException("Unexpected ZIP file"); total += uncompressed;
            if (total > MAX_TOTAL) throw new IOException("ZIP expansion limit"); offset += 46 + nameLength + extraLength + commentLength;
        }
        // Every directory byte must belong to a parsed header.
        if (offset != eocd) throw new IOException("Trailing ZIP directory data");
    }

    /**
     * Requires index.html, app.js and update-app.js in the map and validates the directory before
     * writing anything. The first bad entry throws, leaving any files already written in staging.
     */
    static void extract(byte[] archive, Map<String, FileSpec> expected, File destination) throws Exception {
        if (expected.isEmpty() || expected.size() > MAX_FILES || !expected.containsKey("index.html") || !expected.containsKey("app.js") || !expected.containsKey("update-app.js")) throw new IOException("Incomplete bundle");
        verifyZipStructure(archive, expected); if (!destination.isDirectory() && !destination.mkdirs()) throw new IOException("Cannot create staging"); if (destination.list().length != 0) throw new IOException("Staging must be empty");
        String root = destination.getCanonicalPath() + File.separator; Set<String> seen = new HashSet<>(); long total = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                String name = entry.getName(); FileSpec spec = expected.get(name); if (entry.isDirectory() || !safePath(name) || spec == null || !seen.add(name)) throw new IOException("Unexpected bundle entry");
                // Capping the read at the declared size makes a longer entry throw inside
                // readBounded; a shorter one fails the length check, and the hash must then match.
                byte[] bytes = readBounded(zip, Math.min(MAX_FILE, spec.size)); total += bytes.length; if (bytes.length != spec.size || total > MAX_TOTAL || !sha256(bytes).equals(spec.hash)) throw new SecurityException("Bundle file integrity");
                // The canonical path must stay under the staging root, so names that resolve
                // outside it are rejected.
                File output = new File(destination, name); if (!output.getCanonicalPath().startsWith(root)) throw new IOException("ZIP path escape"); File parent = output.getParentFile(); if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create directory");
                // sync forces each file's bytes to storage before the next entry is read.
                try (FileOutputStream out = new FileOutputStream(output)) { out.write(bytes); out.getFD().sync(); }
                zip.closeEntry();
            }
        }
        // Catches expected files that the stream never produced.
        if (seen.size() != expected.size()) throw new IOException("Missing bundle file");
    }

    /**
     * Each file must be a regular, non-symlink file under the root with the expected length, and
     * is then re-hashed with its length as the read bound.
     */
    static void verifyDirectory(File directory, Map<String, FileSpec> expected) throws Exception {
        String root = directory.getCanonicalPath() + File.separator;
        for (Map.Entry<String, FileSpec> item : expected.entrySet()) {
            File file = new File(directory, item.getKey()); FileSpec spec = item.getValue();
            if (!safePath(item.getKey()) || Files.isSymbolicLink(file.toPath()) || !file.getCanonicalPath().startsWith(root) || !file.isFile() || file.length() != spec.size) throw new IOException("Invalid installed file");
            try (InputStream in = new FileInputStream(file)) { if (!sha256(readBounded(in, spec.size)).equals(spec.hash)) throw new SecurityException("Installed file integrity"); }
        }
    }

    /**
     * Expected byte length and hex SHA-256 of one bundle file, compared by plain equality in every
     * check above.
     */
    static final class FileSpec {
        final long size; final String hash;
        FileSpec(long size, String hash) { this.size = size; this.hash = hash; }
    }
}
