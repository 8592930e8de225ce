/*
 * Checks that, away from Windows, the firewall port actions and WindowsFirewallManager report
 * false without failing. The open action reads its port from ${installer:ServerPort}. The close
 * action runs through the uninstaller context, and rollback after a failed open must not throw.
 * The test is skipped on Windows by assumeFalse.
 */
package com.beltavia.i4j.tm;

import static com.beltavia.i4j.drtax.StandInFixture.context;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.beltavia.i4j.utils.WindowsFirewallManager;
import com.beltavia.i4j.utils.WindowsFirewallManager.Protocol;
import com.beltavia.stubs.installer.StandInContext;
import com.install4j.api.Util;

import org.junit.jupiter.api.Test;

class WindowsFirewallPortActionsTest
{
    @Test
    void offWindowsTheActionsReportFailureWithoutTheFirewallLibrary() throws Exception
    {
        assumeFalse(Util.isWindows());
        StandInContext ctx = context();
        // The variable is set before the port expression is given, so the expression resolves to
        // 14673 when install runs.
        ctx.setVariable("ServerPort", 14673);
        WindowsOpenFirewallPortAction open = ctx.attach(new WindowsOpenFirewallPortAction());
        open.setPort("${installer:ServerPort}");
        open.setPortName("Beltavia Tax Server");
        assertFalse(open.install(ctx.getInstallerContext()));
        open.rollback(ctx.getInstallerContext());

        WindowsCloseFirewallPortAction close = ctx.attach(new WindowsCloseFirewallPortAction());
        close.setPort("${installer:ServerPort}");
        assertFalse(close.uninstall(ctx.getUninstallerContext()));

        // Each manager call answers false on its own, so opening, querying and closing all fail
        // the same way.
        WindowsFirewallManager manager = new WindowsFirewallManager();
        assertFalse(manager.openFirewallPort(14673, Protocol.TCP, "Beltavia Tax Server"));
        assertFalse(manager.isPortOpened(14673, Protocol.TCP));
        assertFalse(manager.closeFirewallPort(14673, Protocol.TCP));
    }
}
