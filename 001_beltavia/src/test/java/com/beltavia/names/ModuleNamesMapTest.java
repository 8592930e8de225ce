/*
 * Checks ModuleNamesMap.getModuleName, which turns module ids into display names through the
 * localization. The ids cover a name with year and type, a runtime, a year-only name and a
 * numbered kind. An unknown id comes back unchanged, an empty id stays empty, and null gives null.
 */
package com.beltavia.names;

import static com.beltavia.i4j.drtax.StandInFixture.context;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ModuleNamesMapTest
{
    @Test
    void namesComeFromTheLocalizationByTheModulesConverter() throws Exception
    {
        // The context is created only for its side effect, which sets up what the name lookup
        // reads from.
        context();
        assertEquals("H2 database", ModuleNamesMap.getModuleName("H2_2023_X"));
        assertEquals("Java 17 runtime (Linux x64)", ModuleNamesMap.getModuleName("java17linuxx64"));
        assertEquals("Swiss tax data 2024", ModuleNamesMap.getModuleName("CHTaxData_2024"));
        assertEquals("Salary certificates 2023", ModuleNamesMap.getModuleName("LA_2023_L"));
        assertEquals("Zurich, natural persons 2023", ModuleNamesMap.getModuleName("ZH_2023_N"));
        assertEquals("Geneva, legal entities 2022", ModuleNamesMap.getModuleName("GE_2022_J"));
        assertEquals("VAT 2001-2009", ModuleNamesMap.getModuleName("MWST_5_M"));
        // No entry matches this id, so the id itself is the answer instead of null or an error.
        assertEquals("Unknown_2023_N", ModuleNamesMap.getModuleName("Unknown_2023_N"));
        assertEquals("", ModuleNamesMap.getModuleName(""));
        assertNull(ModuleNamesMap.getModuleName(null));
    }
}
