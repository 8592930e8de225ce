/*
 * Builds one fixed table from module id to its definition, which pairs an application type key
 * with an install flag; the static block below fills it once, when the class is first loaded. The
 * type keys are the String constants of ApplicationTypes, and the table groups modules by them:
 * mandatory system modules, hidden modules, three modules that each have a type of their own,
 * modules whose type comes from the module itself, and runtime packages. Ids are matched as exact,
 * case-sensitive strings by the HashMap. Each call to modules() returns the one shared map.
 */
package com.beltavia.tm.config;

import java.util.HashMap;
import java.util.Map;

public final class AllModuleDefinitions {

    /**
     * The constructor always throws, so even a reflective call cannot create an instance, and all
     * access goes through the static modules() method.
     */
    private AllModuleDefinitions() {
        throw new IllegalStateException("Attempt to instantiate static class AllModuleDefinitions");
    }

    /**
     * Filled only by the static block and never reassigned afterwards; it is keyed by the module
     * id string.
     */
    private static final Map<String, ModuleDefinition> modules;

    static {
        // HashMap iteration order is unspecified, so a caller that needs the modules in a fixed
        // order must sort them itself. A second put with an existing key would silently replace
        // the earlier definition; every key in this block is distinct.
        modules = new HashMap<>();
        // MANDATORY is the one key for which ApplicationTypes.get builds a mandatory
        // ApplicationType, so its components are kept under that type's single pseudo-year 1.
        modules.put("DrTaxServer3", new ModuleDefinition(ApplicationTypes.MANDATORY, true));
        modules.put("DrTax3", new ModuleDefinition(ApplicationTypes.MANDATORY, true));
        modules.put("Reporting", new ModuleDefinition(ApplicationTypes.MANDATORY, true));
        modules.put("jdom", new ModuleDefinition(ApplicationTypes.MANDATORY, true));
        modules.put("jaxen", new ModuleDefinition(ApplicationTypes.MANDATORY, true));
        modules.put("bcprov", new ModuleDefinition(ApplicationTypes.MANDATORY, true));
        modules.put("DrTaxCalculatorCommon", new ModuleDefinition(ApplicationTypes.MANDATORY, true));
        modules.put("XmlBinding", new ModuleDefinition(ApplicationTypes.MANDATORY, true));
        modules.put("AsposeWords", new ModuleDefinition(ApplicationTypes.MANDATORY, true));
        modules.put("PdfEngine", new ModuleDefinition(ApplicationTypes.MANDATORY, true));
        modules.put("MsOfficeInterface", new ModuleDefinition(ApplicationTypes.MANDATORY, true));
        modules.put("AsposeCells", new ModuleDefinition(ApplicationTypes.MANDATORY, true));
        modules.put("AsposeEmail", new ModuleDefinition(ApplicationTypes.MANDATORY, true));
        modules.put("AsposePdf", new ModuleDefinition(ApplicationTypes.MANDATORY, true));
        modules.put("extras", new ModuleDefinition(ApplicationTypes.MANDATORY, true));
        modules.put("ImagingAssistant", new ModuleDefinition(ApplicationTypes.MANDATORY, true));
        modules.put("DrTaxServerCore2", new ModuleDefinition(ApplicationTypes.MANDATORY, true));
        modules.put("DrTaxCore2", new ModuleDefinition(ApplicationTypes.MANDATORY, true));
        modules.put("OrientDbSkin2", new ModuleDefinition(ApplicationTypes.MANDATORY, true));
        modules.put("MSSQLSkin2", new ModuleDefinition(ApplicationTypes.MANDATORY, true));
        modules.put("PostgresSkin2", new ModuleDefinition(ApplicationTypes.MANDATORY, true));
        modules.put("H2Skin", new ModuleDefinition(ApplicationTypes.MANDATORY, true));

        // HIDDEN is an ordinary non-mandatory type key. Of all the entries in this table,
        // DrTaxCHSrvInstaller below is the only one whose toInstall flag is false.
        modules.put("ConverterMwst", new ModuleDefinition(ApplicationTypes.HIDDEN, true));
        modules.put("KL", new ModuleDefinition(ApplicationTypes.HIDDEN, true));
        modules.put("DrTaxCHSrvInstaller", new ModuleDefinition(ApplicationTypes.HIDDEN, false));
        modules.put("CHTaxData", new ModuleDefinition(ApplicationTypes.HIDDEN, true));
        modules.put("ldap", new ModuleDefinition(ApplicationTypes.HIDDEN, true));
        modules.put("ISL", new ModuleDefinition(ApplicationTypes.HIDDEN, true));
        modules.put("CantonVersionImport", new ModuleDefinition(ApplicationTypes.HIDDEN, true));
        modules.put("WsClientZH", new ModuleDefinition(ApplicationTypes.HIDDEN, true));
        modules.put("zefix", new ModuleDefinition(ApplicationTypes.HIDDEN, true));

        // Each of these three keys names a type of its own; ApplicationTypes.get creates a
        // non-mandatory ApplicationType for each key on the first lookup.
        modules.put("MWST", new ModuleDefinition(ApplicationTypes.MWST, true));
        modules.put("LA", new ModuleDefinition(ApplicationTypes.LA, true));
        modules.put("TAXCALC", new ModuleDefinition(ApplicationTypes.TAXCALC, true));

        // USE_MODULE_TYPE means the application type must be taken from the module rather than
        // from this table; passing this constant to ApplicationTypes.get throws
        // IllegalArgumentException.
        modules.put("AG", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("AI", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("AR", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("BE", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("BL", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("BS", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("FR", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("GE", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("GL", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("GR", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("JU", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("LU", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("NE", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("NW", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("OW", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("SG", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("SH", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("SO", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("SZ", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("TG", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("TI", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("UR", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("VD", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("VS", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("ZG", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("ZH", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));
        modules.put("FL", new ModuleDefinition(ApplicationTypes.USE_MODULE_TYPE, true));

        modules.put("SnapformModule", new ModuleDefinition(ApplicationTypes.HIDDEN, true));

        // Runtime package ids, one per combination of version, operating system and architecture,
        // all hidden and installable. A new combination needs its own entry, because ids are only
        // matched as whole strings.
        modules.put("java8winx64", new ModuleDefinition(ApplicationTypes.HIDDEN, true));
        modules.put("java8macx64", new ModuleDefinition(ApplicationTypes.HIDDEN, true));
        modules.put("java8linuxx64", new ModuleDefinition(ApplicationTypes.HIDDEN, true));

        modules.put("java17winx64", new ModuleDefinition(ApplicationTypes.HIDDEN, true));
        modules.put("java17macx64", new ModuleDefinition(ApplicationTypes.HIDDEN, true));
        modules.put("java17macaarch64", new ModuleDefinition(ApplicationTypes.HIDDEN, true));
        modules.put("java17linuxx64", new ModuleDefinition(ApplicationTypes.HIDDEN, true));

        modules.put("java21winx64", new ModuleDefinition(ApplicationTypes.HIDDEN, true));
        modules.put("java21macx64", new ModuleDefinition(ApplicationTypes.HIDDEN, true));
        modules.put("java21macaarch64", new ModuleDefinition(ApplicationTypes.HIDDEN, true));
        modules.put("java21linuxx64", new ModuleDefinition(ApplicationTypes.HIDDEN, true));

    }

    /**
     * Value pair whose public final fields are set once in the constructor and cannot change
     * afterwards.
     */
    public static final class ModuleDefinition {
        /**
         * Holds one of the ApplicationTypes string constants.
         */
        public final String appType;
        /**
         * Whether the module is meant to be installed; false only for DrTaxCHSrvInstaller.
         */
        public final boolean toInstall;
        public ModuleDefinition(String type, boolean installable) {
            this.appType = type;
            this.toInstall = installable;
        }
    }

    /**
     * Returns the same mutable map on each call, not a copy, so a change made by any caller is
     * seen by all callers.
     */
    public static Map<String, ModuleDefinition> modules() { return modules; }
}
