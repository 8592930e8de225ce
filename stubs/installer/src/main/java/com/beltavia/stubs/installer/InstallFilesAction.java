// Stand-in for the install4j installer: its "Install files" action, which lays the distribution tree into the installation directory.
package com.beltavia.stubs.installer;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Creates the installation directory and its .install4j folder and copies the distribution tree (property
 * source, a folder; ${installer:..} is replaced) into it, registering each copied file for uninstall, as
 * install4j's Install files action does with the project's files. It also creates the folders outside the
 * installation directory that the distribution tree installs into (property folders, comma-separated;
 * ${installer:..} is replaced). Rollback deletes what it created, the last first.
 */
public class InstallFilesAction extends AbstractInstallAction {
    private File source;
    private String[] folders;
    private final Deque<File> created = new ArrayDeque<>();

    public void setSource(File source) { this.source = source; }

    public void setFolders(String[] folders) { this.folders = folders; }

    @Override
    public boolean install(InstallerContext context) {
        try {
            File dir = context.getInstallationDirectory();
            mkdirs(new File(dir, ".install4j"));
            if (folders != null) for (String f : replaceVariables(folders)) mkdirs(new File(f));
            if (source != null) copy(replaceVariables(source), dir, context);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void mkdirs(File dir) {
        if (dir == null || dir.exists()) return;
        mkdirs(dir.getParentFile());
        if (dir.mkdir()) created.push(dir);
    }

    private void copy(File from, File to, InstallerContext context) throws IOException {
        File[] children = from.listFiles();
        if (children == null) throw new IOException("Not a folder: " + from);
        mkdirs(to);
        for (File f : children) {
            File t = new File(to, f.getName());
            if (f.isDirectory()) {
                copy(f, t, context);
            } else {
                boolean existed = t.exists();
                Files.copy(f.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                if (!existed) created.push(t);
                context.registerUninstallFile(t);
            }
        }
    }

    @Override
    public void rollback(InstallerContext context) {
        while (!created.isEmpty()) created.pop().delete();
    }
}
