package com.obdelio.davclient;

import javax.xml.namespace.QName;

/**
 * A WebDAV property: its qualified name and its value.
 */
public class Property
{
    /**
     * Qualified name of the property, for example {DAV:}getetag.
     **/
    public final QName name;

    /**
     * Value of the property: a String, a Long, a Date, a Resourcetype, a Supportedlock, a Lock[]
     * or the DOM nodes it holds (Node[]). In a PROPPATCH, <code>null</code> removes the property.
     **/
    public final Object value;

    public Property(QName name, Object value)
    {
        this.name = name;
        this.value = value;
    }
}
