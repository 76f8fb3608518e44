/*
 * Builds a URL from its string form through the deprecated URL constructor, with the warning
 * silenced.
 */
package com.obdelio.util;

import java.net.MalformedURLException;
import java.net.URL;

public final class URLUtil
{
    private URLUtil() {
    }

    @SuppressWarnings("deprecation")
    public static URL newURL(String spec)
        throws MalformedURLException
    {
        return new URL(spec);
    }
}
