/*
 * Writes a module descriptor string as UTF-8 into one of two fixed files of a library directory,
 * the client's or the server's, creating the directory first; an existing file is overwritten.
 */
package com.beltavia.tm.bootstrap.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes the main module descriptors the launcher starts from: lib/ClientMainModule.dat and
 * lib/ServerMainModule.dat, each holding one module descriptor ("$module:id:year:type").
 */
public abstract class AbstractLauncher
{
    private static final String CLIENT_DESCRIPTOR_FILE = "ClientMainModule.dat";
    private static final String SERVER_DESCRIPTOR_FILE = "ServerMainModule.dat";

    public static void saveClientDescriptor(File libDir, String descriptor) throws IOException
    {
        saveDescriptor(new File(libDir, CLIENT_DESCRIPTOR_FILE), descriptor);
    }

    public static void saveServerDescriptorFile(File libDir, String descriptor) throws IOException
    {
        saveDescriptor(new File(libDir, SERVER_DESCRIPTOR_FILE), descriptor);
    }

    private static void saveDescriptor(File file, String descriptor) throws IOException
    {
        // The result of mkdirs is not checked: when the directory cannot be created, the failure
        // shows up only as the IOException from the write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), descriptor.getBytes(StandardCharsets.UTF_8));
    }
}
