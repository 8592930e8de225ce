package com.beltavia.updater;

import com.beltavia.tm.model.IPrerequisite;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Turns a prerequisite element of a manifest or of a module's UPD_META into an IPrerequisite.
 */
public final class PrerequisitesFactory
{
    private PrerequisitesFactory()
    {
    }

    /**
     * No prerequisite kind is checked by the installer, so every element is kept as an
     * AnyPrerequisite with its tag name and attributes.
     */
    public static IPrerequisite createPrerequisite(Element prerequisite)
    {
        HashMap<String, String> params = new HashMap<>();
        NamedNodeMap attributes = prerequisite.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            Node attribute = attributes.item(i);
            params.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        return new AnyPrerequisite(prerequisite.getNodeName(), params);
    }
}
