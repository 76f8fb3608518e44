/*
 * Wraps one HTTP response as Content. The constructor reads Content-Type, Content-Length and
 * Last-Modified once, and the getters return those cached values, with -1 for a missing or
 * unparsable length or date. openContent returns the response body's stream, and dispose closes
 * the response and drops any close error.
 */
package com.obdelio.davclient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;

public final class HttpContent
    implements Content
{
    private final CloseableHttpResponse response;
    private String contentType;
    private long contentLength;
    private long lastModified;

    public HttpContent(CloseableHttpResponse response) {
        this.response = response;

        // Content-Type
        contentType = null;
        Header hdr = response.getFirstHeader("Content-Type");

        if (hdr != null) {
            contentType = hdr.getValue();
        }

        // Content-Length
        contentLength = -1;

        try {
            // A malformed length keeps -1, the same value HttpUtil returns when the header is
            // absent.
            contentLength = HttpUtil.getFirstHeaderAsLong(response, 
                                                          "Content-Length");
        } catch (NumberFormatException e) {
            // Silently ignored.
        }

        // Last-Modified
        lastModified = -1;

        try {
            // Gives null when the header is absent, and throws IllegalArgumentException when no
            // date format matches; both cases leave -1.
            Date date = HttpUtil.getFirstHeaderAsDate(response, 
                                                      "Last-Modified");

            if (date != null) {
                lastModified = date.getTime();
            }
        } catch (IllegalArgumentException e) {
            // Silently ignored.
        }
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public long getContentDate() {
        return lastModified;
    }

    @Override
    public InputStream openContent()
        throws IOException
    {
        // Asks the entity for its content on each call, so the response must not have been
        // disposed yet.
        return response.getEntity().getContent();
    }

    public void dispose() {
        try {
            response.close();
        } catch (IOException e) {
            // Ignored.
        }
    }
}
