/*
 * Static stream and file helpers. Every stream copy goes through copyStream, which pumps bytes
 * through a buffer and then closes both streams, so a caller hands over ownership of any stream it
 * passes; the file variants open FileInputStream or FileOutputStream and rely on that close.
 * Conversions between bytes and String go through two helpers where a null charset name means the
 * platform default. Whole-file reads size one array from File.length() instead of buffering.
 */
package com.beltavia.i4j;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IOTools {
    private static final Logger LOGGER = Logger.getLogger(IOTools.class.getName());
    /**
     * Buffer size used when a caller gives none or one outside 1..ONE_MEGABYTE.
     */
    private static final int DEFAULT_BUFSIZE = 4096;

    /**
     * Larger buffer that copyFile uses for file-to-file copies.
     */
    private static final int SIXTYFOUR_KB = 65536;

    /**
     * Upper bound on a requested buffer; a larger request falls back to DEFAULT_BUFSIZE rather
     * than being capped.
     */
    private static final int ONE_MEGABYTE = 1048576;

    private IOTools() {
    }

    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        copyStream(inputStream, outputStream, DEFAULT_BUFSIZE);
    }

    /**
     * Copies until end of stream, flushes, then closes both streams even when the copy throws, so
     * neither stream may be used afterwards.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream, int bufferSize) throws IOException {
        try {
            // Out-of-range sizes are replaced, not clamped: 0 or 2,000,000 gives 4096, while 65536
            // is kept.
            if (bufferSize <= 0 || bufferSize > ONE_MEGABYTE) {
                bufferSize = DEFAULT_BUFSIZE;
            }
            byte buffer[] = new byte[bufferSize];

            int read;
            // The buffer holds at least one byte, so read blocks until data arrives or returns -1
            // at end.
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "could not close inputStream", e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "could not close outputStream", e);
                }
            }
        }

    }

    public static void copyStreamToFile(InputStream inputStream, File file) throws IOException {
        // No close here: copyStream closes fileOutputStream when the copy ends or fails.
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        copyStream(inputStream, fileOutputStream);
    }

    public static byte[] copyStreamToByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        copyStream(inputStream, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    public static String copyStreamToString(InputStream inputStream, String charsetName) throws IOException {
        byte[] byteArray = copyStreamToByteArray(inputStream);
        return convertByteArrayToString(byteArray, charsetName);
    }

    public static byte[] copyFileToByteArray(File file) throws IOException {
        FileInputStream fileInputStream = null;
        try {
            // The array is sized from the length at this moment; an empty file gives a zero-length
            // array and skips the loop.
            int fileSize = (int) file.length();
            byte[] byteArray = new byte[fileSize];
            fileInputStream = new FileInputStream(file);
            int read = 0;
            // read may return fewer bytes than asked, so it is called again with the offset
            // advanced until the array is full.
            while (read < fileSize) {
                read += fileInputStream.read(byteArray, read, fileSize - read);
            }
            return byteArray;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "could not close inputStream for file: " + file.getAbsolutePath(), e);
                }
            }
        }

    }

    public static String copyFileToString(File file, String charsetName) throws IOException {
        byte[] byteArray = copyFileToByteArray(file);
        return convertByteArrayToString(byteArray, charsetName);
    }

    public static void copyFile(File inFile, File outFile) throws IOException {
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = new FileInputStream(inFile);
            fileOutputStream = new FileOutputStream(outFile);
            // copyStream already closes both streams; this finally matters when opening outFile
            // throws and only the input stream is open.
            copyStream(fileInputStream, fileOutputStream, SIXTYFOUR_KB);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "could not close fileInputStream", e);
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "could not close fileOutputStream", e);
                }
            }
        }
    }

    /**
     * Deletes a file, or a directory with everything below it; a file that does not exist is
     * ignored. A symbolic link is deleted, not followed.
     */
    public static void deleteRecursively(File file) throws IOException {
        // listFiles returns null for a plain file or a directory it cannot list, so only listable
        // directories recurse; children go first because a directory must be empty to be deleted.
        File[] children = java.nio.file.Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // delete() returns false both on failure and when nothing is there; exists() tells the two
        // apart.
        if (!file.delete() && file.exists()) {
            throw new IOException("could not delete " + file.getAbsolutePath());
        }
    }

    /**
     * Writes the whole array, flushes and closes the stream, which the caller must not reuse.
     */
    public static void copyByteArrayToStream(byte[] byteArray, OutputStream outputStream) throws IOException {
        try {
            outputStream.write(byteArray);
            outputStream.flush();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "could not close outputStream", e);
                }
            }
        }

    }

    public static void copyByteArrayToFile(byte[] byteArray, File file) throws IOException {
        // Closed by copyByteArrayToStream; an existing file is truncated and overwritten.
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        copyByteArrayToStream(byteArray, fileOutputStream);
    }

    public static void copyStringToStream(String string, OutputStream outputStream, String charsetName) throws IOException {
        byte[] byteArray = convertStringToByteArray(string, charsetName);
        copyByteArrayToStream(byteArray, outputStream);
    }

    public static void copyStringToFile(String string, File file, String charsetName) throws IOException {
        byte[] byteArray = convertStringToByteArray(string, charsetName);
        copyByteArrayToFile(byteArray, file);
    }

    public static byte[] convertStringToByteArray(String string, String charsetName) throws UnsupportedEncodingException {
        byte[] byteArray;
        // A null charset name uses the JVM's default charset; an unknown name throws
        // UnsupportedEncodingException.
        if (charsetName == null) {
            byteArray = string.getBytes();
        } else {
            byteArray = string.getBytes(charsetName);
        }
        return byteArray;
    }

    public static String convertByteArrayToString(byte[] byteArray, String charsetName) throws UnsupportedEncodingException {
        String string;
        // Same charset rule as convertStringToByteArray; bytes that are invalid for the charset
        // are replaced rather than rejected.
        if (charsetName == null) {
            string = new String(byteArray);
        } else {
            string = new String(byteArray, charsetName);
        }
        return string;
    }
}
