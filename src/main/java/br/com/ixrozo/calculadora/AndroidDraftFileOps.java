/*
 * The Android form of LocalDraftStore's disk steps: the write is synced through
 * android.system.Os, so the bytes reach storage before it returns; the atomic move and the
 * directory sync are LocalDraftStore's own.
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
}
