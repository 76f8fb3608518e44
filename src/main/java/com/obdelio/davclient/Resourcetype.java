package com.obdelio.davclient;

import org.w3c.dom.Node;

/**
 * Value of the DAV:resourcetype property.
 */
public class Resourcetype
{
    /**
     * True when the first element of the value is DAV:collection.
     **/
    public final boolean isCollection;

    /**
     * The content of the property as it was read: "", a String or the DOM nodes it holds.
     **/
    public final Object value;

    public Resourcetype(boolean isCollection, Object value)
    {
        this.isCollection = isCollection;
        this.value = value;
    }

    /**
     * The names of the elements the value holds, for example "{DAV:}collection"; an empty
     * string for a plain resource.
     */
    @Override
    public String toString()
    {
        if (!(value instanceof Node[])) {
            return value.toString();
        }

        StringBuilder buffer = new StringBuilder();
        for (Node node : (Node[]) value) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (buffer.length() > 0) {
                    buffer.append(' ');
                }
                String namespaceURI = node.getNamespaceURI();
                if (namespaceURI != null) {
                    buffer.append('{').append(namespaceURI).append('}');
                }
                buffer.append(node.getLocalName());
            }
        }
        return buffer.toString();
    }
}
