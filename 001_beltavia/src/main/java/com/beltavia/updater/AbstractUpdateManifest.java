/*
 * Keeps an in-memory list of modules and products built from manifest XML, with one lock shared by
 * every reader and writer. A local manifest is first built as a DOM tree from the library folders
 * on disk (year-type directories, then module directories, then version directories) plus products
 * a subclass supplies. It is applied with the existing lists cleared. A remote manifest is applied
 * only after a fresh local pass, without clearing, so its entries merge into matching modules and
 * products, and then the subclass checks for an application update. Parsing walks module, year,
 * type and version elements, and product, architecture, version and language elements, with one
 * helper per level.
 */
package com.beltavia.updater;

import com.install4j.api.Util;
import com.install4j.runtime.installer.helper.Logger;
import com.beltavia.i4j.drtax.Constants;
import com.beltavia.tm.exceptions.ConfigurationException;
import com.beltavia.tm.model.DependencyDefinition;
import com.beltavia.tm.model.IModuleChanger;
import com.beltavia.tm.model.IPrerequisite;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract superclass for update manifests.
 * It contains most code for parsing XML files.
 */
public abstract class AbstractUpdateManifest implements IModuleChanger
{
    /**
     * Element and attribute names are shared by the reader (the apply methods) and the writer
     * (fillLocalYearType), so a locally built manifest parses the same way as a downloaded one.
     */
    protected static final String TAG_MANIFEST = "manifest";
    protected static final String TAG_MODULES = "modules";
    protected static final String TAG_MODULE = "module";
    protected static final String TAG_PRODUCTS = "products";
    protected static final String TAG_PRODUCT = "product";
    protected static final String TAG_YEAR = "year";
    protected static final String TAG_TYPE = "type";
    protected static final String TAG_VERSION = "version";
    protected static final String TAG_PROPERTY = "property";
    protected static final String TAG_ARCH = "architecture";
    protected static final String TAG_LANGUAGE = "language";
    protected static final String TAG_DEPENDENCIES = "dependencies";
    protected static final String TAG_DEPENDENCY = "dependency";
    protected static final String TAG_PREREQUISITES = "prerequisites";

    protected static final String ATTR_NAME = "name";
    protected static final String ATTR_VALUE = "value";
    protected static final String ATTR_URL = "relativeUrl";
    protected static final String ATTR_SEVERITY = "severity";
    protected static final String ATTR_RELEASED = "released";
    protected static final String ATTR_LENGTH = "length";
    protected static final String ATTR_TYPE = "type";
    protected static final String ATTR_YEAR = "year";
    
    /**
     * Both lists are guarded by m_sync; the apply methods reach them only while applyManifest runs
     * inside that lock.
     */
    private ArrayList<Module2> m_modules = new ArrayList<>();
    private ArrayList<Product2> m_products = new ArrayList<>();
    /**
     * Accepts directories whose name is one or more digits followed by exactly one more character
     * of any kind; fillLocalModules relies on this shape when it splits the name.
     */
    private static final class YearTypeFilter implements FileFilter
    {
        private static final Pattern PATTERN = Pattern.compile("\\d+."); //Pattern for a year-type combination
                
        @Override
        public boolean accept(File pathname)
        {
            return pathname.isDirectory()&&PATTERN.matcher(pathname.getName()).matches();
        }
    }

    /**
     * Accepts any directory whose name has at least two characters as a module directory.
     */
    private static final class ModuleFilter implements FileFilter
    {
        @Override
        public boolean accept(File pathname)
        {
            if (!pathname.isDirectory())
                return false;
            
            String name = pathname.getName();
            return name.length()>=2;
        }
    }

    /**
     * Guards m_modules, m_products and m_localManifest together, so readers never see a list
     * halfway through a rebuild.
     */
    private Object m_sync = new Object(); //The object to synchronize on
    /**
     * True after a local-only apply, false after a remote manifest was merged on top of the local
     * one.
     */
    private boolean m_localManifest;

    /**
     * Builds and applies the local manifest while the object is still being constructed, so
     * subclass overrides of getLibraryRootPath, fillLocalProducts and isDebugging run before the
     * subclass constructor body and must not depend on its instance fields.
     */
    protected AbstractUpdateManifest() throws ConfigurationException
    {
        updateLocalManifest();
    }
    
    
    /**
     * Takes the remote path: the local manifest is applied first, the given document is merged on
     * top, and checkApplicationUpdate runs, all before the subclass constructor body.
     */
    protected AbstractUpdateManifest(Document xmlManifest) throws ConfigurationException
    {
        updateManifest(xmlManifest, false);
    }

