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

/**
 * Some I/O utilities.
 */
public class IOTools 
{
    /** Logger. */
    private static final Logger LOGGER = Logger.getLogger(IOTools.class.getName());
    
    /** Default buffer size {@value}. */
    private static final int DEFAULT_BUFSIZE = 4096;
    
    /** 64 kb {@value}. */
    private static final int SIXTYFOUR_KB = 65536;
    
    /** 1 mb {@value}. */
    private static final int ONE_MEGABYTE = 1048576;
    
    
    private IOTools()
    {
        // prevent instantiation
    }
    
    
    
    /**
     * Copies the bytes from an InputStream to an OutputStream using {@value #DEFAULT_BUFSIZE} bytes.
     * <p> 
     * Both streams are closed
     * after this method is complete. 
     *  
     * @param inputStream
     *  	the InputStream to read from, must not be null
     *  
     * @param outputStream
     * 		the OutputStream to write to
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException
    {
        copyStream(inputStream, outputStream, DEFAULT_BUFSIZE);
    }

    /**
     * Copies the bytes from the InputStream to the OutputStream using the length in <tt>bufSize</tt>.
     * <p> 
     * Both streams are closed after this method is complete. 
     *  
     * @param inputStream
     *  	the InputStream to read from, must not be null
     *  
     * @param outputStream
     * 		the OutputStream to write to
     *  
     * @param bufSize
     *      the number of bytes to work with at the same time
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream, int bufSize) throws IOException
    {
        try
        {
            // Sizes outside 1..1048576 fall back to 4096 rather than failing, e.g. 0, -1 or
            // 2097152 all become 4096.
            if (bufSize <= 0 || bufSize > ONE_MEGABYTE)
            {
                // don't allow exceptions due to invalid parameters
                bufSize = DEFAULT_BUFSIZE;
            }
            int readed;
            byte[] b = new byte[bufSize];
            // read returns -1 at end of stream, which ends the loop; with a non-empty buffer it
            // blocks until at least one byte arrives.
            while ( (readed = inputStream.read(b)) > 0)
            {
                outputStream.write(b, 0, readed);
            }
            // The flush is inside the try so a flush failure reaches the caller as IOException,
            // while close failures below are only logged.
            outputStream.flush();
        }
        finally
        {
            // Both streams are closed even when copying fails; close errors are logged, not
            // thrown, so they cannot hide the original exception.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.WARNING, "could not close inputStream", e);
                }
            }
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.WARNING, "could not close outputStream", e);
                }
            }
        }
    }
    
    /**
     * copies a stream to a file.
     * <p> 
     * OutputStream is closed.
     * 
     * @param inputStream
     *      the InputStream to read from, must not be null
     *      
     * @param file
     *      the file to write to
     * 
     * @throws IOException 
     */
    public static void copyStreamToFile(InputStream inputStream, File file) throws IOException
    {
        // The stream opened here is owned by copyStream, which closes it together with
        // inputStream.
        FileOutputStream fos = new FileOutputStream(file);
        copyStream(inputStream, fos);
    }
    
    /**
     * Reads content from InputStream and returns it as a byte array.
     * <p>
     * InputStream is closed.
     * 
     * @param inputStream
     *      the InputStream to read from, must not be null
     * @return
     *      the read bytes
     * @throws IOException
     */
    public static byte[] copyStreamToByteArray(InputStream inputStream) throws IOException
    {
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the copied
        // bytes after copyStream closes it.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        copyStream(inputStream, os);
        return os.toByteArray();
    }
    
    /**
     * Reads content from InputStream and returns a String.
     * <p>
     * InputStream is closed.
     * 
     * @param inputStream
     *      the InputStream to read from, must not be null
     * @param charsetName
     *      the character set encoding to use for String creation
     * 
     * @return
     *      the String built from the read bytes
     * @throws IOException
     * @throws UnsupportedEncodingException
     */
    public static String copyStreamToString(InputStream inputStream, String charsetName) throws IOException 
    {
        // The whole stream is read before decoding, so a multi-byte character split across buffer
        // reads is still decoded correctly.
        byte[] b = copyStreamToByteArray(inputStream);
        String str = convertByteArrayToString(b, charsetName);
        
        return str;
    }
    
