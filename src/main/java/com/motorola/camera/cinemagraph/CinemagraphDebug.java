package com.motorola.camera.cinemagraph;

import java.io.File;

public class CinemagraphDebug {
    private static final String CINEMAGRAPH_DEBUG = "cinemagraph_debug";

    /**
     * Get the location to write debug images.
     * @param baseDir - the base directory to create a sub-directory for debug images.
     * @param name - the name of the sub-directory in which debug images will be saved
     * @return a File object connected to the (guaranteed to exist) path, or null, if the path does
     * not exist and cannot be created.
     */
    public static File getCinemagraphDebugPath(File baseDir, String name) {
        String pathString = CINEMAGRAPH_DEBUG + File.separator + name;

        File f = new File(baseDir, pathString);
        // mkdirs also creates any missing parents, so one call builds the whole chain, e.g.
        // baseDir/cinemagraph_debug/name.
        if (!f.exists() && !f.mkdirs()) {
            return null;
        }
        return f;
    }
}
