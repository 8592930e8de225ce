package com.beltavia.tm.config;

import com.install4j.api.context.InstallerContext;
import com.beltavia.updater.Module2;
import com.beltavia.updater.Product2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Represents a set of packages to install for a given year.
 * 
 */
public class YearComponents {
    private final Integer m_year;
    private final InstallerContext m_ctx;
    private final SortedMap<String, InstallationComponent> m_components;
    private final boolean m_mandatory;

    public YearComponents(InstallerContext ctx, Integer year, boolean mandatory) {
        m_ctx = ctx;
        m_year = year;
        m_mandatory = mandatory;
        m_components = new TreeMap<String, InstallationComponent>();
    }

    /**
     * Getter pour l'attribut year.
     * 
     * @return la valeur de l'attribut year.
     */
    public final Integer getYear() {
        return m_year;
    }

    /**
     * Returns <code>true</code> if this set is empty.
     * 
     * @return <code>true</code> if this set is empty, <code>false</code> otherwise.
     */
    public boolean isEmpty() {
        return m_components.isEmpty();
    }

    /**
     * Adds the given product to this set as a new component. The newly added component will be selected in the UI
     * if the corresponding mandatory member variable is <code>true</code>.
     * 
     * @param prd a product of this set; must not be <code>null</code>.
     */
    public void addProduct(Product2 prd) {
        synchronized(m_components)
        {
            InstallationComponent cmp = getProduct(prd.getId());

            if (cmp != null) {
                throw new IllegalArgumentException("Attempt to add existing product: " + prd.getId());
            }
            cmp = new InstallationComponent(m_ctx, prd, m_mandatory);
            m_components.put("P:" + prd.getId(), cmp);
        }
    }

    /**
     * Adds the given module to this set as a new component. The newly added component will be selected in the UI
     * if the corresponding mandatory member variable is <code>true</code>.
     * 
     * @param mod a module of this set; must not be <code>null</code>.
     */
    public void addModule(Module2 mod) {
        synchronized(m_components)
        {
            InstallationComponent cmp = getModule(mod.getId());

            if (cmp == null) {
                cmp = new InstallationComponent(m_ctx, mod, m_mandatory);
                m_components.put("M:" + mod.getId(), cmp);
            }
        }
    }

    /**
     * Gets the component corresponding to the given product ID, or <code>null</code> if no
     * such component was found.
     * 
     * @param id a product ID; must not be <code>null</code>.
     * @return the component corresponding to the given product ID, or <code>null</code> if no
     *         such component was found.
     */
    public InstallationComponent getProduct(String id) {
        return m_components.get("P:" + id);
    }

    /**
     * Gets the component corresponding to the given module ID, or <code>null</code> if no
     * such component was found.
     * 
     * @param id a module ID; must not be <code>null</code>.
     * @return the component corresponding to the given module ID, or <code>null</code> if no
     *         such component was found.
     */
    public InstallationComponent getModule(String id) {
        return m_components.get("M:" + id);
    }

    /**
     * Returns an unmodifiable view of the components in this set. To change the
     * underlying map, use {@link #addProduct(Product2)} or {@link #addModule(Module2)}.
     * 
     * @return returns an unmodifiable view of the components in this set.
     */
    public Collection<InstallationComponent> getComponents() {
        return Collections.unmodifiableCollection(m_components.values());
    }

    /**
     * Returns <code>true</code> if at least one component in this year is selected for an update.
     * 
     * @return <code>true</code> if this year has selected components, <code>false</code> otherwise.
     */
    public boolean hasSelectedComponets() {
        synchronized(m_components)
        {
            if (m_components.isEmpty()) {
                return false;
            }

            for (InstallationComponent cmp : m_components.values()) {
                if (cmp.isSelected()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns the components that are selected for an update.
     * 
     * @return returns the components that are selected for an update.
     */
    public List<InstallationComponent> getSelectedComponents() {
        ArrayList<InstallationComponent> retval = new ArrayList<InstallationComponent>();

        for (InstallationComponent cmp : m_components.values()) {
            if (cmp.isSelected()) {
                retval.add(cmp);
            }
        }

        return retval;
    }
}
