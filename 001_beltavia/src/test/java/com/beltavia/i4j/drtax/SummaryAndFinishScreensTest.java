/*
 * Tests the main installer's summary, standard and finish screens against a StandInContext from
 * StandInFixture.context. Each test sets installer variables, builds and activates a screen on the
 * event thread through show, then reads its Swing tree: the summary table's rows, how often a
 * screen calls goForward and whether it hides for Previous, or the finish screen's title, labels
 * and checkbox. The summary helper is called several times on one context, so variables set for an
 * earlier assertion still hold in later ones.
 */
package com.beltavia.i4j.drtax;

import static com.beltavia.i4j.drtax.StandInFixture.context;
import static com.beltavia.i4j.drtax.StandInFixture.countGoForward;
import static com.beltavia.i4j.drtax.StandInFixture.find;
import static com.beltavia.i4j.drtax.StandInFixture.show;
import static com.beltavia.i4j.drtax.StandInFixture.visibleLabels;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltavia.stubs.installer.StandInContext;
import com.install4j.api.Util;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.platform.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class SummaryAndFinishScreensTest
{
    /** The summary's rows as "parameter=value", in the localization's words. */
    private static List<String> summary(StandInContext ctx, int type) throws Exception
    {
        // Each call sets the installation type and the three folders again, overwriting what an
        // earlier call on the same context set; all other variables stay as they were.
        ctx.setVariable("InstallationType", type);
        ctx.setInstallationDirectory(new File("/srv/beltavia/apps"));
        ctx.setVariable("InstallationDataPath", "/srv/beltavia/data");
        ctx.setVariable("InstallationClientsPath", "/srv/beltavia/client");
        // The first JTable in layout order is taken as the summary; column 0 holds the parameter's
        // label and column 1 its value, joined as "label=value".
        JTable table = find(show(ctx.attach(new PreInstallationSummaryScreen())), JTable.class, 0);
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < table.getRowCount(); r++)
            rows.add(table.getValueAt(r, 0) + "=" + table.getValueAt(r, 1));
        return rows;
    }

    @Test
    void summaryListsTheSettingsOfTheInstallationType() throws Exception
    {
        StandInContext ctx = context();
        ctx.setVariable("DBType", "PostgreSQL Server");
        ctx.setVariable("ServerPort", 14673);
        ctx.setVariable("PostgreSQLHostName", "db.example");
        ctx.setVariable("PostgreSQLDatabaseName", "taxdb");
        // Type 1 gives the server rows: DBType "PostgreSQL Server" is shown as "PostgreSQL", and
        // the PostgreSQL port reads 5432 although no variable for it is set here.
        assertEquals("[Installation type=Server, Program folder=/srv/beltavia/apps, Data folder=/srv/beltavia/data, "
                + "Network client installers folder=/srv/beltavia/client, Database=PostgreSQL, HTTPS port=14673, "
                + "PostgreSQL server name=db.example, PostgreSQL port=5432, PostgreSQL database=taxdb]", summary(ctx, 1).toString());

        // These variables only show up in the standalone summary below; the server rows asserted
        // above contain none of them.
        ctx.setVariable("sys.programGroupName", "Beltavia Tax");
        ctx.setVariable("sys.programGroupAllUsers", false);
        ctx.setVariable("createDesktopLinkAction", true);
        // The program group rows depend on the user's rights: with full admin rights the group
        // name and an all-users flag appear, without them only "Create program group=No".
        String group = UserInfo.hasFullAdminRights() ? "Program group=Beltavia Tax, For all users=No" : "Create program group=No";
        // Type 0 drops the client folder and database rows; the quick launch row is expected only
        // on Windows.
        assertEquals("[Installation type=Standalone, Program folder=/srv/beltavia/apps, Data folder=/srv/beltavia/data, "
                + group + ", Create desktop icon=Yes" + (Util.isWindows() ? ", Create quick launch icon=No]" : "]"), summary(ctx, 0).toString());
        // With the program group disabled, "Create program group=No" is expected whatever the
        // admin rights, so a contains check covers both cases.
        ctx.setVariable("sys.programGroupDisabled", true);
        assertTrue(summary(ctx, 0).contains("Create program group=No"));
    }

    @Test
    void standardScreensPassOverThemselvesInAnExpressInstaller() throws Exception
    {
        // Both values of the ExpressInstaller compiler variable are tried, each with a fresh
        // context.
        for (String express : new String[] {"0", "1"})
        {
            StandInContext ctx = context("ExpressInstaller", express);
            for (InstallerScreen screen : new InstallerScreen[] {new CustomizedStandardProgramGroupScreen(), new CustomizedAdditionalConfirmationsScreen()})
            {
                // countGoForward swaps the screen's context for a counting proxy after attach, so
                // only goForward calls made while show runs are counted.
                int[] forward = countGoForward(ctx, ctx.attach(screen));
                show(screen);
                // In an express installer each screen advances exactly once while activating and
                // is hidden for Previous; otherwise it neither advances nor hides.
                assertEquals(express.equals("1") ? 1 : 0, forward[0], screen.getClass().getSimpleName());
                assertEquals(express.equals("1"), screen.isHiddenForPrevious(), screen.getClass().getSimpleName());
            }
        }
    }

    @Test
    void serverFinishNamesTheServerModuleAndStoresTheServiceChoice() throws Exception
    {
        StandInContext ctx = context("SERVER_MODULE_NAME", "Beltavia Tax Server");
        ServerFinishScreen screen = ctx.attach(new ServerFinishScreen());
        JComponent panel = show(screen);
        // The system picks the instruction message key's suffix and the word in the checkbox:
        // "daemon" on macOS, "service" elsewhere.
        String os = Util.isWindows() ? "windows" : Util.isMacOS() ? "mac" : "unix";
        // Title and instruction are compared with the context's own localized messages, given the
        // module name as argument, so the test does not fix their wording.
        assertEquals(ctx.getInstallerContext().getMessage("FinishedHeadingLabel", "Beltavia Tax Server"), screen.getTitle());
        assertTrue(visibleLabels(panel).contains(ctx.getInstallerContext().getMessage("server_finish_instruction_" + os, "Beltavia Tax Server")));
        JCheckBox start = find(panel, JCheckBox.class, 0);
        assertEquals("Start the Beltavia Tax Server " + (os.equals("mac") ? "daemon" : "service") + " now", start.getText());
        // The start checkbox begins selected; after unticking it, next must succeed and store
        // false in startServiceAction.
        assertTrue(start.isSelected());
        start.setSelected(false);
        assertTrue(screen.next());
        assertEquals(false, ctx.getVariable("startServiceAction"));
    }
}
