/*
 * Describes one installable module, identified by id, year and type, with its server-side version,
 * download URL and size and the dependencies and prerequisites taken from its UPD_META metadata.
 * Instances come from a "$module:id:year:type" descriptor, from the three-argument constructor, or
 * from the compact XML form written by toXml and toXmlList. Outside this class, version, URL and
 * size change only through setters that demand an IModuleChanger caller. parseMetaInfo fills the
 * dependency and prerequisite lists once, from an unpacked install directory, from the module zip
 * or from the XML form, and isInstallable then evaluates the prerequisites.
 */
package com.beltavia.updater;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import com.beltavia.system.tools.StringTools;
import com.beltavia.tm.exceptions.ConfigurationException;
import com.beltavia.tm.model.DependencyDefinition;
import com.beltavia.tm.model.IModuleChanger;
import com.beltavia.tm.model.IPrerequisite;
import com.beltavia.tm.updater.InstallTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Special module implementation for use in modules updater.
 */
public final class Module2 extends XmlSerializer implements Serializable {

    private static final long serialVersionUID = 8931553795285167605L;
    /**
     * Required first part of a descriptor, as in "$module:abc:5:x".
     */
    private static final String DESCRIPTOR_MARKER = "$module";
    private static final String MODULE_XML = "module.xml";
    /**
     * Directory, in the install directory or inside the zip, that holds dependencies.xml and
     * prerequisites.xml.
     */
    private static final String UPD_META = "UPD_META";
    private static final String DEPENDENCIES_XML = "dependencies.xml";
    private static final String PREREQUISITES_XML = "prerequisites.xml";
    private static final String TAG_DEPENDENCY = "dependency";
    /** Basic values */
    private String m_id;
    /** Basic values */
    private int m_year;
    /** Basic values */
    private String m_type;
    /** Server values */
    private String m_version;
    /** Server values */
    private String m_url;
    /** Update values */
    private long m_size;
    /**
     * Transient, so Java serialization leaves both lists out; the XML form written by toXml
     * carries them instead and fromXml rebuilds them.
     */
    private transient final ArrayList<DependencyDefinition> m_dependencies;
    private transient final ArrayList<IPrerequisite> m_prerequisites;
    /**
     * Once true, parseMetaInfo(String) returns at once without touching the disk again.
     */
    private boolean m_metaInfoParsed;

    public Module2(String moduleId, String moduleYear, String moduleType) {

        m_id = moduleId;
        // A non-numeric year throws NumberFormatException.
        m_year = Integer.parseInt(moduleYear);
        m_type = moduleType;
        m_dependencies = new ArrayList<DependencyDefinition>();
        m_prerequisites = new ArrayList<IPrerequisite>();
        m_metaInfoParsed = false;
    }

