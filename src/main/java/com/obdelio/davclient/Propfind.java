/*
 * Builds a WebDAV propfind request body asking for all properties, only property names, or a
 * listed set of properties. The choice is made by reference: only the exact ALL_PROPERTIES and
 * PROPERTY_NAMES arrays select allprop or propname. Any other array, even one with equal contents,
 * is written as a prop list of empty elements, with namespace declarations collected on prop
 * first.
 */
package com.obdelio.davclient;

import java.io.StringWriter;
import java.util.HashSet;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

final class Propfind implements DAVRequest, Constants
{
    public Propfind(QName[] properties)
    {
        this.properties = properties;
    }

    public void write(XMLStreamWriter writer) 
        throws XMLStreamException
    {
        DOMUtil.PrefixGenerator prefixGenerator = 
            new DOMUtil.PrefixGenerator();

        writer.writeStartElement(DAV_PREFIX, "propfind", DAV_NS);
        writer.writeNamespace(DAV_PREFIX, DAV_NS);
        if (properties == ALL_PROPERTIES) {
            writer.writeEmptyElement(DAV_NS, "allprop");
        } else if (properties == PROPERTY_NAMES) {
            writer.writeEmptyElement(DAV_NS, "propname");
        } else {
            // An empty array writes a prop element with no children.
            writer.writeStartElement(DAV_NS, "prop");

            {
                // Declarations go on <prop> before any child is written, because writeNamespace
                // must follow a start tag directly. getPrefix does not see them until the start
                // tag is closed, so each namespace declared is remembered.
                HashSet<String> declared = new HashSet<String>();
                for (QName qn : properties) {
                    String namespaceURI = qn.getNamespaceURI();
                    // Example: three properties in one new namespace yield a single declaration,
                    // because declared.add returns false for the repeats.
                    if (writer.getPrefix(namespaceURI) == null && declared.add(namespaceURI)) {
                        String prefix = prefixGenerator.getPrefix(namespaceURI);
                        if (prefix != null) {
                            writer.setPrefix(prefix, namespaceURI);
                            writer.writeNamespace(prefix, namespaceURI);
                        }
                    }
                }
            }

            for (QName qn : properties) {
                String namespaceURI = qn.getNamespaceURI();
                // Properties with an empty namespace are written unqualified.
                if (namespaceURI == null || namespaceURI.length() == 0) {
                    writer.writeEmptyElement(qn.getLocalPart());
                } else {
                    writer.writeEmptyElement(namespaceURI, qn.getLocalPart());
                }
            }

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

        // Unlike Propertyupdate.toString, newlines are kept here; on failure the exception text is
        // returned.
        return sw.toString();
    }

    private QName[] properties;
}
