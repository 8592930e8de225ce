/*
 * Installer screen offering one checkbox per application type, built from the update manifest's
 * products and modules. On activation it fills the shared ApplicationTypes registry, with each
 * module under the type its definition names and with products and mandatory modules under
 * System.Mandatory. It then sets each box from whether its type has modules and selected
 * components. Unticking a box unselects every component of that type, and next() copies the boxes
 * into the flags that show the per-type module screens. The registry is built once per visit, and
 * going back resets that.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.Util;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.beltavia.i4j.RiagInstallerScreen;
import com.beltavia.i4j.utils.DbSkinTools;
import com.beltavia.tm.config.AllModuleDefinitions;
import com.beltavia.tm.config.ApplicationType;
import com.beltavia.tm.config.ApplicationTypes;
import com.beltavia.updater.Module2;
import com.beltavia.updater.Product2;
import com.beltavia.updater.UpdateManifest;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class ApplicationTypesSelectionScreen  extends RiagInstallerScreen
{
	private JLabel m_instruction;
	private JCheckBox m_np;
	private JCheckBox m_jp;
	private JCheckBox m_mwst;
	private JCheckBox m_la;
	private JCheckBox m_taxcalc;
	/**
	 * Defaults to true, so the N box stays hidden unless setHideNP(false) is called; its state is
	 * still read in next().
	 */
	private boolean   m_hideNP   = true;
	/**
	 * True until initApplicationTypes has rebuilt the registry; previous() sets it again so the
	 * next activation rebuilds from the manifest.
	 */
	private boolean   m_initTypes = true;
	
	public ApplicationTypesSelectionScreen()
	{ super(); }
	
	public boolean isHideNP()
	{ return m_hideNP; }
	
	public void setHideNP(boolean value)
	{ m_hideNP=value; }
	
	public String getTitle()
	{ return getI18nString("app_type_sel_title"); }
	
	public String getSubTitle()
	{ return getI18nString("app_type_sel_subtitle"); }
	
	private void initComponents ()
	{
		m_instruction = new JLabel(getI18nString("app_type_sel_instruction"));
		
		SelectionManager listener = new SelectionManager ();
		m_np = new JCheckBox (getI18nString("app_type_sel_np"));
		m_np.addItemListener(listener);
		m_jp = new JCheckBox (getI18nString("app_type_sel_jp"));
		m_jp.addItemListener(listener);
		m_mwst = new JCheckBox (getI18nString("app_type_sel_mwst"));
		m_mwst.addItemListener(listener);
		m_la = new JCheckBox (getI18nString("app_type_sel_la"));
		m_la.addItemListener(listener);
		m_taxcalc = new JCheckBox (getI18nString("app_type_sel_taxcalc"));
		m_taxcalc.addItemListener(listener);
	}
	
	public JComponent createComponent()
	{
		initComponents ();
		
		// Single growing column; rows 1, 3, 5, 7, 9 and 11 hold the label and boxes, the rows
		// between are gaps, and the last row absorbs spare height.
		FormLayout layout = new FormLayout ("fill:pref:grow", 
		  "fill:pref, 8dlu, pref, 4dlu, "+
		  "pref, 4dlu, pref, 4dlu, "+
		  "pref, 4dlu, pref, fill:1dlu:grow");
		PanelBuilder builder = new PanelBuilder (layout);
		builder.setBorder(Borders.DLU4_BORDER);
		builder.setOpaque(false);
		CellConstraints cc = new CellConstraints ();
		builder.add(m_instruction, cc.xy(1, 1));
		builder.add(m_np, cc.xy(1, 3));
		builder.add(m_jp, cc.xy(1, 5));
		builder.add(m_mwst, cc.xy(1, 7));
		builder.add(m_la, cc.xy(1, 9));
		builder.add(m_taxcalc, cc.xy(1, 11));
		
		return builder.getPanel();
	}

	@Override
	public void	willActivate ()
	{
		super.willActivate();
		
		initApplicationTypes();
		
		// Must follow initApplicationTypes, since it reads the registry that step fills.
		updateCheckboxes ();
		
		// CD installations skip this screen by moving on one screen at once.
		if ( Constants.isCDInstalltion(getInstallerContext()) )
			getInstallerContext().goForward(1, true, true);
	}
	
	/**
	 * Applies one rule to each of the five type ids: a type with no modules gets an unticked,
	 * disabled box; otherwise the box is enabled and ticked only if the type has selected
	 * components. Unticking a box here also fires SelectionManager, which clears that type's
	 * selection.
	 */
	private void updateCheckboxes ()
	{
		ApplicationTypes types = ApplicationTypes.getInstance(getInstallerContext());
		
		ApplicationType appType = types.get("N");
		if ( appType.isEmpty() )
		{
			m_np.setSelected(false);
			m_np.setEnabled(false);
		}
		else
		{
			m_np.setEnabled(true);
			m_np.setSelected(appType.hasSelectedComponents());
		}
		
		m_np.setVisible(!isHideNP());
		
		appType = types.get("J");
		if ( appType.isEmpty() )
		{
			m_jp.setSelected(false);
			m_jp.setEnabled(false);
		}
		else
		{
			m_jp.setEnabled(true);
			m_jp.setSelected(appType.hasSelectedComponents());
		}
		
		appType = types.get("Mwst.Assistant");
		if ( appType.isEmpty() )
		{
			m_mwst.setSelected(false);
			m_mwst.setEnabled(false);
		}
		else
		{
			m_mwst.setEnabled(true);
			m_mwst.setSelected(appType.hasSelectedComponents());
		}
		
		appType = types.get("L");
		if ( appType.isEmpty() )
		{
			m_la.setSelected(false);
			m_la.setEnabled(false);
		}
		else
		{
			m_la.setEnabled(true);
			m_la.setSelected(appType.hasSelectedComponents());
		}
		
		appType = types.get("T");
		if ( appType.isEmpty() )
		{
			m_taxcalc.setSelected(false);
			m_taxcalc.setEnabled(false);
		}
		else
		{
			m_taxcalc.setEnabled(true);
			m_taxcalc.setSelected(appType.hasSelectedComponents());
		}
	}
	
	public boolean previous()
	{
		m_initTypes = true;
		return true;
	}
	
	/**
	 * Records each box's state as the flag for the matching module screen; the N box passes on its
	 * state even while hidden.
	 */
	public boolean next()
	{
		Constants.setShowNPModulesScreen(getInstallerContext(), m_np.isSelected());
		Constants.setShowJPModulesScreen(getInstallerContext(), m_jp.isSelected());
		Constants.setShowMwstModulesScreen(getInstallerContext(), m_mwst.isSelected());
		Constants.setShowLaModulesScreen(getInstallerContext(), m_la.isSelected());
		Constants.setShowTaxCalcModulesScreen(getInstallerContext(), m_taxcalc.isSelected());
		
		return super.next();
	}
	
	/**
	 * Outside advanced selection mode the screen is skipped: all five module screen flags are
	 * cleared and the registry is still built, so the type lists are filled even though the screen
	 * is skipped.
	 */
	public boolean isHidden()
	{
		boolean retval = !Constants.isAdvancedSelectionMode(getInstallerContext());
		
		if ( retval )
		{
			Constants.setShowNPModulesScreen(getInstallerContext(), false);
			Constants.setShowJPModulesScreen(getInstallerContext(), false);
			Constants.setShowMwstModulesScreen(getInstallerContext(), false);
			Constants.setShowLaModulesScreen(getInstallerContext(), false);
			Constants.setShowTaxCalcModulesScreen(getInstallerContext(), false);
			
			initApplicationTypes ();
		}
		
		return retval;
	}
	
	/**
	 * Runs only while m_initTypes is true. It empties the registry, adds every manifest product to
	 * System.Mandatory, then sorts each module into its type; a db skin module whose type is
	 * mandatory is added only if selected, and otherwise belongs to no type.
	 */
	private void initApplicationTypes ()
	{
		if ( m_initTypes )
		{
			ApplicationTypes types = ApplicationTypes.getInstance(getInstallerContext());
			types.clear();
			
			UpdateManifest mft = Constants.getManifest(getInstallerContext());
			
			ApplicationType mandatory = types.get("System.Mandatory");
			for ( Product2 prd : mft.getProducts() )
				mandatory.addProduct(prd);
			
			for ( Module2 mod : mft.getModules() )
			{
				String typeId = getAppTypeForModule(mod);
				if ( mandatory.getId().equals(typeId) )
				{ // optional db skins must have appType assigned on this step
					if ( DbSkinTools.isDbSkinModule(mod) )
					{
						if ( DbSkinTools.isDbSkinSelected(getInstallerContext(), mod) )
							mandatory.addModule(mod);
					}
					else
						mandatory.addModule(mod);
				}
				else
				{
					ApplicationType appType = types.get(typeId);
					appType.addModule(mod);
				}
			}
			
			m_initTypes = false;
		}
	}
	
	/**
	 * Looks up the module's definition by id; an undefined module logs an error, flags the
	 * installer context and aborts with a RuntimeException. A definition whose appType is
	 * USE.Module.Type defers to the module's own type, and any other value is used as is.
	 */
	private String getAppTypeForModule (Module2 mod)
	{
		AllModuleDefinitions.ModuleDefinition def = AllModuleDefinitions.modules().get(mod.getId());
		if ( def==null )
		{
			Util.logError(mod, "Module "+mod.getId()+" is not defined");
			getInstallerContext().setErrorOccurred(true);
			throw new RuntimeException ("Module "+mod.getId()+" is not defined");
		}
		
		if ( "USE.Module.Type".equals(def.appType) )
			return mod.getType();
		else
			return def.appType;
	}
	
	private final class	SelectionManager implements ItemListener
	{
		/**
		 * Only deselection is handled: ticking a box changes nothing in the registry, while
		 * unticking unselects every component of the matching type.
		 */
		public void	itemStateChanged(ItemEvent e)
		{
			if ( e.getStateChange()==ItemEvent.DESELECTED )
			{
				if ( e.getSource()==m_np )
					unselectAppType ("N");
				else if ( e.getSource()==m_jp )
					unselectAppType ("J");
				else if ( e.getSource()==m_mwst )
					unselectAppType ("Mwst.Assistant");
				else if ( e.getSource()==m_la )
					unselectAppType ("L");
				else if ( e.getSource()==m_taxcalc )
					unselectAppType ("T");
			}
		}
		
		private void unselectAppType (String typeId)
		{
			ApplicationTypes types = ApplicationTypes.getInstance(getInstallerContext());
			
			ApplicationType t = types.get(typeId);
			t.unselectAll();
		}
	}
}
