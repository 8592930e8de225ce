/*
 * Tests reading and writing the client setup file: a version 1 file with a server name and port, a
 * version 2 file with a full url, and the files the loader must refuse with a SAXException. Each
 * test writes its XML into a temporary directory and loads it with ClientSetupConfiguration.
 */
package com.beltavia.i4j.drtax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

class ClientSetupConfigurationTest
{
    @TempDir
    Path m_dir;

    private File write(String xml) throws Exception
    {
        File file = m_dir.resolve("setup_configuration.xml").toFile();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    void loadsVersionOneAndSavesItAsVersionTwo() throws Exception
    {
        File file = write("<setup version=\"1\"><server-connection name=\"tax-server\" port=\"8443\"/>"
                + "<net-client relpath=\"../../clients\"/></setup>");

        ClientSetupConfiguration config = new ClientSetupConfiguration(file);
        // Version 1 has no url attribute, so the url is built from the name and the port with the
        // https scheme.
        assertEquals("https://tax-server:8443", config.getUrl());
        assertEquals("../../clients", config.getNetClientDir());

        // The saved file is read back from the same path, so the url and the client path must
        // survive the rewrite.
        config.saveConfiguration(file);
        ClientSetupConfiguration reread = new ClientSetupConfiguration(file);
        assertEquals("https://tax-server:8443", reread.getUrl());
        assertEquals("../../clients", reread.getNetClientDir());
    }

    @Test
    void loadsVersionTwo() throws Exception
    {
        ClientSetupConfiguration config = new ClientSetupConfiguration(write(
                "<setup version=\"2\"><server-connection url=\"https://srv:9443/app\"/><net-client relpath=\"nc\"/></setup>"));

        assertEquals("https://srv:9443/app", config.getUrl());
        assertEquals("nc", config.getNetClientDir());
    }

    @Test
    void refusesANewerVersionAndAMissingUrl() throws Exception
    {
        // A version above 2 is refused, and so is version 2 without a url attribute.
        assertThrows(SAXException.class, () -> new ClientSetupConfiguration(write(
                "<setup version=\"3\"><server-connection url=\"https://srv\"/><net-client relpath=\"nc\"/></setup>")));
        assertThrows(SAXException.class, () -> new ClientSetupConfiguration(write(
                "<setup version=\"2\"><server-connection/><net-client relpath=\"nc\"/></setup>")));
    }
}
