/*
 * Converts between StAX streams and DOM element trees. createNodeFactory supplies an empty
 * Document that is used only to make nodes. loadElement reads one element and its whole subtree
 * from an XMLStreamReader into nodes from that factory. saveElement and saveNode walk a DOM
 * subtree recursively and write it to an XMLStreamWriter, which createXMLStreamWriter can build.
 * When a PrefixGenerator is passed to the save methods, each namespace URI gets a generated
 * prefix; without one, namespaced names are written by URI alone. qName and eventToString are
 * helpers for qualified names and error messages.
 */
package com.obdelio.davclient;

import java.io.Writer;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

final class DOMUtil
{
    private DOMUtil() {
    }

    /**
     * Create a {@link Document} which is just used to create {@link Element
     * element nodes} {@link Text text nodes} and {@link Comment comment 
     * nodes}.
     **/
    public static Document createNodeFactory() {
        DOMImplementation impl;
        try {
            // Any parser configuration failure becomes an AssertionError, so callers have no
            // checked exception to handle.
            impl = DocumentBuilderFactory.newInstance().
                newDocumentBuilder().getDOMImplementation();
        } catch (Exception e) {
            // Should not happen.
            throw new AssertionError(e);
        }

        // Null namespace, qualified name and doctype give a Document with no document element, and
        // nodes created from it stay unattached until a caller appends them.
        return impl.createDocument(null, null, null);
    }

    /**
     * Load an {@link Element element node} from a StAX stream.
     *
     * @param reader an <code>XMLStreamReader</code> positioned on a START_ELEMENT
     * event.
     * @param factory a <code>Document</code> to use a node factory.
     *
     * @return <code>Element</code> instance.
     *
     * @exception XMLStreamException if a StAX error occurs.
     **/
    public static Element loadElement(XMLStreamReader reader, Document factory)
        throws XMLStreamException
    {
        // Throws XMLStreamException unless the reader sits on a START_ELEMENT, because the loop
        // below builds the root from the current event without advancing first.
        reader.require(XMLStreamReader.START_ELEMENT, null, null);

        // The root is made by the first START_ELEMENT case, the current event, with its attributes.
        Element root = null;
        // parent is the node that receives the next children. It stays null until the root exists,
        // and it returns to null only when the root's END_ELEMENT is reached.
        Node parent = null;
        // The first pass handles the current event, and later passes call next(). Trace for
        // <a><b/>x</a>: START a makes the root, START b is appended under a, END b moves parent
        // back to a, CHARACTERS x becomes text under a, and END a moves parent to null and
        // returns.
        for (int event = reader.getEventType(); ; event = reader.next()) {
            switch (event) {
            case XMLStreamReader.START_ELEMENT:
                // The source prefix is kept in the DOM qualified name; for example, prefix D and
                // local name prop give D:prop in the element's namespace URI.
                Element elem = factory.createElementNS(
                    reader.getNamespaceURI(), 
                    qName(reader.getPrefix(), reader.getLocalName())
                );
                {
                    int nattrs = reader.getAttributeCount();
                    for (int i = 0; i < nattrs; ++i) {
                        String attrPrefix = reader.getAttributePrefix(i);
                        String attrLname = reader.getAttributeLocalName(i);

                        // Namespace declaration attributes (xmlns:x or a plain xmlns) are skipped,
                        // because each element and attribute already carries its namespace through
                        // the URI given to the factory.
                        if ("xmlns".equals(attrPrefix) || "xmlns".equals(attrLname)) {
                            // Ignore.
                            continue;
                        }

                        Attr attr = factory.createAttributeNS(
                            reader.getAttributeNamespace(i), 
                            qName(attrPrefix, attrLname)
                        );
                        attr.setValue(reader.getAttributeValue(i));

                        // setAttributeNodeNS replaces any earlier attribute that has the same
                        // namespace and local name.
                        elem.setAttributeNodeNS(attr);
                    }
                }
                if (parent == null) {
                    root = elem;
                } else {
                    parent.appendChild(elem);
                }

                // The new element receives every following event until its own END_ELEMENT.
                parent = elem;
                break;

            case XMLStreamReader.END_ELEMENT:
                // The root was never appended to the factory document, so its parent is null; that
                // null is how the end of the loaded subtree is detected.
                parent = parent.getParentNode(); // Possibly null.
                if (parent == null) {
                    // Advances past the root's END_ELEMENT, so on return the reader is on the
                    // event after the loaded element.
                    reader.next();
                    return root;
                }
                break;

            // Text, whitespace and CDATA all become plain text nodes, so CDATA sections are not
            // kept as such.
            case XMLStreamReader.CHARACTERS:
            case XMLStreamReader.SPACE:
            case XMLStreamReader.CDATA:
                parent.appendChild(factory.createTextNode(reader.getText()));
                break;

            case XMLStreamReader.PROCESSING_INSTRUCTION:
                parent.appendChild(factory.createProcessingInstruction(
                        reader.getPITarget(), reader.getPIData()));
                break;

            case XMLStreamReader.COMMENT:
                parent.appendChild(factory.createComment(reader.getText()));
                break;

            // Any other event, such as ENTITY_REFERENCE or DTD, stops the load with an error that
            // names the event through eventToString.
            default:
                throw new XMLStreamException(
                    Msg.msg("unexpectedEventType", eventToString(reader)), 
                    reader.getLocation());
            }
        }
    }

