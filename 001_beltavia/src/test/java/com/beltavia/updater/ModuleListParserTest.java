/*
 * Checks ModuleListParser, which reads a <modules> list into comma-separated names, split into
 * mandatory and optional and filtered by installation kind. A document with any other root gives
 * empty strings.
 */
package com.beltavia.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ModuleListParserTest
{
    /**
     * A missing server attribute means both kinds and a missing mandatory attribute means
     * optional. So Backup is optional and server-only, and the nested depends element is not
     * listed.
     */
    private static final String LIST = "<modules>"
            + "<module name=\"Core\" mandatory=\"true\" comment=\"both kinds\"/>"
            + "<module name=\"ServerCore\" mandatory=\"true\" server=\"true\"/>"
            + "<module name=\"ClientCore\" mandatory=\"true\" server=\"false\"><depends name=\"Core\"/></module>"
            + "<module name=\"NP\" mandatory=\"false\"/>"
            + "<module name=\"JP\"/>"
            + "<module name=\"Backup\" server=\"true\"/>"
            + "</modules>";

    @Test
    void listsSplitByMandatoryAndKindOfInstallation() throws Exception
    {
        ModuleListParser parser = new ModuleListParser(XmlSerializer.fromXmlString(LIST));

        // Document order is kept: Core has no server attribute and goes into both lists,
        // ClientCore only into the client list.
        assertEquals("Core,ClientCore", parser.getMandatorySimpleList(false));
        assertEquals("Core,ServerCore", parser.getMandatorySimpleList(true));
        assertEquals("NP,JP", parser.getOptionalSimpleList(false));
        assertEquals("NP,JP,Backup", parser.getOptionalSimpleList(true));
    }

    @Test
    void anotherDocumentGivesEmptyLists() throws Exception
    {
        // Another root is not an error; every list is simply empty.
        ModuleListParser parser = new ModuleListParser(XmlSerializer.fromXmlString("<manifest/>"));

        assertEquals("", parser.getMandatorySimpleList(true));
        assertEquals("", parser.getOptionalSimpleList(false));
    }
}
