/*
 * A prerequisite kept only for its XML form. It always reports itself satisfied with no error
 * message, and saveToXmlElement writes back an element with the stored tag name and one attribute
 * for each stored parameter.
 */
package com.beltavia.updater;

import com.beltavia.tm.model.IPrerequisite;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AnyPrerequisite implements IPrerequisite, Serializable
{
    private final String m_name;
    /**
     * The map passed to the constructor is kept itself, not copied.
     */
    private final HashMap<String, String> m_params;
    
    AnyPrerequisite(String name, HashMap<String, String> params)
    {
        m_name = name;
        m_params = params;
    }
    
    @Override
    public boolean isSatisfied()
    {
        return true;
    }

    @Override
    public String getErrorMessage()
    {
        return null;
    }

    @Override
    public void saveToXmlElement(Element parent)
    {
        Document doc = parent.getOwnerDocument();
        Element tmp = doc.createElement(m_name);
        for (Map.Entry<String, String> entry : m_params.entrySet())
        {
            tmp.setAttribute(entry.getKey(), entry.getValue());
        }
        parent.appendChild(tmp);
    }
}
