package com.beltavia.tm.config;

import com.install4j.api.context.InstallerContext;
import com.beltavia.updater.Module2;
import com.beltavia.updater.Product2;

/**
 * Represents an update operation to the AutoUpdate server. This class
 * holds all the necessary properties to perform the update. It wraps a java object of type
 * {@link Product2} or {@link Module2}.
 * 
 */
public class InstallationComponent {
    private final InstallerContext m_ctx;
    private final Object m_obj;

    /**
     * Name of the component.
     */
    private final String m_componentName;

    /**
     * Total size of the component.
     */
    private final long m_size;

    /**
     * New version of the component.
     */
    private final String m_version;

    /**
     * The <i>absolute</i> URL from which the component can be downloaded: the <code>AutoupdateUrl</code>
     * compiler variable followed by the URL of the wrapped product or module.
     */
    private final String m_url;

    /**
     * <code>true</code> if this Update should be selected in the UI, <code>false</code> otherwise.
     */
    private boolean m_selected;

    // ///////////////////////////////////////////////////////////
    // Constructors
    // ///////////////////////////////////////////////////////////

    public InstallationComponent(InstallerContext ctx, Product2 prd, boolean selected) {
        m_ctx = ctx;
        m_obj = prd;
        m_componentName = prd.getId();
        m_size = prd.getSize();
        m_version = prd.getVersion();
        String baseUrl = m_ctx.getCompilerVariable("AutoupdateUrl");
        m_url = (baseUrl + prd.getUrl());
        m_selected = selected;
    }

    public InstallationComponent(InstallerContext ctx, Module2 mod, boolean selected) {
        m_ctx = ctx;
        m_obj = mod;
        m_componentName = mod.getId();
        m_size = mod.getModuleSize();
        m_version = mod.getVersion();
        String baseUrl = m_ctx.getCompilerVariable("AutoupdateUrl");
        m_url = (baseUrl + mod.getUrl());
        m_selected = selected;
    }

    // ///////////////////////////////////////////////////////////
    // Public methods
    // ///////////////////////////////////////////////////////////

    public final boolean isSelected() {
        return m_selected;
    }

    public final void setSelected(boolean selected) {
        m_selected = selected;
    }

    /**
     * Getter pour l'attribut componentName.
     * 
     * @return la valeur de l'attribut componentName.
     */
    public final String getComponentName() {
        return m_componentName;
    }

    /**
     * Getter pour l'attribut size.
     * 
     * @return la valeur de l'attribut size.
     */
    public final long getSize() {
        return m_size;
    }

    /**
     * Getter pour l'attribut version.
     * 
     * @return la valeur de l'attribut version.
     */
    public final String getVersion() {
        return m_version;
    }

    /**
     * Getter pour l'attribut url.
     * 
     * @return la valeur de l'attribut url.
     */
    public final String getUrl() {
        return m_url;
    }

    public boolean isProduct() {
        return m_obj instanceof Product2;
    }

    public boolean isModule() {
        return m_obj instanceof Module2;
    }

    public Product2 getProduct() {
        return (Product2) m_obj;
    }

    public Module2 getModule() {
        return (Module2) m_obj;
    }

    // ////////////
    // Overrides
    // ////////////

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof InstallationComponent) {
            return m_obj.equals(((InstallationComponent) obj).m_obj);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return m_obj.hashCode();
    }
}
