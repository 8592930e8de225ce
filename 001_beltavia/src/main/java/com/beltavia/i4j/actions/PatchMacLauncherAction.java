/*
 * On macOS, this action finds the installed application bundle and rewrites one string value in
 * its Contents/Info.plist. The bundle is either the single bundle named in the installer
 * configuration or the configured launcher path. install checks that the bundle and its plist
 * exist. patchPlistInfoFile then parses the plist with DOCTYPE declarations refused, finds the key
 * element whose text equals the resolved key, replaces the text of the next string element, and
 * writes the document back only when a change was made. On any other OS the action changes nothing
 * and reports success.
 */
package com.beltavia.i4j.actions;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.config.InstallerConfig;
import com.install4j.runtime.installer.helper.InstallerUtil;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class PatchMacLauncherAction extends AbstractInstallAction {

    /**
     * Launcher bundle path as configured; it may hold installer variables, which getLauncher
     * resolves on every read.
     */
    private File m_launcherFile;

    /**
     * The key and value are stored raw and only resolved through replaceVariables when the plist
     * is patched.
     */
    private String m_key;

    private String m_value;

    public File getLauncher() {
        return replaceVariables(m_launcherFile);
    }

    public void setLauncher(File launcherFile) {
        this.m_launcherFile = launcherFile;
    }

    public String getKey() {
        return m_key;
    }

    public void setKey(String key) {
        this.m_key = key;
    }

    public String getValue() {
        return m_value;
    }

    public void setValue(String value) {
        this.m_value = value;
    }

    /**
     * Returning false tells the framework this action has no rollback step.
     */
    public boolean isRollbackSupported() {
        return false;
    }

    /**
     * On macOS this returns false when no bundle path is chosen, the bundle or its Info.plist does
     * not exist, or the patch fails; on other systems it returns true at once.
     */
    public boolean install(InstallerContext context) {
        if (InstallerUtil.isMacOS()) {
            InstallerConfig installerconfig = InstallerConfig.getCurrentInstance();
            File destFile = null;
            // Single-bundle mode wins over the launcher property; a blank or whitespace-only
            // launcher path leaves destFile null, so the action returns false.
            if (installerconfig.getMacSpecificConfig().isSingleBundle())
                destFile = context.getDestinationFile(installerconfig.getMacSpecificConfig().getSingleBundleName());
            else if (getLauncher() != null && getLauncher().getPath().trim().length() > 0)
                destFile = context.getDestinationFile(getLauncher());

            if (destFile != null && destFile.exists()) {
                File plistInfo = new File(destFile, "Contents");
                plistInfo = new File(plistInfo, "Info.plist");
                if (plistInfo.exists())
                    return patchPlistInfoFile(plistInfo);
            }
        } else {
            return true;
        }
        return false;
    }

    private boolean patchPlistInfoFile(File plistInfo) {
        boolean patched = false;

        String keyToPatch = replaceVariables(getKey());
        String newValue = replaceVariables(getValue());

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Avoid bad XML (XXE) parsing
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            DocumentBuilder docbuilder = factory.newDocumentBuilder();
            Document doc = docbuilder.parse(plistInfo);

            Element plist = doc.getDocumentElement();

            // getElementsByTagName searches all descendants of the root in document order, and
            // only the first dict found is scanned.
            NodeList nodes = plist.getElementsByTagName("dict");
            if (nodes != null && nodes.getLength() > 0) {
                Element dict = (Element) nodes.item(0);
                nodes = dict.getChildNodes();
                // The child count is read once; the loop never adds or removes children, so it
                // stays valid.
                int maxNode = nodes.getLength();
                Node nd;
                for (int i = 0; i < maxNode; i++) {
                    nd = nodes.item(i);
                    if (nd.getNodeType() == Node.ELEMENT_NODE) {
                        Element el = (Element) nd;
                        if ("key".equals(el.getNodeName())) {
                            String keyName = getTextValue(el);
                            if (keyToPatch.equals(keyName)) // found key to patch
                            {
                                // find next element
                                int j = i + 1;
                                // Skips whitespace text and comment nodes between a key and its
                                // value, e.g. children [text, key, text, string] with the key at
                                // i=1: j=2 is text, so j=3 gives the string element.
                                for (;;) {
                                    nd = nodes.item(j);
                                    if (nd instanceof Element) break;
                                    if (++j < maxNode) continue;
                                    Util.logInfo(this, "No next element in the dictionary");
                                    break;
                                }
                                // These breaks leave the scan of the dict, not just this check, so
                                // only the first matching key is ever tried and patched stays
                                // false.
                                if (!(nd instanceof Element)) {
                                    Util.logInfo(this, "Failed to find value of the key. Expected <string> node got " + nd.toString());
                                    break;
                                }
                                el = (Element) nd;
                                if (!"string".equals(el.getNodeName())) {
                                    Util.logInfo(this, "Unexpected value of the key. Expected <string> node got " + el.toString());
                                    break;
                                }

                                // patch the value
                                String oldValue = getTextValue(el);
                                // After the first successful patch the scan stops, so any later
                                // duplicate of the same key keeps its old value.
                                setTextValue(el, newValue);
                                patched = true;
                                Util.logInfo(this, "Value patched from [" + oldValue + "] to [" + newValue + "]");
                                break;
                            } // if (keyToPatch.equals(keyName))

                        } // if ("key".equals(el.getNodeName()))
                    } // if (nd.getNodeType()==Node.ELEMENT_NODE)

                } // for (int i=0; i<maxNode; i++)

            } // if (nodes != null && nodes.getLength() > 0)

            // The file is rewritten only after a change, so an unmatched key or a non-string value
            // leaves Info.plist untouched on disk.
            if (patched) {
                // store the changes
                // use the JDK's internal Xalan implementation
                TransformerFactory tf = TransformerFactory
                        .newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", this.getClass().getClassLoader());

                // Avoid bad XML (XXE) processing
                tf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
                tf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

                Transformer transformer = tf.newTransformer();
                transformer.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, "utf-8");
                transformer.setOutputProperty(javax.xml.transform.OutputKeys.METHOD, "xml");
                // No indentation is requested, so existing whitespace text nodes are written back
                // as they were parsed.
                transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "no");

                DOMSource domsrc = new DOMSource(doc);
                StreamResult srs = new StreamResult(plistInfo);
                srs.setSystemId(plistInfo.getCanonicalPath());

                transformer.transform(domsrc, srs);
            }
        }
        catch (Throwable e) {
            // Any failure in parsing, lookup or writing, including Errors, ends up here and makes
            // the action report false.
            Util.logError(this, "Unexpected exception when patching Mac launcher: " + e.toString());
            patched = false;
        }

        return patched;
    }

    /**
     * Only the first Text child (CDATA sections included) is replaced; other children stay. An
     * element with no text child, such as an empty string element, gets a new text node appended.
     */
    protected static void setTextValue(Element node, String value) {
        NodeList children = node.getChildNodes();
        Text textNode = null;
        for (int i = 0; i < children.getLength(); ++i) {
            Node item = children.item(i);
            if (item instanceof Text) {
                textNode = (Text) item;
                break;
            }
        }
        if (textNode == null) {
            textNode = node.getOwnerDocument().createTextNode(value);
            node.appendChild(textNode);
        } else textNode.setNodeValue(value);
    }

    /**
     * Returns only the first Text child's value, or "" when there is none; for a key holding A, a
     * comment, then B, this yields "A", which would not match a key "AB".
     */
    protected static String getTextValue(Element node) {
        NodeList children = node.getChildNodes();
        Text textNode = null;
        for (int i = 0; i < children.getLength(); ++i) {
            Node item = children.item(i);
            if (item instanceof Text) {
                textNode = (Text) item;
                break;
            }
        }
        if (textNode != null) return textNode.getNodeValue();
        return "";
    }

}
