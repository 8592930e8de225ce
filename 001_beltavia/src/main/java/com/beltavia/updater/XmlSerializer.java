package com.beltavia.updater;

import com.beltavia.tm.model.IModuleChanger;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helpers for classes that serialize themselves to XML strings. Subclasses are module changers,
 * so they may pass themselves to the module setters.
 */
public abstract class XmlSerializer implements IModuleChanger
{
    /**
     * Writes the document as UTF-8 XML text.
     */
    public static String toXmlString(Document doc) throws TransformerException
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Parses XML text. A document that declares a DOCTYPE is rejected.
     */
    public static Document fromXmlString(String xmlString)
            throws ParserConfigurationException, SAXException, IOException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xmlString)));
    }

    /**
     * Returns the first direct child element with the given tag name, or null when there is none.
     */
    public static Element getChildByName(Element parent, String name)
    {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node item = children.item(i);
            if (item instanceof Element && name.equals(item.getNodeName()))
                return (Element) item;
        }
        return null;
    }

    /**
     * Reads only the first text child. CDATA counts because it is a Text. An element without text
     * gives "".
     */
    public static String getTextValue(Element node)
    {
        Text textNode = getFirstText(node);
        if (textNode != null)
            return textNode.getNodeValue();
        return "";
    }

    /**
     * Replaces the value of the first text child. An element without one gets a new one appended.
     */
    public static void setTextValue(Element node, String value)
    {
        Text textNode = getFirstText(node);
        if (textNode == null)
            node.appendChild(node.getOwnerDocument().createTextNode(value));
        else
            textNode.setNodeValue(value);
    }

    private static Text getFirstText(Element node)
    {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i)
        {
            Node item = children.item(i);
            if (item instanceof Text)
                return (Text) item;
        }
        return null;
    }
}
