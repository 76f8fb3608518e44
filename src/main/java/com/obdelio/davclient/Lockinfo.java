/*
 * Builds the XML body of a WebDAV LOCK request. write emits a DAV:lockinfo element with the lock
 * scope, a write lock type and an optional owner text. toString runs the same write into a string
 * for display. The scope and owner are fixed at construction.
 */
package com.obdelio.davclient;

import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

final class Lockinfo
    implements DAVRequest, Constants
{
    private boolean shared;
    private String owner;

    /**
     * Creates a Lockinfo.
     *
     * @param shared lock scope.
     * @param owner can be <code>null</code> (for anonymous ownership)
     * or a string written as the text of the DAV:owner element.
     **/
    public Lockinfo(boolean shared, String owner) {
        this.shared = shared;
        this.owner = owner;
    }

    // DAVRequest implementation
    // -------------------------------------------------------------------

    @Override
    public void write(XMLStreamWriter writer)
        throws XMLStreamException
    {
        // The DAV prefix is bound on the root element, so the children below, written by namespace
        // URI only, resolve to it without a repairing writer.
        writer.writeStartElement(DAV_PREFIX, "lockinfo", DAV_NS);
        writer.writeNamespace(DAV_PREFIX, DAV_NS);

        writer.writeStartElement(DAV_NS, "lockscope");
        // shared true gives an empty shared element, and false gives an empty exclusive element.
        writer.writeEmptyElement(DAV_NS, shared ? "shared" : "exclusive");
        writer.writeEndElement();

        writer.writeStartElement(DAV_NS, "locktype");
        writer.writeEmptyElement(DAV_NS, "write");
        writer.writeEndElement();

        if (owner != null) {
            writer.writeStartElement(DAV_NS, "owner");
            // The owner is written as escaped character data, so any markup in it becomes text
            // rather than XML.
            writer.writeCharacters(owner);
            writer.writeEndElement();
        }

        writer.writeEndElement(); // </lockinfo>
    }

    @Override
    public String toString() {
        StringWriter tmp = new StringWriter();
        XMLStreamWriter writer = null;

        try {
            // A non-repairing writer is enough because write declares its own prefix.
            writer = DOMUtil.createXMLStreamWriter(tmp, false);

            writer.writeStartDocument();
            write(writer);
            writer.writeEndDocument();
            writer.flush();

        } catch (XMLStreamException e) {
            // On a stream error, the string form is the exception text instead of XML.
            return e.toString();

        } finally {
            // The writer is released even when writing fails. Closing an XMLStreamWriter leaves
            // the underlying StringWriter readable.
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (XMLStreamException e) {
                // OK.
            }
        }

        return tmp.toString();
    }
}