    /**
     * Rebuilds the lists from disk only; previous contents, including entries merged from a remote
     * manifest, are dropped because the local apply clears both lists.
     */
    public void updateLocalManifest() throws ConfigurationException
    {
        Document xmlManifest = buildLocalManifest();
        updateManifest(xmlManifest, true);
    }

    /**
     * For a remote document (isLocal false) the local state is rebuilt first and the document is
     * then applied without clearing, so remote entries are added to, or written onto, local
     * entries with the same key rather than replacing the lists.
     */
    public void updateManifest(Document xmlManifest, boolean isLocal)  throws ConfigurationException
    {
        if (!isLocal)
        {
            // Without this step a remote manifest would be merged onto whatever the previous
            // remote merge left behind.
            updateLocalManifest(); //Do it always before remote manifest update
        }

        synchronized (this.m_sync)
        {
            applyManifest(xmlManifest, isLocal);
            this.m_localManifest = isLocal;
        }
        
        // Reads the flag back through the lock; the update check runs only after a remote merge,
        // and outside the lock.
        if (!isLocalManifest())
            checkApplicationUpdate();
    }

    public boolean isLocalManifest()
    {
        synchronized (this.m_sync)
        {
            return this.m_localManifest;
        }
    }


    /**
     * The result is a read-only snapshot taken under the lock, so later manifest updates do not
     * change it while a caller walks it.
     */
    public List<Module2> getModules()
    {
        synchronized (this.m_sync)
        {
            return Collections.unmodifiableList(new ArrayList<>(this.m_modules));
        }
    }

    /**
     * Same read-only copy taken under the lock as getModules.
     */
    public List<Product2> getProducts()
    {
        synchronized (this.m_sync)
        {
            return Collections.unmodifiableList(new ArrayList<>(this.m_products));
        }
    }

    /**
     * Called after each remote merge, outside the lock.
     */
    protected abstract void checkApplicationUpdate();

    /**
     * Root folder scanned by fillLocalModules; a path that is missing or is not a directory yields
     * no local modules.
     */
    protected abstract String getLibraryRootPath() throws ConfigurationException;

    /**
     * Elements added here are read back by applyProducts, so only product, architecture, version
     * and language elements in that nesting are picked up.
     */
    protected abstract void fillLocalProducts(Element products);

    /**
     * When true, local modules get version "1.0.0" without looking at their version
     * subdirectories.
     */
    protected abstract boolean isDebugging();


    /**
     * Returns null, after logging, when no XML document builder can be configured.
     */
    private Document buildLocalManifest() throws ConfigurationException
    {
        Document doc = null;
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            DocumentBuilder b = f.newDocumentBuilder();
            doc = b.newDocument();
        }
        catch (ParserConfigurationException e)
        {
            Util.logError(this, "Unexpected error creating XML document: " + e);
            return null;
        }

        Element root = doc.createElement(TAG_MANIFEST);
        Element modules = doc.createElement(TAG_MODULES);
        fillLocalModules(modules);
        root.appendChild(modules);

        Element products = doc.createElement(TAG_PRODUCTS);
        fillLocalProducts(products);
        root.appendChild(products);

        doc.appendChild(root);

