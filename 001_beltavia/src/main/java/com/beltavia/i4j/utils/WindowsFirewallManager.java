/*
 * Opens, closes and queries Windows firewall port rules through native methods in a DLL, which is
 * unpacked from the classpath to a temp file and loaded once per JVM. The constructor triggers the
 * load. On another platform, or after a failed load, the static flag stays false and every public
 * method returns false without calling native code.
 */
package com.beltavia.i4j.utils;

import com.exe4j.runtime.util.FileUtil;
import com.install4j.api.Util;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Class WindowsFirewallManager is a wrapper of native code,
 * which performs all necessary actions to configure
 * rules of Windows firewall.
 */
public class WindowsFirewallManager {
 
    /**
     * TCP and UDP carry their IP protocol numbers, 6 and 17; every constant's value is passed to
     * the native methods unchanged.
     */
    public enum Protocol {
        TCP(6),
        UDP(17),
        ANY(256);
        
        private final int m_value;
        
        Protocol(int value) {
            m_value = value;
        }
        
        public int getValue() {
            return m_value;
        }
    }
    
    // native methods
    private native long openPort0(final int portNumber, final int protocolValue, final String portName);
    private native long closePort0(final int portNumber, final int protocolValue);
    private native boolean isPortOpened0(final int portNumber, final int protocolValue);
    
    public WindowsFirewallManager() {
        loadNativeLibrary();
    }
    
    /**
     * It is static, so the library loads at most once however many instances exist, and it is set
     * only after System.load succeeds.
     */
    private static boolean m_libraryLoaded = false;
    
    private synchronized void loadNativeLibrary() {
        if (m_libraryLoaded || !Util.isWindows()) {
            return;
        }
        
        // delete previously extracted dll
        cleanUp();
        
        // The DLL depends on the JVM architecture: an os.arch of amd64 looks for
        // FirewallTools_amd64.dll under /resources/native/.
        String dllName = "FirewallTools_" + System.getProperty("os.arch") + ".dll";
        String dllResourcePath = "/resources/native/" + dllName;
        
        InputStream is = getClass().getResourceAsStream(dllResourcePath);
        if (is != null) {
            try {
                // The temp name starts with FirewallTools and ends in .dll, the pattern cleanUp
                // deletes, so later loads remove earlier copies. System.load needs the absolute
                // path that getCanonicalPath gives.
                File tempDll = File.createTempFile("FirewallTools", ".dll");
                FileUtil.extractFile(is, tempDll, 0, null, true);
                System.load(tempDll.getCanonicalPath());
                // delete file on JVM exit
                tempDll.deleteOnExit();
                m_libraryLoaded = true;
            } catch (Throwable e) {
                // Throwable is caught so that an UnsatisfiedLinkError only gets logged and leaves
                // the flag false.
                Util.logError(this, "Failed to load native library - " + e.toString());
            }
        } else {
            Util.logError(this, "Library " + dllName + " not found");
        }
    }
    
    private void cleanUp() {
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        File[] candidates = tmpDir.listFiles((dir, name) -> name.startsWith("FirewallTools") && name.endsWith(".dll"));
        for (int i = 0; i < candidates.length; i++) {
           try {
               // Failures are ignored, so one undeletable file stops neither the loop nor the
               // load.
               Files.delete(candidates[i].toPath());
           } catch (Exception e) {
           }
       }
    }
    
    public boolean openFirewallPort(final int portNumber, final Protocol protocol, final String portName) {
        if (m_libraryLoaded) {
            long status = openPort0(portNumber, protocol.getValue(), portName);
            // Zero means success. Any other status is logged in upper-case hex, so 255 appears as
            // 0xFF, and false is returned.
            if (status == 0) {
                return true;
            } else {
                Util.logInfo(this, "Failed to open firewall port with error 0x" + Long.toHexString(status).toUpperCase());
            }
        }
        return false;
    }
    
    public boolean closeFirewallPort(final int portNumber, final Protocol protocol) {
        if (m_libraryLoaded) {
            long status = closePort0(portNumber, protocol.getValue());
            if (status == 0) {
                return true;
            } else {
                Util.logInfo(this, "Failed to close firewall port with error 0x" + Long.toHexString(status).toUpperCase());
            }
        }
        return false;
    }
    
    public boolean isPortOpened(final int portNumber, final Protocol protocol) {
        if (m_libraryLoaded) {
            // A false result does not distinguish a closed port from a library that never loaded.
            return isPortOpened0(portNumber, protocol.getValue());
        }
        return false;
    }
    
}