    public Module2(String moduleDescriptor) {

        // Splitting on ':' must give exactly four parts: "$module:abc:5:x" yields the marker, id
        // "abc", year 5 and type "x", so here the year comes before the type, unlike this class's
        // other constructor. Trailing empty parts are dropped by split, so "$module:abc:5:" has
        // three parts and is rejected.
        String[] parts = moduleDescriptor.split("\\:");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid module descriptor : "
                    + moduleDescriptor);
        }
        if (!DESCRIPTOR_MARKER.equals(parts[0])) {
            throw new IllegalArgumentException(
                    "Invalid module descriptor marker: " + moduleDescriptor);
        }
        m_id = parts[1];
        m_type = parts[3];
        m_year = Integer.parseInt(parts[2]);
        m_dependencies = new ArrayList<DependencyDefinition>();
        m_prerequisites = new ArrayList<IPrerequisite>();
        m_metaInfoParsed = false;
    }

    public String getId() {
        return m_id;
    }

    public String getType() {
        return m_type;
    }

    public int getYear() {
        return m_year;
    }

    public String getUrl() {
        return m_url;
    }

    public void setUrl(Object caller, String newUrl) {
        verifyCaller(caller);
        m_url = newUrl;
    }

    public String getVersion() {
        return m_version;
    }

    public void setVersion(Object caller, String newVersion) {
        verifyCaller(caller);
        m_version = newVersion;
    }

    /**
     * Guards every setter: a null caller throws NullPointerException and a caller that is not an
     * IModuleChanger gets a RuntimeException.
     */
    private void verifyCaller(Object caller) {
        if (caller == null) {
            throw new NullPointerException("Caller should be null");
        }
        if (!(caller instanceof IModuleChanger)) {
            throw new RuntimeException(
                    "Attempt to call Module setter from unauthorized class");
        }
    }

    public long getModuleSize() {
        // A size of zero or less is reported as 1, so callers never divide by or display a
        // non-positive size; toString then shows 1 / 1024 = 0 Kb.
        return (m_size <= 0) ? 1 : m_size;
    }

    public void setModuleSize(Object caller, long moduleSize) {
        verifyCaller(caller);
        m_size = moduleSize;
    }

    /**
     * Check whether 'this' version is newer then parameter version.
     *
     * @param version Version to compare with passed in parameter.
     * @return true if this installed version is newer than the passed in version.
     */
    public boolean isNewer(String version) {
        // With no version to compare against, this module counts as newer exactly when it has a
        // version of its own.
        if (version == null) {
            return m_version != null;
        }
        int cmp = com.beltavia.i4j.drtax.Constants.compareVersions(m_version, version);
        // Only a positive comparison result counts, so equal versions are not newer.
        return (cmp > 0);
    }

    /**
     * Get Module Full name (id_year_type).
     *
     * @return Module Fullname.
     */
    public String getModuleFullName() {
        // For id "abc", year 5 and type "x" this gives "abc_5_x".
        return getId() + "_" + Integer.toString(getYear()) + "_" + getType();
    }

    /**
     * True if the Module has a download URL.
     *
     * @return is Module downloadable
     */
    public boolean isDownloadable() {
        // An empty URL counts the same as a missing one.
        return getUrl() != null && getUrl().length() > 0;
    }

    /**
     * Checks if the module may be installed now.
     *
     * @param errorMessage receives the numbered messages of unsatisfied prerequisites, may be null
     * @return true if all prerequisites are satisfied
     */
    public boolean isInstallable(StringBuilder errorMessage) {
        boolean retval = true;
        // The counter advances only when a message is appended: two failing prerequisites give "1.
        // <first message>\n2. <second message>\n". Checking continues after the first failure, so
        // every unsatisfied prerequisite is reported.
        int errorCounter = 1;

        for (IPrerequisite prereq : getPrerequisites()) {
            boolean ok = prereq.isSatisfied();
            if (!ok) {
                retval = false;

                if (errorMessage != null) {
                    errorMessage.append(errorCounter++);
                    errorMessage.append(". ");
                    errorMessage.append(prereq.getErrorMessage());
                    errorMessage.append("\n");
                }
            }
        }

        return retval;
    }

    public File getInstallationRootDir(String libRootPath) {
        return getInstallationRootDir(libRootPath, getVersion());
    }

    public File getInstallationRootDir(String libRootPath, String version) {
        // Layout is root/<year><type>/<id>/<version>: year 5, type "x", id "abc" and version "1.0"
        // give root/5x/abc/1.0. The one-argument overload uses this module's own version.
        String subDir = Integer.toString(getYear()) + getType()
                + File.separator + getId() + File.separator + version;
        return new File(libRootPath, subDir);
    }

    /**
     * Compares two objects for equality. Note that module is equal to another
     * module only when ID, YEAR and TYPE of both of them are matching.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Module2)) {
            return false;
        }
        Module2 mdl = (Module2) obj;
        // Version, URL and size take no part, so two versions of the same module are equal;
        // hashCode hashes the same three fields to stay consistent with this.
        return getId().equals(mdl.getId()) && (getYear() == mdl.getYear())
                && getType().equals(mdl.getType());
    }

    @Override
    public int hashCode() {
        return (getId() + getType() + getYear()).hashCode();
    }

    public void addDependency(DependencyDefinition d) {

        // Entries already present by DependencyDefinition.equals are skipped, so reading the same
        // metadata twice does not double the list.
        if (!m_dependencies.contains(d)) {
            m_dependencies.add(d);
        }
    }

    public List<DependencyDefinition> getDependencies() {
        // A read-only view of the live list, so later additions show through it.
        return Collections.unmodifiableList(m_dependencies);
    }

    public void addPrerequisite(IPrerequisite p) {

        if (!m_prerequisites.contains(p)) {
            m_prerequisites.add(p);
        }
    }

    public List<IPrerequisite> getPrerequisites() {

        return Collections.unmodifiableList(m_prerequisites);
    }

    /**
     * Gets standardized module zip name.
     *
     * @return Module zip file name in standardized format.
     */
    public String getModuleZipName() {
        // Full name plus version: id "abc", year 5, type "x" and version "1.0" give
        // "abc_5_x_1.0.zip", which parseMetaInfo looks for when the module is not unpacked.
        return getId() + "_" + getYear() + "_" + getType() + "_" + getVersion()
                + ".zip";
    }

    @Override
    public String toString() {

        StringBuilder bld = new StringBuilder(getModuleFullName());
        bld.append(", V: ");
        bld.append(getVersion());
        if (getUrl() != null) {
            bld.append(" (");
            bld.append(getUrl());
            bld.append(", Size=");
            bld.append(getModuleSize() / 1024);
            bld.append("Kb.)");
        }

        return bld.toString();
    }

    public void parseMetaInfo(String libraryRootPath) throws ConfigurationException {

        // When the version's directory does not exist nothing is read and the flag stays false, so
        // a later call tries again.
        if (!m_metaInfoParsed) {
            File moduleDir = getInstallationRootDir(libraryRootPath);
            if (moduleDir.exists()) {
                // A marker file left in the directory means the module counts as not correctly
                // installed, and its metadata is not read.
                if (InstallTools.hasMarkerFile(moduleDir)) {
                    throw new ConfigurationException("Version "
                            + getVersion() + " of Module "
                            + getModuleFullName()
                            + " is not correctly installed");
                }
                // check if unzipped
                File modxml = new File(moduleDir, MODULE_XML);
                // module.xml means the module is unpacked, so its metadata is read straight from
                // UPD_META; when UPD_META or either file is absent, the lists stay as they are.
                if (modxml.exists()) {
                    File updMeta = new File(moduleDir, UPD_META);
                    if (updMeta.exists() && updMeta.isDirectory()) {
                        File depXml = new File(updMeta, DEPENDENCIES_XML);
                        File preXml = new File(updMeta, PREREQUISITES_XML);
                        try {
                            if (depXml.exists()) {
                                try (InputStream is = new FileInputStream(depXml)) {
                                    parseDependencies(is);
                                }
                            }
                            if (preXml.exists()) {
                                try (InputStream is = new FileInputStream(preXml)) {
                                    parsePrerequisites(is);
                                }
                            }
                        } catch (Exception e) {
                            // Read and parse errors are wrapped so callers see only
                            // ConfigurationException.
                            throw new ConfigurationException("Error reading module metadata", e);
                        }
                    }
                } else {
                    // not unzipped, so the module zip file must exist
                    File modzip = new File(moduleDir, getModuleZipName());
                    if (!modzip.exists()) {
                        throw new ConfigurationException("Version "
                                + getVersion() + " of Module "
                                + getModuleFullName()
                                + " is not correctly installed");
                    }
                    ZipFile zip = null;
                    try {
                        zip = new ZipFile(modzip);
                        // Reads the UPD_META entries straight from the archive without unpacking
                        // it; the finally block closes the zip even when parsing fails.
                        parseMetaInfo(zip);
                    } catch (Exception e) {
                        throw new ConfigurationException("Error reading module zip file ", e);
                    } finally {
                        ZipFile.closeQuietly(zip);
                    }
                }
                // Reached for both the unpacked and the zip case, only after all reading
                // succeeded; an exception above leaves the flag false.
                m_metaInfoParsed = true;
            }
        }
    }

    public void parseMetaInfo(ZipFile zip) throws IOException,
            ParserConfigurationException, SAXException {
        // Zip entry names always use "/", whatever the platform's file separator.
        ZipEntry depXml = zip.getEntry(UPD_META + "/" + DEPENDENCIES_XML);
        ZipEntry preXml = zip.getEntry(UPD_META + "/" + PREREQUISITES_XML);
        if (depXml != null) {
            InputStream is = zip.getInputStream(depXml);
            try {
                parseDependencies(is);
            } finally {
                is.close();
            }
        }
        if (preXml != null) {
            InputStream is = zip.getInputStream(preXml);
            try {
                parsePrerequisites(is);
            } finally {
                is.close();
            }
        }
    }

    /**
     * Used by XML deserialization: the embedded elements stand in for reading from disk and mark
     * the metadata as parsed, even when both are null.
     */
    private void parseMetaInfo(Element dependencies, Element prerequisites) {
        if (dependencies != null) {
            parseDependencies(dependencies);
        }
        if (prerequisites != null) {
            parsePrerequisites(prerequisites);
        }
        m_metaInfoParsed = true;
    }

    private void parsePrerequisites(InputStream is)
            throws ParserConfigurationException, org.xml.sax.SAXException,
            IOException {
        Document doc = loadXmlStream(is);
        Element prerequisites = doc.getDocumentElement();
        parsePrerequisites(prerequisites);
    }

    private void parsePrerequisites(Element prerequisites) {
        // Only a root element named "prerequisites" is read; any other root is ignored without
        // error.
        if (TAG_PREREQUISITES.equals(prerequisites.getNodeName())) {
            parsePrerequisites(this, prerequisites);
        }
    }

    private void parseDependencies(InputStream is)
            throws ParserConfigurationException, org.xml.sax.SAXException,
            IOException {
        Document doc = loadXmlStream(is);
        Element dependencies = doc.getDocumentElement();
        parseDependencies(dependencies);
    }

    private void parseDependencies(Element dependencies) {
        // Only a root element named "dependencies" is read; any other root is ignored without
        // error.
        if (TAG_DEPENDENCIES.equals(dependencies.getNodeName())) {
            parseDependencies(this, dependencies);
        }
    }

    private static void parseDependencies(Module2 mdl,
            Element dependencies) {
        // Matches "dependency" elements at any depth below the root, in document order, whereas
        // prerequisites are taken only from direct children.
        NodeList list = dependencies.getElementsByTagName(TAG_DEPENDENCY);
        if (list != null && list.getLength() > 0) {
            for (int i = 0; i < list.getLength(); i++) {
                Element dependency = (Element) list.item(i);
                DependencyDefinition dep = new DependencyDefinition(dependency);
                mdl.addDependency(dep);
            }
        }
    }

    public static void parsePrerequisites(Module2 mdl, Element prerequisites) {
        // Every direct child element goes to the factory whatever its tag; text and comment nodes
        // are skipped, and a null result is dropped.
        NodeList list = prerequisites.getChildNodes();
        if (list != null && list.getLength() > 0) {
            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                if (node instanceof Element) {
                    Element prereq = (Element) node;
                    IPrerequisite pr = PrerequisitesFactory
                            .createPrerequisite(prereq);
                    if (pr != null) {
                        mdl.addPrerequisite(pr);
                    }
                }
            }
        }
    }

    private Document loadXmlStream(InputStream is)
            throws ParserConfigurationException, org.xml.sax.SAXException,
            IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // A metadata file carrying a DOCTYPE declaration fails here with a SAXException instead of
        // being parsed.
        factory.setFeature(
                "http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder docbuilder = factory.newDocumentBuilder();
        return docbuilder.parse(is);
    }
    /**
     * Written as the "v" attribute of each module element; parseXmlElement reads the child
     * elements only when this is 1 or higher.
     */
    private static final int XML_VERSION = 1;
    /**
     * Names of the compact XML form: a list is an <ml> element holding <m2> elements with id, ty,
     * yr and v attributes and ve, ur, si, dependencies and prerequisites children.
     */
    private static final String TAG_MODULES = "ml";
    private static final String TAG_MODULE = "m2";
    private static final String ATTR_ID = "id";
    private static final String ATTR_TYPE = "ty";
    private static final String ATTR_YEAR = "yr";
    private static final String TAG_VERSION = "ve";
    private static final String TAG_URL = "ur";
    private static final String TAG_SIZE = "si";
    private static final String TAG_DEPENDENCIES = "dependencies";
    private static final String TAG_PREREQUISITES = "prerequisites";
    private static final String ATTR_VERSION = "v";

    public String toXml() throws ParserConfigurationException,
            TransformerException {
        Document doc = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().newDocument();
        Element root = toXmlElement(doc);
        doc.appendChild(root);
        return toXmlString(doc);
    }

    private Element toXmlElement(Document doc) {
        Element root = doc.createElement(TAG_MODULE);
        root.setAttribute(ATTR_VERSION, Integer.toString(XML_VERSION));
        root.setAttribute(ATTR_ID, m_id);
        root.setAttribute(ATTR_TYPE, m_type);
        root.setAttribute(ATTR_YEAR, Integer.toString(m_year));
        Element tmp = doc.createElement(TAG_VERSION);
        setTextValue(tmp, StringTools.notNull(m_version));
        root.appendChild(tmp);
        tmp = doc.createElement(TAG_URL);
        setTextValue(tmp, StringTools.notNull(m_url));
        root.appendChild(tmp);
        tmp = doc.createElement(TAG_SIZE);
        setTextValue(tmp, Long.toString(m_size));
        root.appendChild(tmp);
        tmp = doc.createElement(TAG_DEPENDENCIES);
        // Each definition appends itself to the container, so the XML carries the metadata and
        // parseXmlElement can restore it without disk access.
        for (DependencyDefinition dep : m_dependencies) {
            dep.saveToXmlElement(tmp);
        }
        root.appendChild(tmp);
        tmp = doc.createElement(TAG_PREREQUISITES);
        for (IPrerequisite pre : m_prerequisites) {
            pre.saveToXmlElement(tmp);
        }
        root.appendChild(tmp);
        return root;
    }

    public static Module2 fromXml(String xmlString)
            throws ParserConfigurationException, SAXException, IOException {
        Document doc = XmlSerializer.fromXmlString(xmlString);
        Element root = doc.getDocumentElement();
        return parseXmlElement(root);
    }

    private static Module2 parseXmlElement(Element moduleElement) throws SAXException {
        if (!TAG_MODULE.equals(moduleElement.getNodeName())) {
            throw new SAXException("invalid document tag <"
                    + moduleElement.getNodeName() + ">");
        }
        // The "v" attribute must parse as an integer, or NumberFormatException is thrown.
        int xmlVersion = Integer.parseInt(moduleElement
                .getAttribute(ATTR_VERSION));
        String moduleId = moduleElement.getAttribute(ATTR_ID);
        String moduleType = moduleElement.getAttribute(ATTR_TYPE);
        String modYear = moduleElement.getAttribute(ATTR_YEAR);
        // Built through the three-argument constructor, so yr must be numeric as well.
        Module2 retval = new Module2(moduleId, modYear, moduleType);
        if (xmlVersion >= 1) {
            Element tmp = getChildByName(moduleElement, TAG_VERSION);
            if (tmp != null) {
                retval.setVersion(retval, getTextValue(tmp));
            }
            tmp = getChildByName(moduleElement, TAG_URL);
            if (tmp != null) {
                retval.setUrl(retval, getTextValue(tmp));
            }
            tmp = getChildByName(moduleElement, TAG_SIZE);
            // A missing child leaves its field at the default: null for version and URL, 0 for
            // size, which getModuleSize reports as 1.
            if (tmp != null) {
                retval.setModuleSize(retval, Long.parseLong(getTextValue(tmp)));
            }

            Element dep = getChildByName(moduleElement, TAG_DEPENDENCIES);
            Element pre = getChildByName(moduleElement, TAG_PREREQUISITES);
            retval.parseMetaInfo(dep, pre);
        }
        return retval;
    }

    public static String toXmlList(List<Module2> list)
            throws ParserConfigurationException, TransformerException {
        Document doc = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().newDocument();
        Element root = doc.createElement(TAG_MODULES);
        // Modules are written in list order; an empty list yields an empty <ml> element.
        for (Module2 mod : list) {
            Element modElement = mod.toXmlElement(doc);
            root.appendChild(modElement);
        }
        doc.appendChild(root);
        return toXmlString(doc);
    }

    public static List<Module2> fromXmlList(String xmlString)
            throws ParserConfigurationException, SAXException, IOException {
        ArrayList<Module2> retval = new ArrayList<Module2>();
        Document doc = XmlSerializer.fromXmlString(xmlString);
        Element root = doc.getDocumentElement();
        if (!TAG_MODULES.equals(root.getNodeName())) {
            throw new SAXException("invalid modules list document tag <"
                    + root.getNodeName() + ">");
        }
        // Finds m2 elements at any depth below <ml>, in document order, so the result keeps the
        // order that toXmlList wrote.
        NodeList list = root.getElementsByTagName(TAG_MODULE);
        for (int i = 0; i < list.getLength(); i++) {
            Element module = (Element) list.item(i);
            retval.add(parseXmlElement(module));
        }
        return retval;
    }
}
