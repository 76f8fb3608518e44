package com.obdelio.davclient;

import java.io.IOException;
import java.io.InputStream;

/**
 * Content of a DAV resource.
 */
public interface Content 
{
    /**
     * Returns the length, in bytes, of this Content.
     *
     * @return the length, in bytes, of this Content, or <code>-1</code> 
     * if this length is unknown.
     *
     * @see #getContentType
     * @see #getContentDate
     * @see #openContent
     */
    public long getContentLength();

    /**
     * Returns the media type of this Content.
     *
     * @return the media type of this Content, or <code>null</code> if
     * this type is unknown.
     *
     * @see #getContentLength
     * @see #getContentDate
     * @see #openContent
     */
    public String getContentType();

    /**
     * Returns the revision date of this Content. 
     *
     * @return the revision date of this Content as a number of milliseconds 
     * since January 1, 1970 GMT, or <code>-1</code> if this date is unknown.
     *
     * @see #getContentLength
     * @see #getContentType
     * @see #openContent
     */
    public long getContentDate();

    /**
     * Returns a stream allowing this Content to be read.
     *
     * @return a stream allowing this Content to be read.
     *
     * @throws IOException if an I/O error occurs.
     *
     * @see #getContentLength
     * @see #getContentType
     * @see #getContentDate
     */
    public InputStream openContent() throws IOException;
}
