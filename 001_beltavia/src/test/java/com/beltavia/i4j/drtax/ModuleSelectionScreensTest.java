/*
 * Runs each module selection screen against the manifest of a fresh ModuleJobs fixture, one
 * fixture per test, and checks which years and modules it selects in ApplicationTypes. Most tests
 * first call types() so that the type families exist. They then attach a single screen and drive
 * it through show, a visibility query or next, as the wizard would. Names are compared in the
 * module_year form that selected returns, and sorted is used only where the screen's order is not
 * part of the expectation.
 */
package com.beltavia.i4j.drtax;

import static com.beltavia.i4j.drtax.ModuleJobs.Y;
import static com.beltavia.i4j.drtax.ModuleJobs.find;
import static com.beltavia.i4j.drtax.ModuleJobs.selected;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltavia.i4j.RiagInstallerScreen;
import com.beltavia.tm.config.ApplicationTypes;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The module selection screens on the update server's manifest, in the order of the main-*.flow files. */
class ModuleSelectionScreensTest
{
    /**
     * JUnit gives each test a new empty folder, and the fixture's zips, server root and registered
     * installations all live below it.
     */
    @TempDir
    Path m_dir;

    /** Shows the screen as the wizard does and presses its button with this i18n key, if any. */
    private static JComponent show(RiagInstallerScreen s, String buttonKey)
    {
        JComponent c = s.createComponent();
        s.willActivate();
        if (buttonKey != null)
            find(c, JButton.class, s.getI18nString(buttonKey)).doClick();
        return c;
    }

