/*
 * The Android form of LocalDraftStore's disk steps: each one goes through android.system.Os, so
 * the written bytes, the rename and the directory entries reach storage before it returns.
 */
package br.com.ixrozo.calculadora;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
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

    @Override void syncDirectory(File directory) throws IOException {
        try {
            FileDescriptor descriptor = Os.open(directory.getAbsolutePath(), OsConstants.O_RDONLY, 0);
            try { Os.fsync(descriptor); } finally { Os.close(descriptor); }
        } catch (ErrnoException error) {
            throw new IOException("Cannot sync draft directory", error);
        }
    }
}