        return doc;
    }

    /**
     * The root tag is checked before the lists are touched, so a document with another root throws
     * ConfigurationException and leaves the current modules and products unchanged; clearExisting
     * empties each list just before its own section is applied.
     */
    private void applyManifest(Document xmlManifest, boolean clearExisting) throws ConfigurationException
    {
        Element root = xmlManifest.getDocumentElement();
        if (!TAG_MANIFEST.equals(root.getNodeName()))
        {
            throw new ConfigurationException("Autoupdate manifest has a wrong root tag <" + root.getNodeName() + ">");
        }
        
        // getElementsByTagName searches all descendants, not only direct children.
        NodeList list = root.getElementsByTagName(TAG_MODULES);
        applyModules(list, clearExisting);

        list = root.getElementsByTagName(TAG_PRODUCTS);
        applyProducts(list, clearExisting);
    }

    private void fillLocalModules(Element modules) throws ConfigurationException
    {
        // The library root itself is scanned; nothing is added when it is missing or not a
        // directory.
        String libRoot = getLibraryRootPath();
        File libDir = new File(libRoot);
        if (!libDir.exists())
            return;
        
        if (!libDir.isDirectory())
            return;
        
        File[] yeartypes = libDir.listFiles(new YearTypeFilter());
        if (yeartypes!=null)
        {
            for (File yeartype : yeartypes)
            {
                String name = yeartype.getName();
                // Example: a directory "2020A" gives year 2020 and type "A". The number is
                // everything before the last character.
                int year = Integer.parseInt(name.substring(0, name.length()-1));
                String type = name.substring(name.length()-1);

                fillLocalYearType(modules, year, type, yeartype);
            }
        }
    }

    /**
     * Clearing happens even when the document has no modules section; modules sharing name, year
     * and type are merged into one Module2 by getModule.
     */
    private void applyModules(NodeList modulesList, boolean clearExisting)
    {
        if (clearExisting)
            this.m_modules.clear();
        
        if (modulesList==null||modulesList.getLength()<1)
            return;
                
        // Only the first modules element is read, and its module elements are found at any depth
        // below it.
        Element modulesTag = (Element)modulesList.item(0);
        NodeList list = modulesTag.getElementsByTagName(TAG_MODULE);
        for (int i=0; i<list.getLength(); i++)
        {
            Element module = (Element)list.item(i);
            String moduleId = module.getAttribute(ATTR_NAME);

            NodeList yearList = module.getElementsByTagName(TAG_YEAR);
            applyModuleYears(moduleId, yearList);
        }       
    }

    private void applyModuleYears(String moduleId, NodeList yearList)
    {
        if (yearList==null||yearList.getLength()<1)
            return;
        
        for (int i=0; i<yearList.getLength(); i++)
        {
            Element year = (Element)yearList.item(i);
            String moduleYear = year.getAttribute(ATTR_VALUE);

            NodeList typeList = year.getElementsByTagName(TAG_TYPE);
            applyModuleTypes(moduleId, moduleYear, typeList);
        }
    }

    private void applyModuleTypes(String moduleId, String moduleYear, NodeList typeList)
    {
        if (typeList==null||typeList.getLength()<1)
            return;
        
        for (int i=0; i<typeList.getLength(); i++)
        {
            Element type = (Element)typeList.item(i);
            String moduleType = type.getAttribute(ATTR_VALUE);

            NodeList versionList = type.getElementsByTagName(TAG_VERSION);
            applyModuleVersions(moduleId, moduleYear, moduleType, versionList);
        }
        
    }

    /**
     * Every version element under one module, year and type is applied to the same Module2 object,
     * in document order.
     */
    private void applyModuleVersions(String moduleId, String moduleYear, String moduleType, NodeList versionList)
    {
        if (versionList==null||versionList.getLength()<1)
            return;
        
        for (int i=0; i<versionList.getLength(); i++)
        {
            Element version = (Element)versionList.item(i);
            String moduleVersion = version.getAttribute(ATTR_VALUE);
            String moduleUrl = version.getAttribute(ATTR_URL);
            String moduleSize = version.getAttribute(ATTR_LENGTH);

            Module2 mdl = getModule(moduleId, moduleYear, moduleType);
            mdl.setVersion(this, moduleVersion);
            mdl.setUrl(this, moduleUrl);
            // A length that is not a whole number throws an unchecked NumberFormatException,
            // leaving the apply partly done.
            mdl.setModuleSize(this, Long.parseLong(moduleSize));
            NodeList list = version.getElementsByTagName(TAG_DEPENDENCIES);
            // Only the first dependencies element and the first prerequisites element under a
            // version are read.
            if (list!=null&&list.getLength()>0)
            {
                Element dependencies = (Element)list.item(0);
                parseDependencies(mdl, dependencies);
            }

            list = version.getElementsByTagName(TAG_PREREQUISITES);
            if (list!=null&&list.getLength()>0)
            {
                Element prerequisites = (Element)list.item(0);
                parsePrerequisites(mdl, prerequisites);
            }
        }
    }

    /**
     * Each dependency element at any depth below the dependencies element becomes a
     * DependencyDefinition built from that element.
     */
    private static void parseDependencies(Module2 mdl, Element dependencies)
    {
        NodeList list = dependencies.getElementsByTagName(TAG_DEPENDENCY);
        if (list==null||list.getLength()<=0)
            return;
        for (int i=0; i<list.getLength(); i++)
        {
            Element dependency = (Element)list.item(i);
            DependencyDefinition dep = new DependencyDefinition(dependency);
            mdl.addDependency(dep);
        }
    }

    /**
     * Unlike dependencies, only direct child elements are read, whatever their tag; text and
     * comment nodes are skipped, and children the factory returns null for are dropped.
     */
    private static void parsePrerequisites(Module2 mdl, Element prerequisites)
    {
        NodeList list = prerequisites.getChildNodes();
        if (list==null||list.getLength()<=0)
            return;
        for (int i=0; i<list.getLength(); i++)
        {
            Node node = list.item(i);
            if (node instanceof Element)
            {
                Element prereq = (Element)node;
                IPrerequisite pr = PrerequisitesFactory.createPrerequisite(prereq);
                if (pr!=null)
                    mdl.addPrerequisite(pr);
            }
        }
    }

    /**
     * Same pattern as applyModules, but for products; the list is cleared even when the products
     * section is absent.
     */
    private void applyProducts(NodeList productsList, boolean clearExisting)
    {
        if (clearExisting)
            this.m_products.clear();
        
        if (productsList==null||productsList.getLength()<1)
            return;
                
        Element productsTag = (Element)productsList.item(0);
        NodeList list = productsTag.getElementsByTagName(TAG_PRODUCT);
        for (int i=0; i<list.getLength(); i++)
        {
            Element product = (Element)list.item(i);
            String productId = product.getAttribute(ATTR_NAME);

            NodeList archList = product.getElementsByTagName(TAG_ARCH);
            applyProductArchitectures(productId, archList);
        }       
    }

    private void applyProductArchitectures(String productId, NodeList archList)
    {
        if (archList==null||archList.getLength()<1)
            return;
        
        for (int i=0; i<archList.getLength(); i++)
        {
            Element arch = (Element)archList.item(i);
            String productArch = arch.getAttribute(ATTR_VALUE);

            NodeList versionList = arch.getElementsByTagName(TAG_VERSION);
            applyProductVersions(productId, productArch, versionList);
        }
    }

    private void applyProductVersions(String productId, String productArch, NodeList versionList)
    {
        if (versionList==null||versionList.getLength()<1)
            return;
        
        for (int i=0; i<versionList.getLength(); i++)
        {
            Element version = (Element)versionList.item(i);
            String productVersion = version.getAttribute(ATTR_VALUE);

            NodeList langList = version.getElementsByTagName(TAG_LANGUAGE);
            applyProductLanguages(productId, productArch, productVersion, langList);
        }
    }

    private void applyProductLanguages(String productId, String productArch, String productVersion, NodeList langList)
    {
        if (langList==null||langList.getLength()<1)
            return;
        
        for (int i=0; i<langList.getLength(); i++)
        {
            Element language = (Element)langList.item(i);
            String installerLanguage = language.getAttribute(ATTR_VALUE);
            String productUrl = language.getAttribute(ATTR_URL);
            String productLength = language.getAttribute(ATTR_LENGTH);

            // Products are keyed by id alone, so every architecture, version and language element
            // of one product is applied to the same Product2, one after another in document order.
            Product2 prd = getProduct(productId, true);
            prd.setVersion(productVersion);
            prd.setArchitecture(productArch);
            prd.setLanguage(installerLanguage);
            prd.setUrl(productUrl);
            // A length that is not a whole number throws NumberFormatException here as well.
            prd.setSize(Long.parseLong(productLength));
        }
    }

    /**
     * For each module directory, writes a module, year, type and version element chain, with the
     * module's dependencies and prerequisites inside the version, in the layout
     * applyModuleVersions reads back.
     */
    private void fillLocalYearType(Element modules, int year, String type, File yeartype) throws ConfigurationException
    {
        File moddir;
        File[] modlist = yeartype.listFiles(new ModuleFilter());
        Document doc = modules.getOwnerDocument();
        if (modlist!=null)
        {
            for (int i=0; i<modlist.length; i++)
            {
                moddir = modlist[i];
                String moduleName = moddir.getName();
                String version = "1.0.0";
                if (!isDebugging())
                {
                    // Outside debugging, the version is the name of the highest-ranked version
                    // subdirectory; a module directory without any is left out.
                    version = getLatestVersion(moddir);
                    if (version==null)
                        continue; //Skip this module - no versions
                    
                }
                // This object is used only to read meta info into the XML; the module list gets
                // its entry later, when applyModuleVersions reads the document.
                Module2 m = new Module2(moduleName, Integer.toString(year), type);
                m.setVersion(m, version);
                try
                {
                    // The path passed is the library root, two levels above the module directory.
                    // A failure is only logged, and the module is still written.
                    m.parseMetaInfo(moddir.getParentFile().getParentFile().getAbsolutePath());
                } catch (Exception e)
                {
                    Logger.getInstance().info(this, "Failed to parse Meta info for module " + m.getModuleFullName()); 
                }
                Element deps = doc.createElement(TAG_DEPENDENCIES);
                for (DependencyDefinition dd : m.getDependencies())
                {
                    dd.saveToXmlElement(deps);
                }
                
                Element prereq = doc.createElement(TAG_PREREQUISITES);
                for (IPrerequisite pr : m.getPrerequisites())
                {
                    pr.saveToXmlElement(prereq);
                }
                
                Element ver = doc.createElement(TAG_VERSION);
                ver.setAttribute(ATTR_VALUE, version);
                // An empty URL and a length of "1" keep the Long.parseLong in applyModuleVersions
                // working for local entries.
                ver.setAttribute(ATTR_URL, "");
                ver.setAttribute(ATTR_LENGTH, "1");
                ver.appendChild(deps);
                ver.appendChild(prereq);
                Element tp = doc.createElement(TAG_TYPE);
                tp.setAttribute(ATTR_VALUE, type);
                tp.appendChild(ver);
                Element yr = doc.createElement(TAG_YEAR);
                yr.setAttribute(ATTR_VALUE, Integer.toString(year));
                yr.appendChild(tp);
                Element mdl = doc.createElement(TAG_MODULE);
                mdl.setAttribute(ATTR_NAME, moduleName);
                mdl.appendChild(yr);
                modules.appendChild(mdl);
            }
        }
    }
    
    /**
     * Finds a module by id, year and type, or appends a new one. The year string must parse as an
     * int or NumberFormatException is thrown. Taking m_sync again while applyManifest already
     * holds it is allowed because Java monitors are reentrant.
     */
    private Module2 getModule(String moduleId, String moduleYear, String moduleType)
    {
        synchronized (this.m_sync)
        {
            Iterator<Module2> mi = m_modules.iterator();
            Module2 next;
            while (mi.hasNext())
            {
                next = mi.next();
                if (next.getId().equals(moduleId)&&next.getYear()==Integer.parseInt(moduleYear)&&next.getType().equals(moduleType))
                    return next;
            }
            Module2 retval = new Module2(moduleId, moduleYear, moduleType);
            m_modules.add(retval);
            return retval;
        }
    }

    
    /**
     * Linear search that returns the first product with this id; with createIfMissing false, an
     * unknown id returns null instead of adding a product.
     */
    public Product2 getProduct(String prodId, boolean createIfMissing)
    {
        synchronized (this.m_sync)
        {
            Iterator<Product2> pi = m_products.iterator();
            Product2 next;
            while (pi.hasNext())
            {
                next = pi.next();
                if (next.getId().equals(prodId))
                    return next;
            }
            if (createIfMissing)
            {
                Product2 retval = new Product2(prodId);
                m_products.add(retval);
                return retval;
            }
            return null;
        }
    }
    
    /**
     * Returns the subdirectory name ranked highest by Constants.compareVersions. Ties keep the first
     * one listed. Returns null when there are no subdirectories or the listing fails.
     */
    private String getLatestVersion(File moddir)
    {
        // DirectoryFiler keeps only subdirectories, so loose files in the module directory are
        // never taken as versions.
        File[] versions = moddir.listFiles(new DirectoryFiler());
        File chosenFile = null;
        if (versions!=null)
        {
            for (File dir : versions)
            {
                if (chosenFile==null)
                    chosenFile = dir;
                else if (Constants.compareVersions(chosenFile.getName(), dir.getName())<0)
                    chosenFile = dir;
            }
        }
        if (chosenFile==null)
            return null;
        
        return chosenFile.getName();
    }

    /**
     * Products print as "index: id, architecture, version" and modules as "index: full name,
     * version", numbered from 1; holding the lock keeps both lists steady while printing.
     */
    public void dumpManifest(PrintStream out)
    {
        out.println("Dump of the UpdateManifest");
        out.println("Products:");
        synchronized (this.m_sync)
        {
            Product2 p;
            for (int i=0; i<m_products.size(); i++)
            {
                p = m_products.get(i);
                out.print(i+1);
                out.print(": ");
                out.print(p.getId());
                out.print(", ");
                out.print(p.getArchitecture());
                out.print(", ");
                out.println(p.getVersion());
            }
            
            out.println();
            out.println("Modules:");
            Module2 m;
            for (int i=0; i<m_modules.size(); i++)
            {
                m = m_modules.get(i);
                out.print(i+1);
                out.print(": ");
                out.print(m.getModuleFullName());
                out.print(", ");
                out.println(m.getVersion());
            }
        }
        out.flush();
    }
}
