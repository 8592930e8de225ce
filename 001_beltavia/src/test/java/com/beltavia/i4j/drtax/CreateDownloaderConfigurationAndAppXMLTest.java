/*
 * Runs the downloader installation flow unattended, twice, into a temporary directory and checks
 * what it writes. The first run must produce a configuration.xml whose lib-location is the
 * canonical lib folder beside it, and an app.xml properties file that points at that configuration
 * under the module name UpdateDownloader. The second run checks that an edited configuration is
 * kept and not rewritten.
 */
package com.beltavia.i4j.drtax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltavia.stubs.installer.StandInContext.Mode;
import com.beltavia.stubs.installer.StandInInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreateDownloaderConfigurationAndAppXMLTest
{
    @TempDir
    Path m_dir;

    /** Runs stubs/flows/downloader.flow unattended into m_dir/apps and m_dir/data. */
    private int runFlow() throws Exception
    {
        Map<String, String> vars = new HashMap<>();
        vars.put("CustomizedProgramPath", m_dir.resolve("apps").toString());
        vars.put("CustomizedDataPath", m_dir.resolve("data").toString());
        // The flow file is resolved against the working directory; run must return 0, which the
        // asserts expect on success.
        return StandInInstaller.load(new File("../stubs/flows/downloader.flow"), vars).run(Mode.UNATTENDED);
    }

    @Test
    void downloaderFlowWritesConfigurationAndAppXmlAndKeepsAnEditedConfiguration() throws Exception
    {
        File config = m_dir.resolve("data/configuration.xml").toFile();

        assertEquals(0, runFlow());
        String xml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<lib-location>" + new File(config.getParentFile(), "lib").getCanonicalPath() + "</lib-location>"));
        Properties app = new Properties();
        try (FileInputStream in = new FileInputStream(m_dir.resolve("apps/app.xml").toFile()))
        {
            app.loadFromXML(in);
        }
        assertEquals(config.getCanonicalPath(), app.getProperty("CONFIGURATION_0"));
        assertEquals("UpdateDownloader", app.getProperty("MODULE_NAME"));

        // The empty <download-path/> element is filled in before the flow runs again, and the
        // edited value must still be there afterwards.
        Files.write(config.toPath(), xml.replace("<download-path/>", "<download-path>/dl</download-path>").getBytes(StandardCharsets.UTF_8));
        assertEquals(0, runFlow());
        assertTrue(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).contains("<download-path>/dl</download-path>"));
    }
}
