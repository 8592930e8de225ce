package com.beltavia.updater;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the product's module list (Data/modules/ProductModuleList.xml on the media, or the update
 * server's GetModules reply):
 * <pre>
 * &lt;modules&gt;
 *   &lt;module name="id" mandatory="true|false" server="true|false" comment="..."&gt;
 *     &lt;depends name="other-id"/&gt;
 *   &lt;/module&gt;
 * &lt;/modules&gt;
 * </pre>
 * A module without the server attribute belongs to both kinds of installation; server="true" to
 * server installations only, server="false" to client installations only. The comment and the
 * depends entries are information for the server's maintainers.
 */
public class ModuleListParser
{
    private final Document m_doc;

    public ModuleListParser(Document doc)
    {
        m_doc = doc;
    }

    /**
     * The ids of the mandatory modules of this kind of installation, comma-joined.
     */
    public String getMandatorySimpleList(boolean isServer)
    {
        return getSimpleList(isServer, true);
    }

    /**
     * The ids of the optional modules of this kind of installation, comma-joined.
     */
    public String getOptionalSimpleList(boolean isServer)
    {
        return getSimpleList(isServer, false);
    }

    private String getSimpleList(boolean isServer, boolean mandatory)
    {
        List<String> ids = new ArrayList<>();
        Element root = m_doc.getDocumentElement();
        if (AbstractManifestLoader.TAG_MODULES.equals(root.getNodeName()))
        {
            NodeList modules = root.getElementsByTagName(AbstractManifestLoader.TAG_MODULE);
            for (int i = 0; i < modules.getLength(); i++)
            {
                Element module = (Element) modules.item(i);
                String id = module.getAttribute(AbstractManifestLoader.ATTR_NAME).trim();
                String server = module.getAttribute(AbstractManifestLoader.ATTR_SERVER);
                boolean kindMatches = server.isEmpty() || Boolean.parseBoolean(server) == isServer;
                if (!id.isEmpty() && kindMatches && !ids.contains(id)
                        && Boolean.parseBoolean(module.getAttribute(AbstractManifestLoader.ATTR_MANDATORY)) == mandatory)
                    ids.add(id);
            }
        }
        return String.join(",", ids);
    }
}
