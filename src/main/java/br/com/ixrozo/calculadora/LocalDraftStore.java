/*
 * Keeps each owner's draft as one lowercase "<owner>.json" file in a single directory, and checks
 * every record with LocalDraftJson both when saving and when reading. Each public entry point
 * takes a lock shared by all instances. It then calls files(), which prepares the directory,
 * deletes leftover temporaries and fails on any unexpected, symlinked or oversized entry. A save
 * writes a temporary file, syncs it, atomically moves it over the destination and syncs the
 * directory, all through the replaceable FileOps.
 */
package br.com.ixrozo.calculadora;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Bounded per-user local drafts with owner filename validation and durable replacement. */
final class LocalDraftStore {
    /**
     * Caps the number of draft files, but a save that replaces an existing owner's file is still
     * allowed once the cap is reached.
     */
    private static final int MAX_RECORDS = 256;
    static final long MAX_RECORD_BYTES = 24L * 1024L * 1024L;
    static final long MAX_TOTAL_BYTES = 32L * 1024L * 1024L;
    /**
     * Static, so every store instance in the process is serialized through this one lock.
     */
    private static final Object IO_LOCK = new Object();

    /**
     * Disk steps live here so they can be overridden; each one forces data or directory entries to
     * storage before it returns.
     */
    static class FileOps {
        void writeAndSync(File file, byte[] bytes) throws IOException {
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(bytes);
                output.getFD().sync();
            }
        }

        void atomicReplace(File source, File destination) throws IOException {
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        }

        void syncDirectory(File directory) throws IOException {
            try (FileChannel channel = FileChannel.open(directory.toPath(), StandardOpenOption.READ)) {
                channel.force(true);
            }
        }
    }

    private final File directory;
    private final FileOps ops;
    private final long recordLimit;
    private final long totalLimit;

    LocalDraftStore(File directory, FileOps ops) {
        this(directory, ops, MAX_RECORD_BYTES, MAX_TOTAL_BYTES);
    }

    LocalDraftStore(File directory, FileOps ops, long recordLimit, long totalLimit) {
        this.directory = directory;
        this.ops = ops;
        this.recordLimit = recordLimit;
        this.totalLimit = totalLimit;
    }

    /**
     * A newly created directory is followed by a sync of its parent, so the new entry itself
     * survives a crash.
     */
    private void prepareDirectory() throws IOException {
        if (Files.isSymbolicLink(directory.toPath())) throw new IOException("Invalid draft directory");
        if (!directory.isDirectory()) {
            if (directory.exists() || !directory.mkdir()) throw new IOException("Cannot create draft directory");
            ops.syncDirectory(directory.getParentFile());
        }
    }

    private List<File> files() throws IOException {
        prepareDirectory();
        File[] entries = directory.listFiles();
        if (entries == null) throw new IOException("Cannot read draft directory");
        List<File> result = new ArrayList<>();
        long total = 0L;
        for (File entry : entries) {
            String name = entry.getName();
            // Temporaries left by an interrupted save are removed on each listing; saves in this
            // process hold IO_LOCK, so none belongs to a save in progress.
            if (name.startsWith(".draft-") && name.endsWith(".pending")) {
                if (!entry.delete()) throw new IOException("Cannot remove abandoned draft write");
                continue;
            }
            // "guest.json" gives owner "guest"; a name without ".json" gives "", which validOwner
            // rejects; uppercase UUID names fail the lowercase check below.
            String owner = name.endsWith(".json") ? name.substring(0, name.length() - 5) : "";
            if (!name.endsWith(".json") || !LocalDraftJson.validOwner(owner)
                    || !name.equals(name.toLowerCase(Locale.ROOT)) || Files.isSymbolicLink(entry.toPath())
                    || !entry.isFile()) throw new IOException("Invalid draft file");
            if (!entry.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())) {
                throw new IOException("Invalid draft path");
            }
            total += entry.length();
            // Any violation fails the whole listing instead of skipping the entry.
            if (entry.length() > recordLimit || total > totalLimit || result.size() >= MAX_RECORDS) {
                throw new IOException("Draft storage limit");
            }
            result.add(entry);
        }
        // Sorting gives recordsJson a fixed order, since listFiles has none.
        result.sort(Comparator.comparing(File::getName));
        return result;
    }

    private byte[] read(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The long cast prevents int overflow, and reading stops as soon as a file exceeds
                // the limit, even if it grew after being listed.
                if (output.size() + (long) read > recordLimit) throw new IOException("Draft size limit");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    String recordsJson() throws IOException {
        synchronized (IO_LOCK) {
            return readRecords();
        }
    }

    private String readRecords() throws IOException {
        List<File> files = files();
        StringBuilder result = new StringBuilder("[");
        long total = 0L;
        boolean first = true;
        for (File file : files) {
            byte[] bytes = read(file);
            // The total is recounted from the bytes actually read, because sizes may have changed
            // since files() measured them.
            total += bytes.length;
            if (total > totalLimit) throw new IOException("Draft storage limit");
            LocalDraftJson.Record record = LocalDraftJson.validate(bytes, recordLimit);
            // A file named "guest.json" whose owner field holds a UUID is rejected here.
            if (!record.filename().equals(file.getName())) throw new IOException("Draft owner mismatch");
            if (!first) result.append(',');
            first = false;
            result.append(record.json);
        }
        return result.append(']').toString();
    }

    void save(String json) throws IOException {
        synchronized (IO_LOCK) {
            saveRecord(json);
        }
    }

    private void saveRecord(String json) throws IOException {
        // This compares UTF-16 units only; validate repeats the check on the encoded bytes, which
        // can be longer.
        if (json == null || json.length() > recordLimit) throw new IOException("Draft size limit");
        LocalDraftJson.Record record = LocalDraftJson.validate(json.getBytes(StandardCharsets.UTF_8), recordLimit);
        List<File> existing = files();
        // Other files are added, but not the one being replaced, so an overwrite counts once: with
        // a 32 MiB total, existing guest.json at 10 MiB and another file at 20 MiB, a new 5 MiB
        // guest draft totals 25 MiB and passes.
        long total = record.bytes.length;
        boolean replacing = false;
        for (File file : existing) {
            if (file.getName().equals(record.filename())) replacing = true;
            else total += file.length();
        }
        if (total > totalLimit || !replacing && existing.size() >= MAX_RECORDS) {
            throw new IOException("Draft storage limit");
        }
        ops.syncDirectory(directory.getParentFile());
        File destination = new File(directory, record.filename());
        // The temporary is made in the same directory so the move can be atomic, and its prefix
        // and suffix match the cleanup in files().
        File temporary = File.createTempFile(".draft-", ".pending", directory);
        try {
            ops.writeAndSync(temporary, record.bytes);
            ops.atomicReplace(temporary, destination);
            ops.syncDirectory(directory);
        } finally {
            // After a successful move the temporary no longer exists, so this only removes what a
            // failed write or move left behind.
            if (temporary.exists() && !temporary.delete()) temporary.deleteOnExit();
        }
    }

}
