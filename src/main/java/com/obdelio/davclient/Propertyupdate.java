/*
 * Builds a WebDAV propertyupdate request body. Properties with a value go into a DAV:set block and
 * those with a null value into a DAV:remove block, each written through Prop.write with one shared
 * prefix generator. Empty groups are omitted.
 */
package com.obdelio.davclient;

import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

final class Propertyupdate implements DAVRequest, Constants
{
    public Propertyupdate(Property[] properties)
    {
        added = new ArrayList<Property>();
        removed = new ArrayList<Property>();

        // Order within each group follows the input array.
        for (Property p : properties) {
            if (p.value != null) {
                added.add(p);
            } else {
                removed.add(p);
            }
        }
    }

    public void write(XMLStreamWriter writer) 
        throws XMLStreamException
    {
        DOMUtil.PrefixGenerator prefixGenerator = 
            new DOMUtil.PrefixGenerator();

        // Declaring the DAV prefix on the root makes Prop.write's assert on getPrefix(DAV_NS)
        // hold.
        writer.writeStartElement(DAV_PREFIX, "propertyupdate", DAV_NS);
        writer.writeNamespace(DAV_PREFIX, DAV_NS);

        if (added.size() > 0) {
            Prop prop = new Prop(added);
            writer.writeStartElement(DAV_NS, "set");
            prop.write(writer, prefixGenerator);
            writer.writeEndElement();
        }

        if (removed.size() > 0) {
            Prop prop = new Prop(removed);
            writer.writeStartElement(DAV_NS, "remove");
            prop.write(writer, prefixGenerator);
            writer.writeEndElement();
        }

        writer.writeEndElement();
    }

    public String toString()
    {
        StringWriter sw = new StringWriter();
        XMLStreamWriter writer = null;
        try {
            writer = DOMUtil.createXMLStreamWriter(sw, true);
            writer.writeStartDocument();
            write(writer);
            writer.writeEndDocument();
            writer.flush();
        } catch (XMLStreamException e) {
            return e.toString();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (XMLStreamException e) {}
        }

        // Newlines are removed so the body is one line; on failure the exception text is returned
        // instead of XML.
        return sw.toString().replace("\n", "");
    }

    // Properties having a value are set, the others are removed.

    private ArrayList<Property> added;
    private ArrayList<Property> removed;
}
