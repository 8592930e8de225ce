/*
 * Groups one application type's installation components by year, in a map sorted with the newest
 * year first, and reports whether any components are present or selected. getYear creates a
 * YearComponents bucket when it is first asked for one; addModule, addProduct and containsModule
 * all go through it, so even a lookup leaves an empty bucket behind. A mandatory type keeps
 * everything under pseudo-year 1 and is the only kind that accepts products. Each access to the
 * year map is synchronized on the map itself.
 */
package com.beltavia.tm.config;

import com.install4j.api.context.InstallerContext;
import com.beltavia.updater.Module2;
import com.beltavia.updater.Product2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class ApplicationType {
    private final String m_id;
    private final boolean m_mandatory;
    private final SortedMap<Integer, YearComponents> m_years;
    private final InstallerContext m_ctx;

    /**
     * Reverses the natural Integer order, so for example 2024 sorts before 2023 and the newest
     * year comes first.
     */
    private static final class ReverseIntComparator implements Comparator<Integer> {
        ReverseIntComparator() {
        }
        
        @Override
        public int compare(Integer o1, Integer o2) {
            return o2.compareTo(o1);
        }
    }

    /**
     * Types created through this constructor are non-mandatory.
     */
    ApplicationType(InstallerContext ctx, String id) {
        this(ctx, id, false);
    }

    ApplicationType(InstallerContext ctx, String id, boolean isMandatory) {
        m_ctx = ctx;
        m_id = id;
        m_mandatory = isMandatory;
        // newest year first
        m_years = new TreeMap<>(new ReverseIntComparator());
    }

    public final String getId() {
        return m_id;
    }

    public final boolean isMandatory() {
        return m_mandatory;
    }

    /**
     * Returns true when the type has no years or every year bucket is empty, so the empty buckets
     * left behind by getYear lookups do not make the type non-empty.
     */
    public boolean isEmpty() {
        synchronized (m_years) {
            if (!m_years.isEmpty()) {
                for (YearComponents year : m_years.values()) {
                    if (!year.isEmpty())
                        return false;
                }
            }
            return true;
        }
    }

    public YearComponents getYear(int year) {
        return getYear(Integer.valueOf(year));
    }

    /**
     * m_mandatory is final, so the mandatory check can safely run before the lock is taken.
     */
    public YearComponents getYear(Integer year) {
        // mandatory components are kept under the single pseudo-year 1
        if (isMandatory()) {
            year = Integer.valueOf(1);
        }

        synchronized (m_years) {
            // computeIfAbsent stores a new bucket on the first request, so this method never
            // returns null. Example: getYear(2023) on a mandatory type returns the bucket for year
            // 1.
            return m_years.computeIfAbsent(year, y -> new YearComponents(m_ctx, y, m_mandatory));
        }
    }

    /**
     * Products may only be added to a mandatory type, where they go into year 1; for any other
     * type this throws RuntimeException.
     */
    public void addProduct(Product2 prd) {
        if (!isMandatory()) {
            throw new RuntimeException("Attempt to add Product to the non-mandatory application type");
        }
        YearComponents year = getYear(1);
        year.addProduct(prd);
    }

    public void addModule(Module2 mod) {
        YearComponents year = getYear(mod.getYear());
        year.addModule(mod);
    }

    /**
     * For a mandatory type, any component that is present counts as selected; other types ask each
     * year bucket in turn.
     */
    public boolean hasSelectedComponents() {
        if (this.isMandatory()) {
            return !this.isEmpty();
        }
        synchronized (m_years) {
            if (!m_years.isEmpty()) {
                for (YearComponents year : m_years.values()) {
                    if (year.hasSelectedComponets())
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * Copies the components into a new list while holding the lock, so the list follows year
     * order, newest first.
     */
    public List<InstallationComponent> getSelectedComponents() {
        ArrayList<InstallationComponent> retval = new ArrayList<>();
        synchronized (m_years) {
            for (YearComponents yc : m_years.values()) {
                retval.addAll(yc.getSelectedComponents());
            }
        }
        return retval;
    }

    /**
     * Returns a snapshot of the year keys, newest first, which also includes empty buckets created
     * by lookups.
     */
    public List<Integer> getYears() {
        ArrayList<Integer> retval = new ArrayList<>();
        synchronized (m_years) {
            for (Integer i : m_years.keySet()) {
                retval.add(i);
            }
        }
        return retval;
    }

    /**
     * Loops over the copied list that getSelectedComponents returns, not over the year map itself.
     */
    public void unselectAll() {
        for (InstallationComponent yc : this.getSelectedComponents()) {
            yc.setSelected(false);
        }
    }

    /**
     * As a side effect, this creates an empty bucket for the module's year if none exists yet.
     */
    public boolean containsModule(Module2 mod) {
        YearComponents year = this.getYear(mod.getYear());
        return (year.getModule(mod.getId()) != null);
    }
}
