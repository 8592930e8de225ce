/*
 * Works out which installation components to install from the update manifest and the user's
 * earlier choices, without ever showing anything. isHiddenForNext runs updateComponentSelections
 * and returns true, so the work happens while the installer passes this screen going forward;
 * isHiddenForPrevious keeps the screen out of backward navigation. updateComponentSelections first
 * files every manifest module under an application type taken from ApplicationTypes. It then
 * selects components for CD installations and sets the "Special.Hidden" components per year from
 * the selections in types "N", "J", "T" and "Mwst.Assistant". Finally it forces the server
 * installer module for server installations.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.Util;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.beltavia.i4j.RiagInstallerScreen;
import com.beltavia.i4j.utils.DbSkinTools;
import com.beltavia.tm.config.AllModuleDefinitions;
import com.beltavia.tm.config.ApplicationType;
import com.beltavia.tm.config.ApplicationTypes;
import com.beltavia.tm.config.InstallationComponent;
import com.beltavia.tm.config.YearComponents;
import com.beltavia.updater.Module2;
import com.beltavia.updater.UpdateManifest;

import java.util.Arrays;

import javax.swing.JComponent;

public class ModuleHiddenSelectionScreen extends RiagInstallerScreen
{

	/**
	 * The title and subtitle would appear only if the screen were displayed, which isHiddenForNext
	 * and isHiddenForPrevious prevent.
	 */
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

	//this screen is hidden
	@Override
	public JComponent createComponent()
	{
		FormLayout layout = new FormLayout("fill:1dlu:grow","fill:1dlu:grow");
		PanelBuilder	builder = new PanelBuilder(layout);
		builder.setBorder(Borders.DLU4_BORDER);
		builder.setOpaque(false);
		return builder.getPanel();
	}

	@Override
	public boolean isHiddenForNext()
	{
		updateComponentSelections();
		return true;
	}

	/**
	 * Return application type for module, which should be installed. Modules from the mandatory list are always mandatory.
	 */
	private String getAppTypeForModule(Module2 mod)
	{
		// The mandatory list is split on commas without trimming, so an id matches only an exact
		// entry: with "a,b" module "b" is mandatory, with "a, b" it is not.
		String mandatoryModulesList = Constants.getMandatoryModulesList(getInstallerContext());
		if(Arrays.asList(mandatoryModulesList.split(",")).contains(mod.getId()))
		{
			return "System.Mandatory";
		}
		//look in static list for module type. If type is defined 'USE.Module.Type' then use type provided on server in manifest
		AllModuleDefinitions.ModuleDefinition def = AllModuleDefinitions.modules().get(mod.getId());
		// Modules missing from the static definitions are logged and filed as hidden rather than
		// failing the installation.
		if(def == null)
		{
			Util.logError(mod, "Module " + mod.getId() + " is not defined");
			return "Special.Hidden";
		}
		if("USE.Module.Type".equals(def.appType))
		{
			return mod.getType();
		}
		return def.appType;
	}

	/**
	 * This can run each time the installer passes forward, so every addModule is guarded by
	 * containsModule to keep a module from being added twice.
	 */
	private void updateComponentSelections()
	{
		ApplicationTypes types = ApplicationTypes.getInstance(getInstallerContext());
		UpdateManifest mft = Constants.getManifest(getInstallerContext());
		//First convert list of module definitions to application types
		ApplicationType mandatory = types.get("System.Mandatory");
		for(Module2 mod : mft.getModules())
		{
			//Handle DbSkin as mandatory if it was selected.
			//If it was not selected, then ignore.
			if(DbSkinTools.isDbSkinModule(mod))
			{
				if(DbSkinTools.isDbSkinSelected(getInstallerContext(), mod) && !mandatory.containsModule(mod))
				{
					mandatory.addModule(mod);
				}
			}
			else
			{
				String typeId = getAppTypeForModule(mod);
				// Mandatory modules go into the type object fetched above; all others are looked
				// up by the id that getAppTypeForModule returns.
				if(mandatory.getId().equals(typeId))
				{
					if(!mandatory.containsModule(mod))
					{
						mandatory.addModule(mod);
					}
				}
				else
				{
					ApplicationType appType = types.get(typeId);
					if(!appType.containsModule(mod))
					{
						appType.addModule(mod);
					}
				}

			}
		}
		if(Constants.isCDInstalltion(getInstallerContext()))
		{
			//If it is CD installation, then select all modules except the server installer module
			String srvInstModule = getInstallerContext().getCompilerVariable("ServerInstallerModule");
			for(ApplicationType type : types.values())
			{
				for(Integer year : type.getYears())
				{
					YearComponents yc = type.getYear(year);
					for(InstallationComponent cmp : yc.getComponents())
					{
						// The match is exact on the component name against the compiler variable
						// "ServerInstallerModule".
						if(!srvInstModule.equals(cmp.getComponentName()))
						{
							cmp.setSelected(true);
						}
					}
				}
			}
		}
		//Additional selection for hidden modules
		ApplicationType hidden = types.get("Special.Hidden");
		// Each component of every hidden year is decided by name, and components not listed keep
		// their current selection. "SwissTaxRates" from 2011 on and "CHTaxData" up to 2008 also
		// keep theirs, because their year test fails and they fall through to the log branch. For
		// example, "CHTaxData" for 2009 is selected when N or J has a selection for 2009, or when
		// any year of T has one.
		for(Integer year : hidden.getYears())
		{
			YearComponents yc = hidden.getYear(year);
			for(InstallationComponent cmp : yc.getComponents())
			{
				String componentId = cmp.getComponentName();
				if("SwissTaxRates".equals(componentId) && year < 2011)
				{
					cmp.setSelected(isNPJPSelectedForYear(year));
				}
				else if("CHTaxData".equals(componentId) && year > 2008)
				{
					cmp.setSelected(isNPJPSelectedForYear(year) || isTaxCalcSelected());
				}
				else if("ConverterMwst".equals(componentId))
				{
					cmp.setSelected(isMwstSelectedForYear(year));
				}
				else if("KL".equals(componentId))
				{
					cmp.setSelected(isNPJPSelectedForYear(year));
				}
				else if("MsOfficeInterface".equals(componentId))
				{
					cmp.setSelected(true);
				}
				else if("AsposeWords".equals(componentId))
				{
					cmp.setSelected(true);
				}
				else if("PdfEngine".equals(componentId))
				{
					cmp.setSelected(true);
				}
				else if("SnapformModule".equals(componentId))
				{
					cmp.setSelected(true);
				}
				else if("ISL".equals(componentId) || "ldap".equals(componentId))
				{
					//do nothing
				}
				else
				{
					Util.logInfo(this, "Unknown hidden module '" + componentId + "' is not selected");
				}
			}
		}
		//Server installation requires that server installer module is selected
		boolean isServer = (Constants.getInstallationType(getInstallerContext()) & Constants.INSTALLATION_TYPE_SERVER) != 0;
		// Only year 1 of the hidden type is searched. If no component there has the exact server
		// installer module name, the error is reported through Util.fatalError.
		if(isServer)
		{
			YearComponents yc = hidden.getYear(1);
			String srvInstModule = getInstallerContext().getCompilerVariable("ServerInstallerModule");
			boolean srvInstModuleOk=false;
			for(InstallationComponent cmp : yc.getComponents())
			{
				if(srvInstModule.equals(cmp.getComponentName()))
				{
					cmp.setSelected(true);
					srvInstModuleOk = true;
					break;
				}
			}
			if(!srvInstModuleOk)
			{
				Util.fatalError(new Exception("Server installer module '" + srvInstModule + "' is not found"));
			}
		}
	}

	/**
	 * True when type "N" has any selected component for the given year; isJPSelectedForYear does
	 * the same for "J".
	 */
	private boolean isNPSelectedForYear(Integer year)
	{
		ApplicationTypes types = ApplicationTypes.getInstance(getInstallerContext());
		ApplicationType np = types.get("N");
		YearComponents yc = np.getYear(year);
		return yc.hasSelectedComponets();
	}

	private boolean isJPSelectedForYear(Integer year)
	{
		ApplicationTypes types = ApplicationTypes.getInstance(getInstallerContext());
		ApplicationType jp = types.get("J");
		YearComponents yc = jp.getYear(year);
		return yc.hasSelectedComponets();
	}

	private boolean isMwstSelectedForYear(Integer year)
	{
		ApplicationTypes types = ApplicationTypes.getInstance(getInstallerContext());
		ApplicationType mwst = types.get("Mwst.Assistant");
		//year 1 of the hidden modules corresponds to MWST year 5
		YearComponents yc = mwst.getYear(mapMwstYear(year));
		return yc.hasSelectedComponets();
	}

	/**
	 * True as soon as any year of type "T" has a selected component, and false when the type has
	 * no years.
	 */
	private boolean isTaxCalcSelected()
	{
		ApplicationTypes types = ApplicationTypes.getInstance(getInstallerContext());
		ApplicationType taxcalc = types.get("T");
		for(Integer year : taxcalc.getYears())
		{
			YearComponents yc = taxcalc.getYear(year);
			if(yc.hasSelectedComponets())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Only year 1 is remapped, to 5; every other year passes through unchanged, so 2012 stays
	 * 2012.
	 */
	private Integer mapMwstYear(Integer year)
	{
		if(year == 1)
		{
			return 5;
		}
		return year;
	}

	/**
	 * Short-circuits, so "J" is queried only when "N" has nothing selected for that year.
	 */
	private boolean isNPJPSelectedForYear(Integer year)
	{
		return isNPSelectedForYear(year) || isJPSelectedForYear(year);
	}

	@Override
	public boolean isHiddenForPrevious()
	{
		return true;
	}

}
