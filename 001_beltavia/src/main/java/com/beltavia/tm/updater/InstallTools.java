package com.beltavia.tm.updater;

import java.io.File;

/**
 * Tells whether a module version's installation completed. The extraction writes
 * {@link #MARKER_FILE} into the version directory before it unpacks the module and removes it
 * once every entry is written, so a marker left behind means an interrupted installation.
 */
public final class InstallTools
{
    public static final String MARKER_FILE = ".installing";

    private InstallTools()
    {
    }

    public static boolean hasMarkerFile(File versionDir)
    {
        return new File(versionDir, MARKER_FILE).exists();
    }
}
