/*
 * A never-displayed step that, on moving forward, sets the selection flag of every component in
 * every year of application type "T" to the flag that says whether the tax calculation modules
 * screen is shown. Moving back changes nothing, and both hooks return true, so the screen is
 * always skipped.
 */
package com.beltavia.i4j.drtax;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.beltavia.i4j.RiagInstallerScreen;
import com.beltavia.tm.config.ApplicationType;
import com.beltavia.tm.config.ApplicationTypes;
import com.beltavia.tm.config.InstallationComponent;
import com.beltavia.tm.config.YearComponents;

import javax.swing.JComponent;

/**
 * Never shown screen that selects or deselects all modules of application type
 * "T", depending on whether the tax calculation modules screen is shown.
 * 
 */
public class ModuleTaxCalcSelectionScreen extends RiagInstallerScreen
{

    @Override
    public String getTitle()
    {
        return getI18nString("mod_taxcalc_sel_title");
    }

    @Override
    public String getSubTitle()
    {
        return getI18nString("mod_taxcalc_sel_subtitle");
    }

    @Override
    public JComponent createComponent()
    {
        FormLayout layout = new FormLayout("fill:1dlu:grow", "fill:1dlu:grow");
        PanelBuilder builder = new PanelBuilder(layout);
        builder.setBorder(Borders.DLU4_BORDER);
        builder.setOpaque(false);
        return builder.getPanel();
    }

    @Override
    public boolean isHiddenForNext()
    {
        // For example, if the screen is not to be shown this is false, and every "T" component is
        // deselected.
        boolean isSelected = Constants.isShowTaxCalcModulesScreen(getInstallerContext());
        ApplicationTypes types = ApplicationTypes.getInstance(getInstallerContext());
        ApplicationType taxcalc = types.get("T");
        for (Integer year : taxcalc.getYears())
        {
            YearComponents yc = taxcalc.getYear(year);
            for (InstallationComponent cmp : yc.getComponents())
            {
                cmp.setSelected(isSelected);
            }
        }
        return true;
    }
    
    @Override
    public boolean isHiddenForPrevious()
    {
        // Nothing is undone when going back; selections made on the forward pass stay as they are.
        return true;
    }

}
