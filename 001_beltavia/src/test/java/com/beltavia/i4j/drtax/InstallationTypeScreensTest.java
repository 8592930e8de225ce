/*
 * Tests the installation type screen and the client installation type screen on fresh contexts.
 * The type screen turns InstallationType into a selected installation component and writes the
 * type to the response file. In unattended runs the type comes from the variable, and on Next from
 * the chosen button. Anything but the integers 0 to 2 falls back to 0, and the express installer
 * forces 0 and moves on.
 */
package com.beltavia.i4j.drtax;

import static com.beltavia.i4j.drtax.StandInFixture.context;
import static com.beltavia.i4j.drtax.StandInFixture.countGoForward;
import static com.beltavia.i4j.drtax.StandInFixture.show;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltavia.stubs.installer.StandInContext;

import org.junit.jupiter.api.Test;

class InstallationTypeScreensTest
{
    private static String selected(StandInContext ctx)
    {
        // The component list's text marks the chosen component with "(selected)".
        return ctx.getInstallerContext().getInstallationComponents().toString();
    }

    private static Object installUnattended(StandInContext ctx, Object type)
    {
        ctx.setVariable("InstallationType", type);
        assertTrue(ctx.attach(new InstallationTypeScreen()).handleUnattended());
        return ctx.getVariable("InstallationType");
    }

    @Test
    void selectsTheComponentsOfTheTypeUnattendedAndOfTheButtonOnNext() throws Exception
    {
        StandInContext ctx = context();
        assertEquals(1, installUnattended(ctx, 1));
        assertEquals("[standalone, server (selected), wintools]", selected(ctx));
        assertTrue(ctx.getResponseFileVariables().contains("InstallationType"));

        ctx.setVariable("InstallationType", 2);
        InstallationTypeScreen screen = ctx.attach(new InstallationTypeScreen());
        show(screen);
        // Shown with type 2, Next stores 0, selects the standalone component and sets the database
        // type to H2.
        assertTrue(screen.next());
        assertEquals(0, ctx.getVariable("InstallationType"));
        assertEquals("H2", ctx.getVariable("DBType"));
        assertEquals("[standalone (selected), server, wintools]", selected(ctx));
    }

    @Test
    void typeCheckKeepsZeroToTwoAndResetsTheRestToTheDefault() throws Exception
    {
        StandInContext ctx = context();
        assertEquals(2, installUnattended(ctx, 2));
        // Type 2 keeps its number but selects the same standalone component as type 0.
        assertEquals("[standalone (selected), server, wintools]", selected(ctx));
        assertEquals(0, installUnattended(ctx, 7));
        // The String "1" is not taken as the integer 1 and falls back to 0.
        assertEquals(0, installUnattended(ctx, "1"));
        assertEquals(0, installUnattended(ctx, null));
    }

    @Test
    void expressInstallerTakesTheClientAndSkipsTheScreen() throws Exception
    {
        // With ExpressInstaller at "1", showing the screen moves forward once and forces type 0.
        StandInContext ctx = context("ExpressInstaller", "1");
        ctx.setVariable("InstallationType", 1);
        InstallationTypeScreen screen = ctx.attach(new InstallationTypeScreen());
        int[] forward = countGoForward(ctx, screen);
        show(screen);
        assertEquals(1, forward[0]);
        assertEquals(0, ctx.getVariable("InstallationType"));
        assertEquals("[standalone (selected), server, wintools]", selected(ctx));
        assertTrue(screen.isHiddenForPrevious());
    }

    @Test
    void clientTypeScreenStoresStandaloneOrNetworkClientAndHidesForAServer() throws Exception
    {
        StandInContext ctx = context();
        for (int type : new int[] {2, 0})
        {
            ctx.setVariable("InstallationType", type);
            ClientInstallationTypeScreen screen = ctx.attach(new ClientInstallationTypeScreen());
            show(screen);
            assertFalse(screen.isHidden());
            // Overwriting the variable after showing proves that Next stores the type of the
            // selected button, not the variable.
            ctx.setVariable("InstallationType", 4);
            assertTrue(screen.next());
            assertEquals(type, ctx.getVariable("InstallationType"));
        }
        ctx.setVariable("InstallationType", 1);
        // Type 1 hides the client type screen.
        assertTrue(ctx.attach(new ClientInstallationTypeScreen()).isHidden());
    }
}
