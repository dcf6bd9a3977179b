/*
 * Saves one MtDlConfig with Java serialization and loads it back; both methods catch every
 * exception, print its stack trace, and close their stream through safeClose in a finally block.
 */
package com.github.prirodor.meteor;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Reads and writes MtDlConfig as a serialized Java object.
 */
public class MeteorIO {

    /**
     * Returns null when the file cannot be read as a config.
     */
    public static MtDlConfig loadMtdlCfgFile(File file) {
        // Kept null until the stream opens, so the finally block can tell whether there is
        // anything to close.
        ObjectInputStream inputStream = null;
        try {
            inputStream = new ObjectInputStream(new FileInputStream(file));
            return (MtDlConfig) inputStream.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            safeClose(inputStream);
        }
    }

    /**
     * A failed write is only printed: the caller gets no signal, and the file may be left partly
     * written.
     */
    public static void saveMtdlCfgFile(MtDlConfig config, File file) {
        ObjectOutputStream outputStream = null;
        try {
            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(config);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            safeClose(outputStream);
        }
    }

    public static void safeClose(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
