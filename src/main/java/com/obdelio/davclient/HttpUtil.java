/*
 * Reads typed values from the first matching header of an HTTP response, as a raw string, a long
 * or a date. Dates are tried against three GMT patterns in turn. A value that no pattern accepts
 * is then read as whole seconds since 1970. The shared date formats are set up once in a static
 * block and used only inside one synchronized method.
 */
package com.obdelio.davclient;

import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;

final class HttpUtil
{
    private HttpUtil() {
    }

    public static String getFirstHeader(CloseableHttpResponse response, String name)
        throws NumberFormatException
    {
        Header header = response.getFirstHeader(name);
        // Gives null when the response has no header of that name.
        return (header == null) ? null : header.getValue();
    }

    public static long getFirstHeaderAsLong(CloseableHttpResponse response, String name)
        throws NumberFormatException
    {
        Header header = response.getFirstHeader(name);
        // An absent header gives -1, while a present but non-numeric value throws
        // NumberFormatException, which callers must catch.
        return (header == null) ? -1 : Long.parseLong(header.getValue());
    }

    /**
     * Accepts values such as Sun, 06 Nov 1994 08:49:37 GMT.
     */
    private static final DateFormat HTTP_DATE_FORMAT_1123 =
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    /**
     * Accepts values with a full day name and a two-digit year, such as Sunday, 06-Nov-94 08:49:37
     * GMT.
     */
    private static final DateFormat HTTP_DATE_FORMAT_850 = 
        new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss 'GMT'", Locale.US);

    /**
     * Accepts values such as Sun Nov 6 08:49:37 1994. The GMT that parseDate appends is left over
     * as trailing text, which DateFormat.parse(String) ignores.
     */
    private static final DateFormat HTTP_DATE_FORMAT_ASCTIME = 
        new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US);

    static {
        // All three formats read fields as GMT, and lenient mode rolls out-of-range fields over
        // instead of rejecting them.
        HTTP_DATE_FORMAT_1123.setTimeZone(new SimpleTimeZone(0, "GMT"));
        HTTP_DATE_FORMAT_850.setTimeZone(new SimpleTimeZone(0, "GMT"));
        HTTP_DATE_FORMAT_ASCTIME.setTimeZone(new SimpleTimeZone(0, "GMT"));

        HTTP_DATE_FORMAT_1123.setLenient(true);
        HTTP_DATE_FORMAT_850.setLenient(true);
        HTTP_DATE_FORMAT_ASCTIME.setLenient(true);
    }

    public static Date getFirstHeaderAsDate(CloseableHttpResponse response, String name)
        throws IllegalArgumentException
    {
        Header header = response.getFirstHeader(name);
        return (header == null) ? null : parseDate(header.getValue());
    }

    private static Date parseDate(String dateStr)
        throws IllegalArgumentException
    {
        if (dateStr == null) {
            return null;
        }

        // Assume GMT when no time zone is given.

        if (dateStr.toUpperCase().indexOf("GMT") == -1 && dateStr.indexOf(' ') > 0) {
            // Only strings that contain a space get GMT added, so a bare number such as 784111777
            // still reaches the numeric fallback unchanged.
            dateStr += " GMT";
        }

        Date d = null;

        try {
            d = doParseDate(dateStr);
        } catch (IllegalArgumentException e) {
            // Reached only when all three patterns fail. Negative numbers are clamped to 0; for
            // example, 784111777 becomes 784111777000 ms.
            try {
                // Read dateStr as an integer value in seconds 
                // from 1970.

                long l = Long.parseLong(dateStr);
                if (l < 0) {
                    l = 0;
                }

                d = new Date(l * 1000);
            } catch (NumberFormatException ee) {
                // When the string is not a number either, the original date parse error is
                // rethrown rather than the number error.
                throw e;
            }
        }

        return d;
    }

    /**
     * Synchronized because SimpleDateFormat keeps mutable parse state and the three static
     * instances are shared by all callers.
     */
    private static synchronized Date doParseDate(String dateStr)
        throws IllegalArgumentException
    {
        try {
            // The first pattern that matches wins, and each parse reads from the start of the
            // string.
            return HTTP_DATE_FORMAT_1123.parse(dateStr);
        } catch (ParseException e) {
            // Continue
        }

        try {
            // Read dateStr as RFC850 date or asctime date.

            return HTTP_DATE_FORMAT_850.parse(dateStr);
        } catch (ParseException e) {
            // Continue
        }

        try {
            return HTTP_DATE_FORMAT_ASCTIME.parse(dateStr);
        } catch (ParseException e) {
            // Fail.
            throw new IllegalArgumentException(e.toString());
        }
    }

    // Lax SSL/TLS processing

    // Trust all certificates.
    public static final SSLContext LAX_SSL_CONTEXT;

    static {
        SSLContext ctx = null;
        try {
            ctx = SSLContext.getInstance("TLS");

            ctx.init(null, new TrustManager[] { 
                new X509ExtendedTrustManager() {
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    }
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                    }
                    public void checkClientTrusted(X509Certificate[] certs, String authType, Socket socket) {
                    }
                    public void checkServerTrusted(X509Certificate[] certs, String authType, Socket socket) {
                    }
                    public void checkClientTrusted(X509Certificate[] certs, String authType, SSLEngine engine) {
                    }
                    public void checkServerTrusted(X509Certificate[] certs, String authType, SSLEngine engine) {
                    }
                }
            }, null);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }

        LAX_SSL_CONTEXT = ctx;
    }

    // Accept any host name.
    public static final HostnameVerifier LAX_HOSTNAME_VERIFIER = 
        new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession sslSession) {
                return true;
            }
        };
}
