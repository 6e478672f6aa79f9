/*
 * Static helpers that read a whole file into bytes or a string, or write a string to a file, using
 * a named charset.
 */
package org.velrolia.lib.ads;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Files {

    public static String readFileToString(File file, String encoding) throws IOException {
        return new String(readAllBytes(file), encoding);
    }

    public static byte[] readAllBytes(File file) throws IOException {
        // The limit is 1,048,576 bytes (1 MiB), and the check uses >=, so a file of exactly that
        // size is refused.
        if (file.length() >= 1048576L) {
            throw new IOException("file too big " + file);
        }
        byte[] ret = new byte[(int) file.length()];

        InputStream in = null;
        try {
            in = new FileInputStream(file);
            in.read(ret);
        } finally {
            if (in != null) {
                in.close();
            }
        }

        return ret;
    }

    /**
     * The FileOutputStream is opened without append, so existing content is replaced.
     */
    public static void write(File file, String string, String encoding) throws IOException {
        byte[] bytes = string.getBytes(encoding);
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file);
            out.write(bytes);
        } finally {
            if (out != null) {
                out.close();
            }
        }

    }

}
