package com.beltavia.tm.model;

import org.w3c.dom.Element;

/**
 * A condition that must hold before a module may be installed.
 */
public interface IPrerequisite
{
    boolean isSatisfied();

    /**
     * The message shown when the prerequisite is not satisfied.
     */
    String getErrorMessage();

    /**
     * Appends this prerequisite as a child element of parent.
     */
    void saveToXmlElement(Element parent);
}
