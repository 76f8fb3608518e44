package com.obdelio.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

public final class FileUtil
{
    private FileUtil() {
    }

    /**
     * Reads a whole text file. A null encoding means the platform's default charset.
     */
    public static String loadString(File file, String encoding)
        throws IOException
    {
        Charset charset = (encoding == null) ? Charset.defaultCharset() : Charset.forName(encoding);
        return new String(Files.readAllBytes(file.toPath()), charset);
    }

    /**
     * Copies everything the input holds to the output; neither stream is closed.
     */
    public static void copyBytes(InputStream in, OutputStream out)
        throws IOException
    {
        byte[] buffer = new byte[65536];
        int count;

        while ((count = in.read(buffer)) >= 0) {
            out.write(buffer, 0, count);
        }
        out.flush();
    }
}
