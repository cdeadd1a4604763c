package com.galvitor.fs;

import java.io.File;

/**
 * Loads the client's native library (libMapRClient) once per JVM: from the folder the
 * galvitor.native.dir property names, else $MAPR_HOME/lib, else target/native (where the build puts
 * the stand-ins). Where no such file is present nothing is loaded, so a bare machine still runs.
 */
public class ShimLoader {
    private static final String[] FILES = {"libMapRClient.so", "libMapRClient.so.1"};
    private static boolean loaded = false;

    public static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        String home = System.getProperty("mapr.home.dir", System.getenv("MAPR_HOME"));
        String[] dirs = {System.getProperty("galvitor.native.dir"),
            home == null ? null : home + "/lib", "target/native"};
        for (String dir : dirs) {
            for (String name : FILES) {
                File f = dir == null ? null : new File(dir, name);
                if (f != null && f.isFile()) {
                    System.load(f.getAbsolutePath());
                    return;
                }
            }
        }
    }
}
