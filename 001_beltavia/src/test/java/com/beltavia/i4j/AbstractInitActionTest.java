/*
 * Tests how the server and standalone initialization actions choose the program, data and clients
 * folders. The helper stores an earlier installation of a given type, runs the action and joins
 * the three resulting folders with spaces, so each case is a single comparison.
 */
package com.beltavia.i4j;

import static com.beltavia.i4j.drtax.StandInFixture.context;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltavia.i4j.drtax.InitServerInstallation;
import com.beltavia.i4j.drtax.InitStandaloneInstallation;
import com.beltavia.i4j.persistence.PersistenseManager;
import com.beltavia.stubs.installer.StandInContext;
import com.install4j.api.actions.InstallAction;
import com.install4j.runtime.installer.platform.UserInfo;

import java.io.File;

import org.junit.jupiter.api.Test;

class AbstractInitActionTest
{
    /** Stores an earlier installation of the type, then runs the action; returns program, data and clients folders. */
    private static String folders(StandInContext ctx, int storedType, InstallAction action) throws Exception
    {
        PersistenseManager pm = PersistenseManager.getPersistenseManager(ctx.getInstallerContext());
        pm.setInstallationType(storedType);
        pm.setInstallationDir("/stored/apps");
        pm.setDataDir("/stored/data");
        pm.setClientsDir("/stored/client");
        assertTrue(ctx.attach(action).install(ctx.getInstallerContext()));
        return ctx.getInstallationDirectory() + " " + ctx.getVariable("InstallationDataPath") + " " + ctx.getVariable("InstallationClientsPath");
    }

    @Test
    void foldersComeFromTheCommandLineThenAnInstallationOfTheSameTypeThenTheDefault() throws Exception
    {
        StandInContext ctx = context();
        ctx.setVariable("CustomizedProgramPath", "/cmd/apps");
        ctx.setVariable("CustomizedDataPath", "/cmd/data");
        ctx.setVariable("CustomizedClientPath", "/cmd/client");
        assertEquals("/cmd/apps /cmd/data /cmd/client", folders(ctx, 1, new InitServerInstallation()));

        // A fresh context has no command-line variables, so the stored type-1 installation
        // supplies all three folders.
        assertEquals("/stored/apps /stored/data /stored/client", folders(context(), 1, new InitServerInstallation()));

        // With only a type-0 installation stored, the server action uses the default folders under
        // /opt when it has full admin rights, otherwise under the user's home.
        String base = UserInfo.hasFullAdminRights() ? "/opt" : System.getProperty("user.home");
        assertEquals(String.format("%1$s/Beltavia/server %1$s/Beltavia/data %1$s/Beltavia/client", base),
                folders(context(), 0, new InitServerInstallation()));
    }

    @Test
    void standaloneInitSetsItsTypeOrSkipsAnotherOne() throws Exception
    {
        StandInContext ctx = context();
        ctx.setVariable("InstallationType", 1);
        InitStandaloneInstallation checking = new InitStandaloneInstallation();
        checking.setCheckInstallationType(true);
        File before = ctx.getInstallationDirectory();
        // With the type check on and InstallationType already 1, the action keeps the installation
        // directory and sets no data or clients path, which read back as null.
        assertEquals(before + " null null", folders(ctx, 0, checking));

        // Without the check, the standalone action takes the stored program and data folders, sets
        // no clients path and sets InstallationType to 0.
        assertEquals("/stored/apps /stored/data null", folders(ctx, 0, new InitStandaloneInstallation()));
        assertEquals(0, ctx.getVariable("InstallationType"));
    }
}
