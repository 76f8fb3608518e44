package com.obdelio.davclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A local file with an associated Content-Type. The file can be opened again, so a request
 * carrying it can be sent again.
 */
public class FileContent implements PersistentContent
{
    public final File file;
    public final String contentType;

    /**
     * @param contentType an HTTP Content-Type value possibly <code>null</code>.
     * @throws IOException if the file cannot be read, so that no request is sent for it.
     */
    public FileContent(File file, String contentType) throws IOException {
        new FileInputStream(file).close();
        this.file = file;
        this.contentType = contentType;
    }

    @Override
    public long getContentLength() {
        return file.length();
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public long getContentDate() {
        return file.lastModified();
    }

    @Override
    public FileInputStream openContent() throws IOException {
        return new FileInputStream(file);
    }
}
