/*
 * Checks that ZipExtractorHelper.extractZipFileToDirectory creates the missing target folder and
 * subfolders, writes each entry's content, and leaves no InstallTools marker file after a
 * successful run. The zip builder is public and static so a zip can be made from plain strings.
 */
package com.beltavia.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.beltavia.tm.updater.InstallTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ZipExtractorHelperTest
{
    @TempDir
    Path m_dir;

    /**
     * Arguments alternate entry name and content. An odd count throws
     * ArrayIndexOutOfBoundsException at the last name, and a name with "/" makes a subfolder on
     * extraction.
     */
    public static File zip(File file, String... namesAndContents) throws IOException
    {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
        {
            for (int i = 0; i < namesAndContents.length; i += 2)
            {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                // Contents are written as UTF-8, so tests must read them back as UTF-8.
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    void extractsEveryEntryIntoANewDirectory() throws Exception
    {
        File zip = zip(m_dir.resolve("m.zip").toFile(), "module.xml", "<module/>", "UPD_META/dependencies.xml", "<dependencies/>");
        File target = m_dir.resolve("lib/2024N/m/1.0").toFile();

        // The first argument is passed as null here; only the zip and the target folder matter to
        // this test.
        ZipExtractorHelper.extractZipFileToDirectory(null, zip, target);

        assertEquals("<module/>", new String(Files.readAllBytes(new File(target, "module.xml").toPath()), StandardCharsets.UTF_8));
        assertEquals("<dependencies/>", new String(Files.readAllBytes(new File(target, "UPD_META/dependencies.xml").toPath()), StandardCharsets.UTF_8));
        // A successful extraction must not leave the marker behind, or the folder would look as if
        // its extraction had not finished.
        assertFalse(InstallTools.hasMarkerFile(target));
    }
}