    /**
     * Concatenate prefix and local name to form a qualified name.
     *
     * @param prefix a prefix. May be <code>null</code>.
     * @param lname a local name.
     *
     * @return Same the as the specified local name if <var>prefix</var> 
     * is <code>null</code> or of zero length.
     **/
    public static final String qName(String prefix, String lname) {
        // Example: prefix null or empty with lname prop gives prop, and prefix D gives D:prop.
        if (prefix == null || prefix.length() == 0) {
            return lname;
        } else {
            StringBuilder buffer = new StringBuilder(prefix);
            buffer.append(':');
            buffer.append(lname);
            return buffer.toString();
        }
    }

    /**
     * Return the current event of the specified reader as a string.
     * Convenient for debugging purpose.
     **/
    public static final String eventToString(XMLStreamReader reader) {
        StringBuilder buffer = new StringBuilder();

        // Element events print as, for example, START_ELEMENT {uri}local, with the braces left out
        // when the URI is null. Event types not listed print as their numeric value.
        switch (reader.getEventType()) {
        case XMLStreamReader.START_ELEMENT:
            buffer.append("START_ELEMENT ");
            {
                String ns = reader.getNamespaceURI();
                if (ns != null) {
                    buffer.append('{');
                    buffer.append(ns);
                    buffer.append('}');
                }
                buffer.append(reader.getLocalName());
            }
            break;

        case XMLStreamReader.END_ELEMENT:
            buffer.append("END_ELEMENT ");
            {
                String ns = reader.getNamespaceURI();
                if (ns != null) {
                    buffer.append('{');
                    buffer.append(ns);
                    buffer.append('}');
                }
                buffer.append(reader.getLocalName());
            }
            break;

        case XMLStreamReader.START_DOCUMENT:
            buffer.append("START_DOCUMENT");
            break;

        case XMLStreamReader.END_DOCUMENT:
            buffer.append("END_DOCUMENT");
            break;

        case XMLStreamReader.CHARACTERS:
            buffer.append("CHARACTERS");
            break;

        case XMLStreamReader.SPACE:
            buffer.append("SPACE");
            break;

        case XMLStreamReader.CDATA:
            buffer.append("CDATA");
            break;

        case XMLStreamReader.COMMENT:
            buffer.append("COMMENT");
            break;

        case XMLStreamReader.PROCESSING_INSTRUCTION:
            buffer.append("PROCESSING_INSTRUCTION ");
            buffer.append(reader.getPITarget());
            break;

        // For an entity reference, StAX getLocalName returns the entity's name.
        case XMLStreamReader.ENTITY_REFERENCE:
            buffer.append("ENTITY_REFERENCE ");
            buffer.append(reader.getLocalName());
            break;

        case XMLStreamReader.DTD:
            buffer.append("DTD");
            break;

        case XMLStreamReader.NAMESPACE:
            buffer.append("NAMESPACE");
            break;

        case XMLStreamReader.ATTRIBUTE:
            buffer.append("ATTRIBUTE");
            break;

        default:
            buffer.append(reader.getEventType());
            break;
        }

        return buffer.toString();
    }

    /**
     * Create a {@link XMLStreamWriter}.
     *
     * @param writer a {@link Writer}.
     * @param repairNamespaces a boolean indicating that undeclared namespace
     * prefixes should be declared on START_ELEMENT or EMPTY_ELEMENT events.
     *
     * @return <code>XMLStreamWriter</code> instance.
     *
     * @exception XMLStreamException if a StAX error occurs.
     **/
    public static XMLStreamWriter createXMLStreamWriter(
        Writer writer, boolean repairNamespaces)
        throws XMLStreamException
    {
        // A new factory is built on each call, so the repairing setting applies only to the writer
        // returned here.
        XMLOutputFactory factory = XMLOutputFactory.newInstance();

        factory.setProperty(
            XMLOutputFactory.IS_REPAIRING_NAMESPACES, 
            repairNamespaces ? Boolean.TRUE : Boolean.FALSE
        );

        XMLStreamWriter stxWriter = factory.createXMLStreamWriter(writer);
        stxWriter.setDefaultNamespace(null);
        return stxWriter;
    }

