package org.velrolia.lib;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtil {

    /**
     * Makes the directory (with its parents) when it is missing.
     */
    public static void openDir(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    /**
     * Deletes the directory with everything inside; a missing directory is ignored.
     */
    public static void deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
        }
        dir.delete();
    }
}
