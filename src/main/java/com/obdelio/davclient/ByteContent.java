package com.obdelio.davclient;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Array of bytes with an associated Content-Type.
 */
public class ByteContent implements PersistentContent
{
    /**
     * The array is stored as given, not copied, so later changes to it show in the length and the
     * streams.
     */
    public final byte[] bytes;
    public final String contentType;
    public final long date;

    /**
     * Creates a ByteContent with the specified bytes.
     * 
     * @param bytes array of bytes of the resource.
     * 
     * @see #ByteContent(byte[],String)
     * @see #ByteContent(byte[],String,long)
     */
    public ByteContent(byte[] bytes) {
        // -1L marks the date as unknown, as Content.getContentDate defines.
        this(bytes, null, -1L);
    }

    /**
     * Creates a ByteContent with the specified data and Content-Type.
     * 
     * @param bytes array of bytes of the resource.
     * 
     * @param contentType an HTTP Content-Type value possibly <code>null</code>.
     * 
     * @see #ByteContent(byte[])
     * @see #ByteContent(byte[],String,long)
     */
    public ByteContent(byte[] bytes, String contentType) {
        this(bytes, contentType, -1L);
    }

    /**
     * Creates a ByteContent with the specified data, Content-Type and
     * Content-Date.
     * 
     * @param bytes array of bytes of the resource.
     * 
     * @param contentType an HTTP Content-Type value possibly <code>null</code>.
     * 
     * @param date  an HTTP Content-Date value possibly <code>-1L</code>.
     * 
     * @see #ByteContent(byte[])
     * @see #ByteContent(byte[],String)
     */
    public ByteContent(byte[] bytes, String contentType, long date) {
        this.bytes = bytes;
        this.contentType = contentType;
        this.date = date;
    }

    @Override
    public long getContentLength() {
        // Throws NullPointerException if the instance was built with null bytes.
        return bytes.length;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public long getContentDate() {
        return date;
    }

    @Override
    public ByteArrayInputStream openContent() throws IOException {
        // Each call returns a new stream positioned at the start, so the content can be read any
        // number of times.
        return new ByteArrayInputStream(bytes);
    }
}
