/*
 * The Android form of LocalDraftStore's disk steps: the write and the rename go through
 * android.system.Os, so the bytes and the new name reach storage before each returns; the
 * directory sync is LocalDraftStore's own.
 */
package br.com.ixrozo.calculadora;

import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class AndroidDraftFileOps extends LocalDraftStore.FileOps {
    @Override void writeAndSync(File file, byte[] bytes) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
            Os.fsync(output.getFD());
        } catch (ErrnoException error) {
            throw new IOException("Cannot sync draft", error);
        }
    }

    /**
     * rename(2) replaces the destination in one step within the same directory.
     */
    @Override void atomicReplace(File source, File destination) throws IOException {
        try {
            Os.rename(source.getAbsolutePath(), destination.getAbsolutePath());
        } catch (ErrnoException error) {
            throw new IOException("Cannot replace draft", error);
        }
    }
}
