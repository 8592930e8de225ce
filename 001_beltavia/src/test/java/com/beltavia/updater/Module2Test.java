/*
 * Checks that Module2.toXmlList and fromXmlList give back equal modules in the same order.
 * Version, URL, size, dependencies and the prerequisite count must survive. A module built from a
 * reference string must come back with an empty version. A document with another root must be
 * rejected with a SAXException.
 */
package com.beltavia.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

class Module2Test
{
    @Test
    void moduleListSurvivesToXmlListAndFromXmlList() throws Exception
    {
        Module2 first = new Module2("NPModule", "2024", "N");
        // Each setter takes the module to change as its first argument, here the module itself.
        first.setVersion(first, "1.2.3");
        first.setUrl(first, "NPModule_2024_N_1.2.3.zip");
        first.setModuleSize(first, 4096);
        Element deps = XmlSerializer.fromXmlString("<dependencies><dependency module=\"Core\"/></dependencies>")
                .getDocumentElement();
        // The XML has no whitespace, so the first child of the root is the dependency element and
        // the cast holds.
        first.addDependency(new com.beltavia.tm.model.DependencyDefinition((Element) deps.getFirstChild()));
        first.addPrerequisite(PrerequisitesFactory.createPrerequisite(
                XmlSerializer.fromXmlString("<javaVersion min=\"8\"/>").getDocumentElement()));
        // Built from a "$module:name:year:type" reference, with no version, URL or size set.
        Module2 second = new Module2("$module:DrTaxCore2:1:S");

        List<Module2> read = Module2.fromXmlList(Module2.toXmlList(Arrays.asList(first, second)));

        assertEquals(Arrays.asList(first, second), read);
        Module2 copy = read.get(0);
        assertEquals("1.2.3", copy.getVersion());
        assertEquals("NPModule_2024_N_1.2.3.zip", copy.getUrl());
        assertEquals(4096, copy.getModuleSize());
        assertEquals(first.getDependencies(), copy.getDependencies());
        assertEquals(1, copy.getPrerequisites().size());
        // A missing version comes back as an empty string, not null.
        assertEquals("", read.get(1).getVersion());
    }

    @Test
    void fromXmlListRefusesAnotherDocument()
    {
        // A <modules> root alone is not the document toXmlList writes, so parsing fails.
        assertThrows(SAXException.class, () -> Module2.fromXmlList("<modules/>"));
    }
}