    @Test
    void applicationTypesScreenSetsWhichFamiliesAreShown() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, false).manifest())
        {
            Constants.setAdvancedSelectionMode(f.ic, true);
            ApplicationTypesSelectionScreen s = f.attach(new ApplicationTypesSelectionScreen());
            JComponent c = show(s, null);
            ApplicationTypes types = ApplicationTypes.getInstance(f.ic);
            // Two ZH zips have type N, for Y-1 and Y, and the years come newest first.
            assertEquals(asList(Y, Y - 1), types.get("N").getYears());
            // Installation type 0 takes the mandatory modules marked server='false' or left
            // unmarked, so the server ones are absent.
            assertEquals(asList("DrTax3_1", "DrTaxCore2_1", "H2Skin_1", "Reporting_1"), sorted(selected(types.get("System.Mandatory"))));
            JCheckBox jp = find(c, JCheckBox.class, s.getI18nString("app_type_sel_jp"));
            // The JP checkbox starts enabled but unticked; ticking it and pressing Next sets only
            // the JP flag.
            assertTrue(jp.isEnabled() && !jp.isSelected());
            jp.setSelected(true);
            assertTrue(s.next());
            assertTrue(Constants.isShowJPModulesScreen(f.ic));
            assertFalse(Constants.isShowNPModulesScreen(f.ic) || Constants.isShowLaModulesScreen(f.ic));

            // With advanced mode off, the screen hides itself and clears the JP flag set above.
            Constants.setAdvancedSelectionMode(f.ic, false);
            assertTrue(f.attach(new ApplicationTypesSelectionScreen()).isHidden());
            assertFalse(Constants.isShowJPModulesScreen(f.ic));
        }
    }

    @Test
    void npScreenSelectsTheModulesOfTheShownYear() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, false).manifest())
        {
            ApplicationTypes types = f.types();
            JComponent c = show(f.attach(new ModuleNPSelectionScreen()), "mod_np_sel_selectAll");
            // The year box defaults to the current year, and Select All picks only that year's ZH,
            // not the one for Y-1.
            assertEquals(Y, find(c, JComboBox.class, null).getSelectedItem());
            assertEquals(asList("ZH_" + Y), selected(types.get("N")));
        }
    }

    @Test
    void jpScreenSelectsTheModulesOfTheShownYear() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, false).manifest())
        {
            f.types();
            show(f.attach(new ModuleJPSelectionScreen()), "mod_jp_sel_selectAll");
            assertEquals(asList("ZH_" + Y), selected(ApplicationTypes.getInstance(f.ic).get("J")));
        }
    }

    @Test
    void laScreenPreselectsLastYearOn() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, false).manifest())
        {
            ApplicationTypes types = f.types();
            show(f.attach(new ModuleLASelectionScreen()), null);
            // LA exists for Y-2, Y-1 and Y, and the screen preselects the newest two in this
            // order; the list is compared unsorted.
            assertEquals(asList("LA_" + Y, "LA_" + (Y - 1)), selected(types.get("L")));
        }
    }

    @Test
    void mwstScreenPreselectsThisYearOn() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, false).manifest())
        {
            ApplicationTypes types = f.types();
            show(f.attach(new ModuleMwstSelectionScreen()), null);
            // MWST exists for year 5, Y-1 and Y, but only the current year is preselected.
            assertEquals(asList("MWST_" + Y), selected(types.get("Mwst.Assistant")));
        }
    }

    @Test
    void taxCalcScreenFollowsItsFamilyChoice() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, false).manifest())
        {
            ApplicationTypes types = f.types();
            ModuleTaxCalcSelectionScreen s = f.attach(new ModuleTaxCalcSelectionScreen());
            // isHiddenForNext reads the flag, so setting it after attaching still counts; clearing
            // it and asking again removes the selection.
            Constants.setShowTaxCalcModulesScreen(f.ic, true);
            assertTrue(s.isHiddenForNext());
            assertEquals(asList("TAXCALC_" + Y), selected(types.get("T")));
            Constants.setShowTaxCalcModulesScreen(f.ic, false);
            s.isHiddenForNext();
            assertEquals(0, selected(types.get("T")).size());
        }
    }

    @Test
    void hiddenScreenSelectsTheServerInstallerModule() throws Exception
    {
        // Installation type 1 makes the server's mandatory set apply. The hidden screen also adds
        // the module named by ServerInstallerModule, which the module list lacks.
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 1, false).manifest())
        {
            ApplicationTypes types = f.types();
            assertTrue(f.attach(new ModuleHiddenSelectionScreen()).isHiddenForNext());
            assertTrue(selected(types.get("Special.Hidden")).contains("DrTaxCHSrvInstaller_1"));
            assertEquals(asList("DrTaxCHSrvInstaller_1", "DrTaxServer3_1", "PostgresSkin2_1", "Reporting_1"), sorted(selected(types.get("System.Mandatory"))));
        }
    }

    @Test
    void hiddenModulesFollowTheirPerYearRules() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, false).manifest())
        {
            ApplicationTypes types = f.types();
            // These are the user choices that the hidden rules react to.
            types.get("N").getYear(Y).getModule("ZH").setSelected(true);
            types.get("Mwst.Assistant").getYear(5).getModule("MWST").setSelected(true);
            ModuleHiddenSelectionScreen hidden = f.attach(new ModuleHiddenSelectionScreen());
            hidden.isHiddenForNext();
            // With the current ZH chosen, KL_Y joins the hidden set. After type N is cleared and
            // TAXCALC chosen instead, KL drops out, while CHTaxData_Y, ConverterMwst and the form
            // module stay.
            assertEquals(asList("CHTaxData_" + Y, "ConverterMwst_1", "KL_" + Y, "SnapformModule_1"), sorted(selected(types.get("Special.Hidden"))));

            types.get("N").unselectAll();
            types.get("T").getYear(Y).getModule("TAXCALC").setSelected(true);
            hidden.isHiddenForNext();
            assertEquals(asList("CHTaxData_" + Y, "ConverterMwst_1", "SnapformModule_1"), sorted(selected(types.get("Special.Hidden"))));
        }
        // Media mode in a subfolder, so its zips don't mix with the web-mode files above. With no
        // user choice it also selects CHTaxData_2008 and all three LA years.
        try (ModuleJobs f = new ModuleJobs(m_dir.resolve("cd").toFile(), 0, true).manifest())
        {
            ApplicationTypes types = f.types();
            f.attach(new ModuleHiddenSelectionScreen()).isHiddenForNext();
            assertEquals(asList("CHTaxData_2008", "CHTaxData_" + Y, "ConverterMwst_1", "KL_" + Y, "SnapformModule_1"),
                    sorted(selected(types.get("Special.Hidden"))));
            assertEquals(3, selected(types.get("L")).size());
        }
    }

    @Test
    void sfScreenPreselectsTheFormModuleAndTurnsAdvancedModeOn() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, false).manifest())
        {
            ModuleSFSelectionScreen s = f.attach(new ModuleSFSelectionScreen());
            // types() is not called first: isHiddenForNext builds the types itself, turns advanced
            // mode on and selects only the form module beside the four standalone mandatory
            // modules.
            assertTrue(s.isHiddenForNext());
            ApplicationTypes types = ApplicationTypes.getInstance(f.ic);
            assertTrue(Constants.isAdvancedSelectionMode(f.ic));
            assertEquals(asList("SnapformModule_1"), selected(types.get("Special.Hidden")));
            assertEquals(4, selected(types.get("System.Mandatory")).size());
            assertEquals(0, selected(types.get("N")).size());
            // Going back undoes both: the types are emptied and advanced mode is off again.
            assertTrue(s.isHiddenForPrevious());
            assertTrue(types.isEmpty() && !Constants.isAdvancedSelectionMode(f.ic));
        }
    }

    private static List<String> sorted(List<String> names)
    {
        // Sorts in place and returns the same list.
        Collections.sort(names);
        return names;
    }
}
