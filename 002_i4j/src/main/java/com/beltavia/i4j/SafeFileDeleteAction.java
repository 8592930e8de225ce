/*
 * Removes the browser plugin DLLs listed in a fixed table from the installation directory. For
 * each one that exists but cannot be deleted, a warning naming the owning application is shown; OK
 * retries the delete, and any other answer makes the action fail and stops processing the
 * remaining entries.
 */
package com.beltavia.i4j;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;

import javax.swing.JOptionPane;

public class SafeFileDeleteAction extends DefaultInstallAction {

  /**
   * Paths are relative to the installation directory; the second value fills {0} of the
   * SetupAppRunningError text.
   */
  private static final DeleteInfo[] info = new DeleteInfo[] {
      new DeleteInfo("Viewer/bin/lib/SFVPlugInIE_x86.dll", "Internet Explorer"), new DeleteInfo("Viewer/bin/lib/SFVPlugInIE_x64.dll", "Internet Explorer"),
      new DeleteInfo("Viewer/bin/lib/SFVPlugInMZ_x86.dll", "Internet Browser"), new DeleteInfo("Viewer/bin/lib/SFVPlugInMZ_x64.dll", "Internet Browser") };

  /**
   * Button labels are resolved once, when the action object is built.
   */
  private String m_strOK = getI18nString("ButtonOK");
  private String m_strCancel = getI18nString("ButtonCancel");

  public SafeFileDeleteAction() {
  }

  public boolean install(InstallerContext ctx) throws UserCanceledException {
    for (int i = 0; i < info.length; i++) {
      if (!deleteFile(ctx, info[i])) {
        return false;
      }
    }
    return true;
  }

  public boolean deleteFile(InstallerContext ctx, DeleteInfo di) throws UserCanceledException {
    // An entry without a file name counts as done.
    if (di.getFileName() == null) {
      return true;
    }

    File fileToDelete = new File(ctx.getInstallationDirectory(), di.getFileName());
    if (!fileToDelete.exists()) {
      return true;
    }

    String message = getI18nString("SetupAppRunningError", new Object[] { di.getAppName() });

    boolean deleted = false;
    while (!deleted) {
      deleted = fileToDelete.delete();

      if (!deleted) {
        int res = Util.showOptionDialog(message, new String[] { m_strOK, m_strCancel }, JOptionPane.WARNING_MESSAGE);

        // Only index 0, the OK button, loops back to retry; Cancel or any other dialog result ends
        // with false.
        if (res != 0) {
          return false;
        }
      }
    }
    return true;
  }

  static class DeleteInfo {
    private String m_fileName;
    private String m_appName;
    
    public DeleteInfo(String fileName, String appName) {
      m_fileName = fileName;
      m_appName = appName;
    }

    /**
     * @return the fileName
     */
    String getFileName() {
      return m_fileName;
    }

    /**
     * @return the appName
     */
    String getAppName() {
      return m_appName;
    }
    
  }

}