    /**
     * Gives each namespace URI a stable prefix for the save methods. The first new URI gets _n,
     * the next _n2, then _n3, and a URI seen again gets its earlier prefix. A null or empty URI
     * gets no prefix, and the XML namespace always maps to xml. One instance keeps its map across
     * every element written with it, so sharing it over a subtree keeps the prefixes consistent.
     */
    public static final class PrefixGenerator
    {
        // uri -> prefix
        private HashMap<String, String> nsToPrefix = null;

        public String getPrefix(String uri) {
            if (uri == null || "".equals(uri)) {
                return null;
            }

            if ("http://www.w3.org/XML/1998/namespace".equals(uri)) {
                return "xml";
            }

            // The map is created lazily on the first namespaced lookup.
            if (nsToPrefix == null) {
                nsToPrefix = new HashMap<>();
            }

            String prefix = nsToPrefix.get(uri);
            if (prefix == null) {
                // n counts the URIs already mapped: n=0 gives _n, n=1 gives _n2, n=2 gives _n3.
                // The XML namespace never enters the map, so it does not shift the count.
                int n = nsToPrefix.size();

                prefix = (n == 0) ?
                         "_n" : "_n" + Integer.toString(1 + n);
                nsToPrefix.put(uri, prefix);
            }

            return prefix;
        }
    }

    /**
     * Serialize an {@link Element element node} on a StAX stream.
     *
     * @param elem an {@link Element element node}.
     * @param writer an {@link XMLStreamWriter}.
     *
     * @exception XMLStreamException if a StAX error occurs.
     **/
    public static final void saveElement(Element elem, XMLStreamWriter writer)
        throws XMLStreamException
    {
        // With no PrefixGenerator, writeStartElement(uri, lname) needs the URI to be bound or the
        // writer to be repairing, as one made with repairNamespaces true is, or StAX throws.
        saveElement(elem, null, writer);
    }

    public static final void saveElement(
        Element elem, PrefixGenerator generator, XMLStreamWriter writer)
        throws XMLStreamException
    {
        String uri = elem.getNamespaceURI();
        String lname = elem.getLocalName();

        if (generator != null) {
            // With a generator, a prefix is passed explicitly for each namespaced element. No
            // writeNamespace call is made here, so declaring those prefixes is left to the writer.
            String prefix = generator.getPrefix(uri);
            if (prefix == null) {
                writer.writeStartElement(lname);
            } else {
                writer.writeStartElement(prefix, lname, uri);
            }
        } else if (uri == null || uri.length() == 0) {
            writer.writeStartElement(lname);
        } else {
            writer.writeStartElement(uri, lname);
        }

        // Attributes follow the same three cases as the element name. They must be written here,
        // before any child content, while the start tag is still open.
        if (elem.hasAttributes()) {
            NamedNodeMap attrs = elem.getAttributes();

            for (int i = 0, n = attrs.getLength(); i < n; ++i) {
                Attr attr = (Attr) attrs.item(i);

                String attrUri = attr.getNamespaceURI();
                String attrLname = attr.getLocalName();
                String attrValue = attr.getValue();

                if (generator != null) {
                    String prefix = generator.getPrefix(attrUri);
                    if (prefix == null) {
                        writer.writeAttribute(attrLname, attrValue);
                    } else {
                        writer.writeAttribute(prefix, attrUri, attrLname, attrValue);
                    }
                } else if (attrUri == null || attrUri.length() == 0) {
                    writer.writeAttribute(attrLname, attrValue);
                } else {
                    writer.writeAttribute(attrUri, attrLname, attrValue);
                }
            }
        }

        // Each child goes through saveNode, which calls back into saveElement for nested elements,
        // so recursion depth equals the tree depth.
        for (Node child = elem.getFirstChild(); 
             child != null; child = child.getNextSibling()) {
            saveNode(child, generator, writer);
        }

        // Closes the element opened above, so each saveElement call is balanced with one start and
        // one end.
        writer.writeEndElement();
    }

    public static final void saveNode(Node node, XMLStreamWriter writer)
        throws XMLStreamException
    {
        saveNode(node, null, writer);
    }

    public static final void saveNode(
        Node node, PrefixGenerator generator, XMLStreamWriter writer)
        throws XMLStreamException
    {
        // Node types other than element, text, comment and processing instruction, including CDATA
        // sections and entity references, write nothing.
        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
            saveElement((Element) node, generator, writer);
            break;

        case Node.TEXT_NODE:
            // writeCharacters escapes markup characters, so text that was loaded from CDATA is
            // written back as escaped text.
            writer.writeCharacters(((Text) node).getData());
            break;

        case Node.COMMENT_NODE:
            writer.writeComment(((Comment) node).getData());
            break;

        case Node.PROCESSING_INSTRUCTION_NODE:
            {
                ProcessingInstruction pi = (ProcessingInstruction) node;
                writer.writeProcessingInstruction(pi.getTarget(), pi.getData());
            }
            break;
        }
    }
}
