package com.beltavia.updater;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.beltavia.i4j.IOTools;
import com.beltavia.tm.updater.InstallTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * Unpacks a module zip into a directory.
 */
public final class ZipExtractorHelper
{
    private ZipExtractorHelper()
    {
    }

    /**
     * Extracts every entry of zip below dir, creating dir when it is missing. While it runs, the
     * directory holds InstallTools' marker file, so an interrupted extraction is seen as an
     * incomplete installation.
     */
    public static void extractZipFileToDirectory(InstallerContext context, File zip, File dir) throws IOException
    {
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create directory " + dir.getAbsolutePath());
        File marker = new File(dir, InstallTools.MARKER_FILE);
        marker.createNewFile();
        try (ZipFile zipFile = new ZipFile(zip))
        {
            Enumeration<ZipEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName());
                if (entry.isDirectory())
                {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                IOTools.copyStream(zipFile.getInputStream(entry), new FileOutputStream(target));
            }
        }
        marker.delete();
        Util.logInfo(context, "Extracted " + zip.getAbsolutePath() + " to " + dir.getAbsolutePath());
    }
}
