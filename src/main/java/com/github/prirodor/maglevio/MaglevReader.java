/*
 * Reads a whole file into a string, decoding its bytes as UTF-8, through one static helper in the
 * nested IO class.
 */
package com.github.prirodor.maglevio;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MaglevReader {

    public static final class IO {

        /**
         * Reads the whole file as UTF-8 text.
         */
        public static String fileToString(String path) throws IOException {
            InputStream inputStream = new FileInputStream(path);
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                // The bytes are decoded once, from the full buffer, so a multi-byte character
                // split across two 4096-byte reads still comes out whole.
                return outputStream.toString("UTF-8");
            } finally {
                inputStream.close();
            }
        }
    }
}
