package com.obdelio.davclient;

/**
 * The properties found for one resource in a PROPFIND response.
 */
public class PropertyList
{
    /**
     * Absolute path of the resource, for example "/book2/ch01.xml".
     **/
    public final String resource;

    public final Property[] properties;

    public PropertyList(String resource, Property[] properties)
    {
        this.resource = resource;
        this.properties = properties;
    }
}