    /**
     * Reads a file and stores its content in a byte array.
     * 
     * @param file
     *          the file to read
     * @return
     *          the read bytes
     */
    public static byte[] copyFileToByteArray(File file) throws IOException
    {
        FileInputStream fis = null;
        try
        {
            int len = (int)file.length();
            // The buffer is sized from the file length taken before opening; an empty file gives a
            // zero-length array and no read happens.
            byte[] buffer = new byte[len];
            
            fis = new FileInputStream(file);
            
            int read = 0;
            while (read < len)
            {
                // A single read may return fewer bytes than asked for, so the offset advances
                // until len bytes are filled.
                read += fis.read(buffer, read, len - read);
            }
            
            return buffer;
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.WARNING, "could not close inputStream for file: " + file.getAbsolutePath(), e);
                }
            }
        }
    }
    
    /**
     * Reads content from a file and returns a String.
     * 
     * @param file
     *          the file to read
     * @param charsetName
     *          the charset (encoding) to use for String creation
     * @return
     *          the String built from the file content
     * @throws IOException
     */
    public static String copyFileToString(File file, String charsetName) throws IOException
    {
        byte[] b = copyFileToByteArray(file);
        String str = convertByteArrayToString(b, charsetName);
        
        return str;
    }
    
    
    /**
     * Copies content from one file to another file.
     * 
     * @param inFile
     * 		the file to read from, must exist (ie. not be null)
     * @param outFile
     * 		the file where to copy the contents
     * 
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void copyFile(File inFile, File outFile) throws IOException
    {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try
        {
            // copyStream closes both streams itself; the closes below cover an exception before it
            // runs, e.g. outFile cannot be opened after fis is open.
            fis = new FileInputStream(inFile);
            fos = new FileOutputStream(outFile);
            
            // A 64 KB buffer (65536 bytes), well inside the 1 MB limit, means fewer read and write
            // calls for file copies.
            copyStream(fis, fos, SIXTYFOUR_KB);
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.WARNING, "could not close fileInputStream", e);
                }
            }
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.WARNING, "could not close fileOutputStream", e);
                }
            }
        }
    }
    
    /**
     * Copies a byte array to a stream. The stream is closed afterwards.
     * 
     * @param byteArray
     * @param outputStream
     * @throws IOException
     */
    public static void copyByteArrayToStream(byte[] byteArray, OutputStream outputStream) throws IOException
    {
        try
        {
            // The whole array is written in one call; a null array throws here and the stream is
            // still closed in finally.
            outputStream.write(byteArray);
            outputStream.flush();
        }
        finally
        {
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.WARNING, "could not close outputStream", e);
                }
            }
        }
    }
    
    /**
     * Copy a byte array to a file.
     * 
     * @param byteArray
     *      byte array containing the data to write
     * @param file
     *      target file
     */
    public static void copyByteArrayToFile(byte[] byteArray, File file) throws IOException
    {
        // Opening the file creates or truncates it; the stream is closed by copyByteArrayToStream.
        FileOutputStream fos = new FileOutputStream(file);
        copyByteArrayToStream(byteArray, fos);
    }
    
    /**
     * Copies the string to a stream.
     * 
     * @param string
     *      string to write
     * @param outputStream
     *      OutputStream to write to. will be closed.
     * @param charsetName
     *      the encoding of the characters for String deconstruction. can be
     *      null, in that case JVM Default charset is used
     */
    public static void copyStringToStream(String string, OutputStream outputStream, String charsetName) 
    throws IOException
    {
        // Encoding happens before the stream is used, so an unknown charset throws
        // UnsupportedEncodingException without writing to or closing outputStream.
        byte[] b = convertStringToByteArray(string, charsetName);
        copyByteArrayToStream(b, outputStream);
    }
    
    /**
     * Copies the string to a file.
     * 
     * @param string
     *      string to write
     * @param file
     *      file to write to
     * @param charsetName
     *      the encoding of the characters for String deconstruction. can be
     *      null, in that case JVM Default charset is used
     */
    public static void copyStringToFile(String string, File file, String charsetName) 
    throws IOException
    {
        // Encoding happens before the file is opened, so an unknown charset leaves an existing
        // file unchanged.
        byte[] b = convertStringToByteArray(string, charsetName);
        copyByteArrayToFile(b, file);
    }

    /**
     * Converts a string to a byte array.
     * 
     * @param string
     * 		string to deconstruct to byte array
     * @param charsetName
     * 		the charset name to use, can be <tt>null</tt>. in that case the JVM default charset is used.
     * @return
     * 		the deconstructed byte array of the string
     * @throws UnsupportedEncodingException
     */
    public static byte[] convertStringToByteArray(String string, String charsetName) 
    throws UnsupportedEncodingException
    {
        byte[] b;
        // null selects the JVM default charset, so the resulting bytes depend on the platform.
        if (charsetName == null)
        {
            b = string.getBytes();
        }
        else
        {
            b = string.getBytes(charsetName);
        }
        
        return b;
    }
    
    /**
     * Converts a byte array to a String.
     * 
     * @param byteArray
     * 		the bytes to read
     * @param charsetName
     * 		charset name to use for character creation, can be <tt>null</tt>.
     * @return
     * 		the String built from the byte array
     * @throws UnsupportedEncodingException
     */
    public static String convertByteArrayToString(byte[] byteArray, String charsetName)
    throws UnsupportedEncodingException
    {
        String string;
        // null decodes with the JVM default charset; bytes not valid in the chosen charset become
        // replacement characters instead of throwing.
        if (charsetName == null)
        {
            string = new String(byteArray);
        }
        else
        {
            string = new String(byteArray, charsetName);
        }
        return string;
    }
}
