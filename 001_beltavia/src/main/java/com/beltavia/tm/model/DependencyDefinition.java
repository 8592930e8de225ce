package com.beltavia.tm.model;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A module's dependency on another module, read from a &lt;dependency&gt; element. Its attributes
 * are kept as read and written back unchanged; two definitions are equal when their attributes
 * are.
 */
public class DependencyDefinition implements Serializable
{
    private static final String TAG_DEPENDENCY = "dependency";

    private final TreeMap<String, String> m_attributes = new TreeMap<>();

    public DependencyDefinition(Element dependency)
    {
        NamedNodeMap attributes = dependency.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            Node attribute = attributes.item(i);
            m_attributes.put(attribute.getNodeName(), attribute.getNodeValue());
        }
    }

    /**
     * Appends this definition as a &lt;dependency&gt; child of parent.
     */
    public void saveToXmlElement(Element parent)
    {
        Element dependency = parent.getOwnerDocument().createElement(TAG_DEPENDENCY);
        for (Map.Entry<String, String> entry : m_attributes.entrySet())
        {
            dependency.setAttribute(entry.getKey(), entry.getValue());
        }
        parent.appendChild(dependency);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof DependencyDefinition && m_attributes.equals(((DependencyDefinition) obj).m_attributes);
    }

    @Override
    public int hashCode()
    {
        return m_attributes.hashCode();
    }
}
