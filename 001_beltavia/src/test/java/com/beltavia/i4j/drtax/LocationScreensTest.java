/*
 * Tests the data location screen and the client installer location screen, which check and store
 * the program, data and clients folders. setUp creates a folder holding one file; it stands for
 * any folder that must be refused as not empty. printed() runs next() and returns its output; the
 * expected strings show that a refusal yields the message, a newline and false. A success yields
 * just true.
 */
package com.beltavia.i4j.drtax;

import static com.beltavia.i4j.drtax.StandInFixture.context;
import static com.beltavia.i4j.drtax.StandInFixture.find;
import static com.beltavia.i4j.drtax.StandInFixture.printed;
import static com.beltavia.i4j.drtax.StandInFixture.show;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltavia.stubs.installer.StandInContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocationScreensTest
{
    @TempDir
    Path m_dir;

    private StandInContext m_ctx;

    private File m_full;

    @BeforeEach
    void setUp() throws Exception
    {
        m_ctx = context();
        m_full = Files.createDirectories(m_dir.resolve("full")).toFile();
        // The one file makes the folder count as not empty.
        Files.createFile(m_dir.resolve("full/file"));
    }

    private String path(String name)
    {
        return m_dir.resolve(name).toString();
    }

    /** The data location screen on these folders, in the installation type given; next()'s output and result. */
    private String nextOnFolders(int type, String prog, String data) throws Exception
    {
        m_ctx.setVariable("InstallationType", type);
        m_ctx.setInstallationDirectory(new File(prog));
        m_ctx.setVariable("InstallationDataPath", data);
        InstallationDataLocationScreen screen = m_ctx.attach(new InstallationDataLocationScreen());
        show(screen);
        // Returns whatever next() printed together with its result.
        return printed(screen::next);
    }

    private String message(String key, Object arg)
    {
        return m_ctx.getInstallerContext().getMessage(key, arg);
    }

    @Test
    void dataLocationStoresTheFoldersOnNextAndRegistersTheDataPath() throws Exception
    {
        m_ctx.setVariable("InstallationType", 0);
        m_ctx.setInstallationDirectory(new File(path("old")));
        m_ctx.setVariable("InstallationDataPath", path("old-data"));
        InstallationDataLocationScreen screen = m_ctx.attach(new InstallationDataLocationScreen());
        JComponent panel = show(screen);
        // The first text field opens on the current installation directory.
        assertEquals(path("old"), find(panel, JTextField.class, 0).getText());
        find(panel, JTextField.class, 0).setText(path("apps"));
        // The data folder exists but is empty, so it is accepted.
        find(panel, JTextField.class, 1).setText(Files.createDirectories(m_dir.resolve("data")).toString());
        assertTrue(screen.next());
        assertEquals(path("apps"), m_ctx.getInstallationDirectory().getPath());
        assertEquals(path("data"), m_ctx.getVariable("InstallationDataPath"));
        // The data path must be added to the response file variables.
        assertTrue(m_ctx.getResponseFileVariables().contains("InstallationDataPath"));
    }

    @Test
    void dataLocationTakesOnlyNewOrEmptyFoldersAndPlainProgramPaths() throws Exception
    {
        // A non-empty folder is refused both as the program folder and as the data folder.
        assertEquals(message("directory_not_empty", m_full.getPath()) + "\nfalse", nextOnFolders(1, m_full.getPath(), path("data")));
        assertEquals(message("directory_not_empty", m_full.getPath()) + "\nfalse", nextOnFolders(0, path("apps"), m_full.getPath()));
        String file = m_full.getPath() + "/file";
        // A plain file is refused both as the program path and as the data path.
        assertEquals(message("inst_data_location_not_a_directory", file) + "\nfalse", nextOnFolders(0, file, path("data")));
        assertEquals(message("inst_data_location_not_a_directory", file) + "\nfalse", nextOnFolders(0, path("apps"), file));
        // A non-ASCII letter in the program path is refused, while the same letter in the data
        // path on the next line is accepted and stored.
        assertEquals(message("wronginstallationpath", null) + "\nfalse", nextOnFolders(0, path("apps\u0416"), path("data")));
        assertEquals("true", nextOnFolders(1, Files.createDirectories(m_dir.resolve("empty")).toString(), path("data\u0416")));
        assertEquals(path("data\u0416"), m_ctx.getVariable("InstallationDataPath"));
    }

    @Test
    void clientInstallerLocationStoresANewOrEmptyFolderForAServerOnly() throws Exception
    {
        m_ctx.setVariable("InstallationType", 0);
        // Type 0 hides the clients folder screen, while type 1 shows it.
        assertTrue(m_ctx.attach(new ClientInstallerLocationScreen()).isHidden());
        m_ctx.setVariable("InstallationType", 1);
        m_ctx.setVariable("InstallationClientsPath", path("client"));
        ClientInstallerLocationScreen screen = m_ctx.attach(new ClientInstallerLocationScreen());
        assertFalse(screen.isHidden());
        JComponent panel = show(screen);
        assertEquals(path("client"), find(panel, JTextField.class, 0).getText());
        find(panel, JTextField.class, 0).setText(path("clients"));
        // A folder that does not yet exist is accepted and stored, and it is added to the response
        // file variables.
        assertEquals("true", printed(screen::next));
        assertEquals(path("clients"), m_ctx.getVariable("InstallationClientsPath"));
        assertTrue(m_ctx.getResponseFileVariables().contains("InstallationClientsPath"));

        m_ctx.setVariable("InstallationClientsPath", m_full.getPath());
        show(screen = m_ctx.attach(new ClientInstallerLocationScreen()));
        // A non-empty clients folder is refused with the same message as the data location screen.
        assertEquals(message("directory_not_empty", m_full.getPath()) + "\nfalse", printed(screen::next));
    }
}
