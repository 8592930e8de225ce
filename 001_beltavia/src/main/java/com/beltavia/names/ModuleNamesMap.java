/*
 * Resolves a module's display name by looking up the id before its first underscore in a fixed
 * table of converters, then passing the whole name to the converter found. The static initializer
 * fills the table once, and after that it is only read. Three converter instances are shared by
 * all entries, each chosen by the name parts its text needs. Ids not in the table come back
 * unchanged.
 */
package com.beltavia.names;

import java.util.HashMap;

/**
 * Class ModuleNamesMap is used as a map.
 * It contains a list of all installer modules and
 * corresponding name converters to retrieve readable
 * name for each module
 */
public class ModuleNamesMap {
    
    /**
     * Keys are exact, case-sensitive ids, and the mapped converter sets how many parts the full
     * name must have; for example, type-and-year ids need all three.
     */
    private static final HashMap<String, AbstractModuleNameConverter> moduleMap;
    static {
        new InstallerNameConverter();
        AbstractModuleNameConverter name = new ModuleNameConverter();
        AbstractModuleNameConverter nameYear = new ModuleNameYearConverter();
        AbstractModuleNameConverter nameTypeYear = new ModuleNameTypeYearConverter();
        
        moduleMap = new HashMap<>();
        // Ids mapped to the plain converter need only their id, so H2 resolves module.name.H2.
        moduleMap.put("H2", name);
        moduleMap.put("MSSQLSkin2", name);
        moduleMap.put("OrientDbSkin2", name);
        moduleMap.put("PostgresSkin2", name);
        moduleMap.put("H2Skin", name);
        moduleMap.put("Reporting", name);
        moduleMap.put("WsClientZH", name);
        moduleMap.put("jdom", name);
        moduleMap.put("jaxen", name);
        moduleMap.put("bcprov", name);
        moduleMap.put("XmlBinding", name);
        moduleMap.put("MsOfficeInterface", name);
        moduleMap.put("DrTaxCalculatorCommon", name);
        moduleMap.put("AsposeWords", name);
        moduleMap.put("AsposeCells", name);
        moduleMap.put("AsposeEmail", name);
        moduleMap.put("AsposePdf", name);
        moduleMap.put("PdfEngine", name);
        moduleMap.put("extras", name);
        moduleMap.put("ImagingAssistant", name);
        moduleMap.put("DrTax3", name);
        moduleMap.put("DrTaxServer3", name);
        moduleMap.put("DrTaxCHSrvInstaller", name);
        // KL, CHTaxData and LA use the year converter: KL_7 resolves module.name.KL formatted with
        // KL and 7.
        moduleMap.put("KL", nameYear);
        moduleMap.put("ConverterMwst", name);
        moduleMap.put("CHTaxData", nameYear);
        moduleMap.put("DrTaxCore", name);
        moduleMap.put("DrTaxServerCore", name);
        moduleMap.put("DrTaxCore2", name);
        moduleMap.put("DrTaxServerCore2", name);
        moduleMap.put("LA", nameYear);
        // From here to FL, each id uses the type-and-year converter, so ZH_7_X resolves
        // module.name.ZH.X with arguments ZH, X and 7.
        moduleMap.put("MWST", nameTypeYear);
        moduleMap.put("AG", nameTypeYear);
        moduleMap.put("AI", nameTypeYear);
        moduleMap.put("AR", nameTypeYear);
        moduleMap.put("BE", nameTypeYear);
        moduleMap.put("BL", nameTypeYear);
        moduleMap.put("BS", nameTypeYear);
        moduleMap.put("FR", nameTypeYear);
        moduleMap.put("GE", nameTypeYear);
        moduleMap.put("GL", nameTypeYear);
        moduleMap.put("GR", nameTypeYear);
        moduleMap.put("JU", nameTypeYear);
        moduleMap.put("LU", nameTypeYear);
        moduleMap.put("NE", nameTypeYear);
        moduleMap.put("NW", nameTypeYear);
        moduleMap.put("OW", nameTypeYear);
        moduleMap.put("SG", nameTypeYear);
        moduleMap.put("SH", nameTypeYear);
        moduleMap.put("SO", nameTypeYear);
        moduleMap.put("SZ", nameTypeYear);
        moduleMap.put("TG", nameTypeYear);
        moduleMap.put("TI", nameTypeYear);
        moduleMap.put("UR", nameTypeYear);
        moduleMap.put("VD", nameTypeYear);
        moduleMap.put("VS", nameTypeYear);
        moduleMap.put("ZG", nameTypeYear);
        moduleMap.put("ZH", nameTypeYear);
        moduleMap.put("FL", nameTypeYear);
        // The remaining ids use the plain converter again.
        moduleMap.put("SnapformModule", name);
        moduleMap.put("TAXCALC", name);
        moduleMap.put("zefix", name);
        moduleMap.put("java17winx64", name);
        moduleMap.put("java17macx64", name);
        moduleMap.put("java17macaarch64", name);
        moduleMap.put("java17linuxx64", name);
    }
    
    /**
     * Throwing here keeps even reflective instantiation from producing an instance.
     */
    private ModuleNamesMap() {
        throw new IllegalStateException("Attempt to instantiate utility class ModuleNamesMap");
    }

    /**
     * Searches for a converter capable of doing conversion for
     * given module (file) name.
     * 
     * @param moduleFullName name of the module with optional language dependent properties
     * @return - name of the module
     */
    public static String getModuleName(String moduleFullName) {
        // FR_7_X finds FR and returns that converter's text, while an unmapped name such as foo_1
        // is returned exactly as passed.
        String id = getModuleId(moduleFullName);
        if (moduleMap.containsKey(id)) {
            return moduleMap.get(id).getModuleName(moduleFullName);
        }
        return moduleFullName;
    }

    /**
     * Null and empty input are returned as given, and neither is a key, so getModuleName returns
     * null or the empty string unchanged. A name without underscores is its own id.
     */
    private static String getModuleId(String fullName) {
        if (fullName != null && fullName.length() > 0) {
            String[] parts = fullName.split("_");
            return parts[0];
        }
        return fullName;
    }

}
