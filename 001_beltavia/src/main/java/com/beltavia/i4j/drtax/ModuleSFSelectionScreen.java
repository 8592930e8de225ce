/*
 * Does all its work in the navigation hooks of a screen that is never displayed. Moving forward
 * assigns each manifest product to "System.Mandatory" and each manifest module to the application
 * type given by its definition. It then selects the needed hidden components, including the server
 * module for server installs, and turns on advanced selection mode. Moving back turns that mode
 * off and clears all application types, so the next forward pass rebuilds them from the manifest.
 * Both hooks return true, so the screen is always skipped.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.Util;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.beltavia.i4j.RiagInstallerScreen;
import com.beltavia.tm.config.AllModuleDefinitions;
import com.beltavia.tm.config.ApplicationType;
import com.beltavia.tm.config.ApplicationTypes;
import com.beltavia.tm.config.InstallationComponent;
import com.beltavia.tm.config.YearComponents;
import com.beltavia.updater.Module2;
import com.beltavia.updater.Product2;
import com.beltavia.updater.UpdateManifest;

import javax.swing.JComponent;

/**
 * Never shown screen that assigns the manifest's products and modules to their
 * application types and selects the required hidden modules.
 * 
 */
public class ModuleSFSelectionScreen extends RiagInstallerScreen
{

    @Override
    public String getTitle()
    {
        return "This screen should never become visible";
    }

    @Override
    public String getSubTitle()
    {
        return "If you see this, then something went wrong. Cancel installation and try again";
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
        // All selection work happens here, before returning true, because the panel itself is
        // never shown.
        updateComponentSelections();
        //enable advanced screens to be visible
        Constants.setAdvancedSelectionMode(getInstallerContext(), true);
        return true;
    }

    /**
     * Looks up the module's definition by id. An unknown id is logged, marks the installer context
     * as having an error, and throws. A definition whose appType is "USE.Module.Type" defers to
     * the type carried by the module itself.
     */
    private String getAppTypeForModule(Module2 mod)
    {
        AllModuleDefinitions.ModuleDefinition def = AllModuleDefinitions.modules().get(mod.getId());
        if (def == null)
        {
            Util.logError(mod, "Module " + mod.getId() + " is not defined");
            this.getInstallerContext().setErrorOccurred(true);
            throw new RuntimeException("Module " + mod.getId() + " is not defined");
        }
        
        if ("USE.Module.Type".equals(def.appType))
        {
			return mod.getType(); 
		}
        return def.appType;
    }

    private void updateComponentSelections()
    {
        ApplicationTypes types = ApplicationTypes.getInstance(getInstallerContext());
        UpdateManifest mft = Constants.getManifest(getInstallerContext());
        //always select all products
        ApplicationType mandatory = types.get("System.Mandatory");
        // Every product goes to the mandatory type unconditionally, with no containment check as
        // is done for modules.
        for (Product2 prd : mft.getProducts())
        {
            mandatory.addProduct(prd);
        }
        for (Module2 mod : mft.getModules())
        {
            String typeId = getAppTypeForModule(mod);
            // A module is added only if its type does not already contain it, so repeated forward
            // passes do not duplicate entries.
            if (mandatory.getId().equals(typeId))
            {
                if (!mandatory.containsModule(mod))
                {
                    mandatory.addModule(mod);
                }
                continue;
            }
        	ApplicationType appType = types.get(typeId);
        	if (!appType.containsModule(mod))
        	{
        		appType.addModule(mod);
        	}
        }
        // selection of hidden modules
        ApplicationType hidden = types.get("Special.Hidden");
        for (Integer year : hidden.getYears())
        {
            YearComponents yc = hidden.getYear(year);
            for (InstallationComponent cmp : yc.getComponents())
            {
                String componentId = cmp.getComponentName();
                // Of the hidden components in every year, only "SnapformModule" is selected; any
                // other is logged and left unchanged.
                if ("SnapformModule".equals(componentId))
                {
                    cmp.setSelected(true);
                }
                else
                {
                    Util.logInfo(this, "Unknown hidden module '" + componentId + "' is not selected");
                }
            }
        }
        //server installer requires an additional module
        boolean isServer = (Constants.getInstallationType(this.getInstallerContext()) & Constants.INSTALLATION_TYPE_SERVER)  != 0;
        // The installation type is a bit set; the server bit alone decides whether the extra
        // module is needed.
        if (isServer)
        {
            // The server module is searched only in year 1 of the hidden type, by the name in the
            // ServerInstallerModule compiler variable. If it is not found, the install ends with a
            // fatal error.
            YearComponents yc = hidden.getYear(1);
            String srvInstModule = getInstallerContext().getCompilerVariable("ServerInstallerModule");
            boolean srvInstModuleOk = false;
            for (InstallationComponent cmp : yc.getComponents()) 
            {
                if (srvInstModule.equals(cmp.getComponentName()))
                {
                    cmp.setSelected(true);
                    srvInstModuleOk = true;
                    break;
                }
            }
            if (!srvInstModuleOk)
            {
                Util.fatalError(new Exception("Server installer module '" + srvInstModule + "' is not found"));
            }
        }
    }

    @Override
    public boolean isHiddenForPrevious()
    {
        // Undoes the forward pass: advanced mode is turned off and all types are cleared, so no
        // stale assignments survive going back.
        Constants.setAdvancedSelectionMode(getInstallerContext(), false);
        ApplicationTypes types = ApplicationTypes.getInstance(getInstallerContext());
        types.clear();
        return true;
    }

}
