package com.obdelio.davclient;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.XMLText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.hc.client5.http.auth.AuthExchange;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy;
import org.apache.hc.client5.http.impl.DefaultRedirectStrategy;
import org.apache.hc.client5.http.impl.auth.SystemDefaultCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.routing.SystemDefaultRoutePlanner;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.function.Supplier;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;

/**
   This class represents a client used to query and update a WebDAV
   server.
*/
public final class DAVClient
    implements Constants
{
    /**
       <pre><code>public static final String DEFAULT_URI_ENCODING = "UTF-8"</code></pre>

       @see com.obdelio.davclient.DAVClient.Settings#uriEncoding
    */
    public static final String DEFAULT_URI_ENCODING = "UTF-8";

    /**
       <pre><code>public static final boolean DEFAULT_USE_SIMPLE_REFS = false</code></pre>

       @see com.obdelio.davclient.DAVClient.Settings#useSimpleRefs
    */
    public static final boolean DEFAULT_USE_SIMPLE_REFS = false;

    /**
       <pre><code>public static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofMinutes(2)</code></pre>

       @see com.obdelio.davclient.DAVClient.Settings#connectTimeout
    */
    public static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofMinutes(2);

    /**
       <pre><code>public static final Duration DEFAULT_READ_TIMEOUT = Duration.ofMinutes(2)</code></pre>

       @see com.obdelio.davclient.DAVClient.Settings#readTimeout
    */
    public static final Duration DEFAULT_READ_TIMEOUT = Duration.ofMinutes(2);

    /**
       <pre><code>public static final boolean DEFAULT_VERIFY_SERVER = true</code></pre>

       @see com.obdelio.davclient.DAVClient.Settings#verifyServer
    */
    public static final boolean DEFAULT_VERIFY_SERVER = true;

    public static final String VERSION = "2.1.1";

    //

    /**
       Scheme (lower-case) of the WebDAV server: <tt>"http"</tt> or
       <tt>"https"</tt>.

       @see <a href='#new-DAVClient(java.lang.String, java.lang.String, int, java.lang.String)'>new DAVClient(String, String, int, String)</a>
       @see <a href='#new-DAVClient(java.lang.String, java.lang.String, int, java.lang.String, com.obdelio.davclient.DAVClient.Settings)'>new DAVClient(String, String, int, String, Settings)</a>
    */
    public final String protocol;

    /**
       The Internet host name (<i>e.g.</i>, &quot;webdav.<i>example.com</i>&quot;) or
       IP address of the WebDAV server.

       @see <a href='#new-DAVClient(java.lang.String, java.lang.String, int, java.lang.String)'>new DAVClient(String, String, int, String)</a>
       @see <a href='#new-DAVClient(java.lang.String, java.lang.String, int, java.lang.String, com.obdelio.davclient.DAVClient.Settings)'>new DAVClient(String, String, int, String, Settings)</a>
    */
    public final String host;

    /**
       The TCP port number of the WebDAV server.

       @see <a href='#new-DAVClient(java.lang.String, java.lang.String, int, java.lang.String)'>new DAVClient(String, String, int, String)</a>
       @see <a href='#new-DAVClient(java.lang.String, java.lang.String, int, java.lang.String, com.obdelio.davclient.DAVClient.Settings)'>new DAVClient(String, String, int, String, Settings)</a>
    */
    public final int port;

    /**
       The initial path (<i>e.g.</i>, &quot;/webdav/&quot;) specified when
       this client was created.

       @see <a href='#new-DAVClient(java.lang.String, java.lang.String, int, java.lang.String)'>new DAVClient(String, String, int, String)</a>
       @see <a href='#new-DAVClient(java.lang.String, java.lang.String, int, java.lang.String, com.obdelio.davclient.DAVClient.Settings)'>new DAVClient(String, String, int, String, Settings)</a>
    */
    public final String initialPath;

    /**
       The initial settings of this DAVClient.

       @see <a href='#new-DAVClient(java.lang.String, java.lang.String, int, java.lang.String, com.obdelio.davclient.DAVClient.Settings)'>new DAVClient(String, String, int, String, Settings)</a>
    */
    public final Settings settings;

    /**
       The scheme, host and port (<i>e.g.</i>,
       &quot;http://webdav.<i>example.com</i>:80&quot;) prefixing the URI
       of each request sent by this client.
    */
    public final String baseLocation;

    private boolean trace;

    // |Lock|'s added by this client and not yet unlocked.
    private HashMap<String,Lock> lockMap;

    // Cached result of getAllLocks(), cleared each time lockMap changes.
    private Lock[] lockList;

    private XMLInputFactory inputFactory;
    private XMLOutputFactory outputFactory;

    // Thread-safe.
    private CloseableHttpClient httpClient;

    // Shared by all requests, so that credentials accepted once are sent again without asking.
    private HttpClientContext httpContext;

    // The top collection path on the WebDAV server.
    private String topCollectionPath;

    // Features listed in the DAV header of the top collection.
    private String[] topCollectionFeatures;

    //

    /**
       The initial settings of DAVClient.

       @see DAVClient#DAVClient(java.lang.String, java.lang.String, int, java.lang.String, com.obdelio.davclient.DAVClient.Settings)
       @see DAVClient#settings
    */
    public static final class Settings
    {
        /**
           The character encoding used to <i>percent-encode</i> the
           characters of a request path which are outside the US-ASCII
           character set.

           <p>Default value

           <p>The default is <tt>"UTF-8"</tt>. <tt>null</tt> also means
           <tt>"UTF-8"</tt>.
        */
        public final String uriEncoding;

        /**
           Enable or disable the use of <a
           href='http://webdav.org/specs/rfc4918.html#unambiguous.resource.references'>simple
           references</a>, <i>i.e.</i>, absolute paths without the scheme,
           host and port, in the following request header fields:
           <tt>If</tt> header field (always); <tt>Destination</tt> header
           field (copy and move).

           <p>Default value

           <p>The default is <tt>false</tt>.

           <p>If this boolean is</p>

           <ul>
           <li><tt>true</tt>, &quot;simple references&quot; are sent,
           <li><tt>false</tt>, &quot;full URI's&quot; are sent instead.
           </ul>
        */
        public final boolean useSimpleRefs;

        /**
           The timeout used when opening a connection to a WebDAV server.

           <p>If <tt>connectTimeout</tt> is</p>

           <ul>
           <li><tt>null</tt> then no timeout is used.
           <li>not <tt>null</tt> then the connection will fail after
           <tt>connectTimeout.toMillis()</tt> milliseconds if the connection could not be
           established.
           </ul>

           <p>Default value

           <p>The default is 2 minutes.
        */
        public final Duration connectTimeout;

        /**
           The timeout used when waiting for the response of a WebDAV
           server.

           <p>If <tt>readTimeout</tt> is</p>

           <ul>
           <li><tt>null</tt> then no timeout is used.
           <li>not <tt>null</tt> then waiting fails if no data is
               available after <tt>readTimeout.toMillis()</tt>
               milliseconds.
           </ul>

           <p>Default value

           <p>The default is 2 minutes.
        */
        public final Duration readTimeout;

        /**
           Whether or not to verify the SSL certificate of a WebDAV server if
           <tt>protocol</tt> is <tt>"https"</tt>.

           <p>Default value

           <p>The default is <tt>true</tt>.

           <p>If this boolean is</p>

           <ul>
           <li><tt>true</tt>, the SSL certificate of the server is verified,
           <li><tt>false</tt>, the SSL certificate of the server is not verified at
           all.
           </ul>
        */
        public final boolean verifyServer;

        //

        /**
           Constructor.

           <p>Settings(uriEncoding = &quot;UTF-8&quot;,
           useSimpleRefs = false,
           connectTimeout = 2 minutes,
           readTimeout = 2 minutes,
           verifyServer = true).
        */
        public Settings()
        {
            this(DEFAULT_URI_ENCODING,
                 DEFAULT_USE_SIMPLE_REFS,
                 DEFAULT_CONNECT_TIMEOUT,
                 DEFAULT_READ_TIMEOUT,
                 DEFAULT_VERIFY_SERVER);
        }

        /**
           Constructor.

           @param uriEncoding see <a href='#uriEncoding'>uriEncoding</a>.

           @param useSimpleRefs see <a href='#useSimpleRefs'>useSimpleRefs</a>.

           @param connectTimeout see <a href='#connectTimeout'>connectTimeout</a>.

           @param readTimeout see <a href='#readTimeout'>readTimeout</a>.

           @param verifyServer see <a href='#verifyServer'>verifyServer</a>.

           @throws IllegalArgumentException if an unsupported encoding was
           specified.
        */
        public Settings(
            String uriEncoding,
            boolean useSimpleRefs,
            Duration connectTimeout,
            Duration readTimeout,
            boolean verifyServer)
        {
            // null and any casing of "UTF-8" are normalized to "UTF-8".
            if (uriEncoding == null || uriEncoding.equalsIgnoreCase("UTF-8")) {
                uriEncoding = "UTF-8";
            } else {
                // Check and normalize.
                try {
                    // Aliases become canonical names, so "latin1" is stored as "ISO-8859-1".
                    // Unknown or illegal names throw IllegalArgumentException.
                    uriEncoding = java.nio.charset.Charset.forName(uriEncoding).name();
                } catch (Exception e) {
                    throw new IllegalArgumentException(
                        Msg.msg("unsupportedEncoding", uriEncoding));
                }
            }

            this.uriEncoding = uriEncoding;
            this.useSimpleRefs = useSimpleRefs;
            // Timeouts are stored as given; null means no timeout.
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            this.verifyServer = verifyServer;
        }
    }

    /**
       Constructor.

       <dl>

       <dt><b>Parameters</b></dt>

       <dd><i>protocol</i> - one of: <tt>"http"</tt>, <tt>"https"</tt>
       (case-insensitive).

       <dd><i>host</i> - the Internet host name (<i>e.g.</i>,
       &quot;webdav.<i>example.com</i>&quot;) or the IP address of the WebDAV
       server.

       <dd><i>port</i> - the TCP port number to connect to, or
       <tt>&lt;0</tt> for the default port.

       <dd><i>initialPath</i> - the initial path (<i>e.g.</i>,
       &quot;/webdav/&quot;). The top collection of the server is searched
       from &quot;/&quot; down to this path.


       <dt><b>Throws</b></dt>
       <dd><i>IllegalArgumentException</i> - if an illegal parameter value
       was specified (see the description of each of parameters above).

       <dd><i>IOException</i> - if a communication error occurred while
       contacting the WebDAV server.

       <dd><i>DAVException</i> - if &quot;4xx Client Error&quot; or &quot;5xx
       Server Error&quot; was returned in response to a DAV request, or if
       no DAV resource was found on the way to <i>initialPath</i>.

       </dl>
    */
    public DAVClient(
        String protocol,
        String host,
        int port,
        String initialPath)
        throws IOException, DAVException
    {
        this(protocol, host, port, initialPath, null);
    }

    /**
       Constructor.

       <dl>

       <dt><b>Parameters</b></dt>

       <dd><i>protocol</i> - one of: <tt>"http"</tt> or <tt>"https"</tt>
       (case-insensitive).

       <dd><i>host</i> - the Internet host name (<i>e.g.</i>,
       &quot;webdav.<i>example.com</i>&quot;) or the IP address of the WebDAV
       server.

       <dd><i>port</i> - the TCP port number to connect to, or
       <tt>&lt;0</tt> for the default port.

       <dd><i>initialPath</i> - the initial path (<i>e.g.</i>,
       &quot;/webdav/&quot;). The top collection of the server is searched
       from &quot;/&quot; down to this path.

       <dd><i>settings</i> - the initial settings of this DAVClient, or
       <tt>null</tt> for a default settings, <i>i.e.</i>, <i>new
       Settings()</i>.


       <dt><b>Throws</b></dt>
       <dd><i>IllegalArgumentException</i> - if an illegal parameter value
       was specified (see the description of each of parameters above).

       <dd><i>IOException</i> - if a communication error occurred while
       contacting the WebDAV server.

       <dd><i>DAVException</i> - if &quot;4xx Client Error&quot; or &quot;5xx
       Server Error&quot; was returned in response to a DAV request, or if
       no DAV resource was found on the way to <i>initialPath</i>.

       </dl>

       @see Settings
    */
    public DAVClient(
        String protocol,
        String host,
        int port,
        String initialPath,
        Settings settings)
        throws IOException, DAVException
    {
        // All paths and the top collection are validated before any network traffic.
        assert protocol != null;
        assert host != null;
        assert initialPath != null;

        // protocol
        String protocol_ = protocol.toLowerCase();
        if (!protocol_.equals("http") && !protocol_.equals("https")) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "protocol", protocol_));
        }

        // host
        String host_ = host.trim();
        if (host_.length() == 0) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "host", host_));
        }

        // port
        if (port < 0) {
            if (protocol_.equals("https")) {
                port = 443;
            } else {
                port = 80;
            }
        }
        // After defaulting, the accepted range is 2 to 65535.
        if (port < 2 || port > 65535) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "port", Integer.toString(port)));
        }

        // initialPath
        if (!checkPath(initialPath)) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "initialPath", initialPath));
        }
        
        this.protocol = protocol_;
        this.host = host_;
        this.port = port;
        this.initialPath = initialPath;
        this.baseLocation = protocol_ + "://" + host_ + ':' + port;

        // settings must be assigned before newHttpClient and initTopCollection, which both read
        // it.
        if (settings == null) {
            settings = new Settings();
        }
        this.settings = settings;

        lockMap = new HashMap<String, Lock>();
        lockList = null;

        inputFactory = XMLInputFactory.newInstance();
        // Coalescing delivers each text run as a single event. External entities in server
        // responses are not resolved.
        inputFactory.setProperty("javax.xml.stream.isCoalescing", true);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        outputFactory = XMLOutputFactory.newInstance();
        // The writer declares namespace prefixes automatically for the names it writes.
        outputFactory.setProperty("javax.xml.stream.isRepairingNamespaces", true);

        httpClient = newHttpClient();
        httpContext = HttpClientContext.create();

        // This sends network requests, so construction fails with IOException or DAVException when
        // the server cannot be reached or no DAV resource is found.
        initTopCollection();
    }

    /**
     * Accepts a path only under the top collection, or the top collection itself without its
     * trailing slash. No segment may be "." or "..", and "//" may not appear. With
     * topCollectionPath "/webdav/": "/webdav" and "/webdav/a/b" pass, while "/other",
     * "/webdav/a//b" and "/webdav/../x" fail. While the constructor runs, topCollectionPath is
     * still null, so initialPath is checked against "/" only.
     */
    private boolean checkPath(String path)
    {
        String p = (topCollectionPath != null) ? topCollectionPath : "/";
        if (!path.startsWith(p)) {
            // The empty path must be rejected here. Otherwise "" + '/' would equal "/" and pass
            // the next test.
            if (path.length() == 0) {
                return false;
            }
            if (!((path + '/').equals(p))) {
                return false;
            }
            // path is topCollectionPath sans '/'.
            return true;
        }

        String rest = path.substring(p.length());
        if (rest.startsWith("/") || rest.contains("//")) {
            return false;
        }
        StringTokenizer st = new StringTokenizer(rest, "/");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals(".") || token.equals("..")) {
                return false;
            }
        }

        return true;
    }

    private CloseableHttpClient newHttpClient()
    {
        // A null timeout becomes 0, which HttpClient treats as no timeout.
        RequestConfig config = RequestConfig.custom()
            .setConnectTimeout(
                settings.connectTimeout == null ? 0L : settings.connectTimeout.toMillis(),
                TimeUnit.MILLISECONDS)
            .setResponseTimeout(
                settings.readTimeout == null ? 0L : settings.readTimeout.toMillis(),
                TimeUnit.MILLISECONDS)                
            .setCookieSpec("relaxed")
            .build();

        HttpClientBuilder builder = HttpClients.custom()
            .setDefaultRequestConfig(config)
            // Uses the proxy settings of the system.
            .setRoutePlanner(
                new SystemDefaultRoutePlanner(ProxySelector.getDefault()))
            .setRetryStrategy(new DAVRetryStrategy())
            .setRedirectStrategy(DefaultRedirectStrategy.INSTANCE)
            .setDefaultCredentialsProvider(
                new SystemDefaultCredentialsProvider())
            .setDefaultCookieStore(new BasicCookieStore());

        // With verification off, https connections use HttpUtil's SSL context and hostname
        // verifier instead of the defaults.
        if (!settings.verifyServer) {
            Registry<ConnectionSocketFactory> registry = 
                RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.INSTANCE)
                .register("https", new SSLConnectionSocketFactory(
                              HttpUtil.LAX_SSL_CONTEXT,
                              HttpUtil.LAX_HOSTNAME_VERIFIER))
                .build();

            builder.setConnectionManager(new PoolingHttpClientConnectionManager(registry));
        }

        return builder.build();
    }

    private static final class DAVRetryStrategy
        extends DefaultHttpRequestRetryStrategy
    {
        public DAVRetryStrategy()
        {
        }

        /**
         * DefaultHttpRequestRetryStrategy retries only requests it considers idempotent. The
         * WebDAV methods below are added to that set. LOCK is not listed, so its retry is left to
         * the superclass decision.
         */
        @Override
        protected boolean handleAsIdempotent(HttpRequest request)
        {
            // These WebDAV methods may be retried.
            String method = request.getMethod().toUpperCase();
            if ("PROPFIND".equals(method) ||
                "PROPPATCH".equals(method) ||
                "PUT".equals(method) ||
                "MKCOL".equals(method) ||
                "COPY".equals(method) ||
                "MOVE".equals(method) ||
                "UNLOCK".equals(method) ||
                "DELETE".equals(method)) {
                return true;
            }

            return super.handleAsIdempotent(request);
        }
    }

    private void initTopCollection()
        throws IOException, DAVException
    {
        String path = "/";

        // The top collection is probed from "/" down, one segment of initialPath at a time. For
        // "/webdav/docs/" the OPTIONS requests go to "/", "/webdav/" and "/webdav/docs/". The
        // first 200 or 204 response carrying a DAV header ends the search.
        StringTokenizer st = new StringTokenizer(encode(initialPath), "/");
        DAVException.Error error = null;

        for (;;) {
            CloseableHttpResponse response = null;
            try {
                response = sendRequest("OPTIONS", path, null, null);

                // The body is drained before the response is closed in the finally block, so the
                // connection can go back to the pool.
                EntityUtils.consumeQuietly(response.getEntity());

                int statusCode = response.getCode();
                if (statusCode == STATUS_OK ||
                    statusCode == STATUS_NO_CONTENT) {
                    Header h = response.getFirstHeader("DAV");
                    if (h != null) {
                        // path is built from encoded segments, so it is decoded before being
                        // stored. topCollectionPath always ends with '/'.
                        topCollectionPath = decode(path);
                        topCollectionFeatures = features(h.getValue());
                        break;
                    }
                } else if (statusCode >= 400) {
                    // Only the first 4xx or 5xx is kept. It is reported if no level turns out to
                    // be a DAV resource.
                    if (error == null) {
                        error = new DAVException.Error(decode(path), null, statusCode,
                                          response.getReasonPhrase(), null);
                    }
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(
                    "Cannot send request OPTIONS '" + baseLocation + encode(path) + "'",
                    e);
            } finally {
                close(response);
            }

            if (!st.hasMoreTokens()) {
                break;
            }

            path += st.nextToken() + '/';
        }

        // If nothing answered with a DAV header and no error status was seen, a 404 is reported
        // with the "noDAVResource" message.
        if (topCollectionPath == null) {
            if (error == null) {
                error = new DAVException.Error(initialPath, null, STATUS_NOT_FOUND,
                                  "Not Found", Msg.msg("noDAVResource"));
            }
            throw new DAVException(error);
        }
    }

    /**
     * The path is quoted first, then percent-encoded with settings.uriEncoding.
     */
    private String encode(String s)
    {
        s = URIComponent.quoteFullPath(s);
        return URIComponent.encode(s, settings.uriEncoding);
    }

    /**
     * Each segment is decoded on its own, and the '/' separators are copied through. "/my%20dir/"
     * becomes "/my dir/".
     */
    private String decode(String s)
    {
        StringTokenizer st = new StringTokenizer(s, "/", true);
        StringBuilder b = new StringBuilder();

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (!token.equals("/")) {
                token = URIComponent.decode(token, settings.uriEncoding);
            }
            b.append(token);
        }

        return b.toString();
    }

    /**
     * Splits a DAV header on commas and trims each item. "1, 2, access-control" gives ["1", "2",
     * "access-control"], and an empty value gives an empty array.
     */
    private static String[] features(String value)
    {
        StringTokenizer st = new StringTokenizer(value, ",");
        String[] features = new String[st.countTokens()];

        for (int i = 0; i < features.length; ++i) {
            features[i] = st.nextToken().trim();
        }

        return features;
    }

    private static void close(CloseableHttpResponse response)
    {
        if (response != null) {
            try {
                response.close();
            } catch (IOException ignored) {}
        }
    }

    private static final String REQUEST_ENCODING = "UTF-8";
    private static final String REQUEST_CONTENT_TYPE = "application/xml";

    private static final int STATUS_OK = 200;
    private static final int STATUS_CREATED = 201;
    private static final int STATUS_NO_CONTENT = 204;
    private static final int STATUS_MULTISTATUS = 207;
    
    private static final int STATUS_NOT_FOUND = 404;

    // The caller is responsible for handling the response !
    // path is the unescaped path W/o the host and port prefix, e.g.
    // /me/my file.txt.
    private CloseableHttpResponse sendRequest(String method, String path,
        Object request, NameValuePair[] headers)
        throws IOException
    {
        // The request URI is absolute and built from the encoded path.
        final String requestPath = baseLocation + encode(path);
        // path is encoded first, so a URISyntaxException here signals a bad encoding rather than
        // bad caller input. It is reported as IllegalArgumentException.
        final URI requestURI;
        try {
            requestURI = new URI(requestPath);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("INTERNAL ERROR: '" + requestPath + "'," +
                                               " invalid request URI: " + 
                                               ThrowableUtil.reason(e));
        }

        HttpUriRequestBase hr = new HttpUriRequestBase(method, requestURI);

        if (headers != null) {
            for (NameValuePair header : headers) {
                hr.addHeader(header.getName(), header.getValue());
            }
        }

        if (request != null) {
            HttpEntity entity;
            // XML bodies are serialized to bytes up front, which makes them repeatable for
            // retries. The entity type is generic; PROPFIND, PROPPATCH and LOCK pass their own
            // Content-Type header of application/xml.
            if (request instanceof DAVRequest) {
                entity = new ByteArrayEntity(
                    davRequestToBytes((DAVRequest) request),
                    ContentType.APPLICATION_OCTET_STREAM);
            } else if (request instanceof Content) {
                entity = new RequestEntity((Content) request);
            } else {
                throw new IllegalArgumentException(
                    "INTERNAL ERROR: unsupported request body: " +
                    request.getClass().getName());
            }

            hr.setEntity(entity);
        }

        // A refused authentication is forgotten, so the next challenge asks for credentials again.
        httpContext.getAuthExchanges().values().removeIf(
            exchange -> exchange.getState() == AuthExchange.State.FAILURE);
        return httpClient.execute(hr, httpContext);
    }

    private byte[] davRequestToBytes(DAVRequest request)
        throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        davRequestToBytes(request, b);
        return b.toByteArray();
    }

    /**
     * Closes both the writer and output. The writer goes first so buffered XML is flushed before
     * the stream closes.
     */
    private void davRequestToBytes(DAVRequest request, OutputStream output)
        throws IOException
    {
        XMLStreamWriter w = null;
        try {
            w = createXMLStreamWriter(output, REQUEST_ENCODING);
            w.writeStartDocument(REQUEST_ENCODING, "1.0");
            request.write(w);
            w.writeEndDocument();
            w.flush();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        } finally {
            close(w);
            close(output);
        }
    }

    /**
     * Access is serialized on the factory's monitor, since XMLOutputFactory is not specified as
     * thread-safe.
     */
    private XMLStreamWriter createXMLStreamWriter(OutputStream stream, String encoding)
        throws XMLStreamException
    {
        synchronized (outputFactory) {
            XMLStreamWriter w = outputFactory.createXMLStreamWriter(stream, encoding);
            w.setDefaultNamespace("");
            return w;
        }
    }

    private static void close(XMLStreamWriter w)
    {
        if (w != null) {
            try {
                w.close();
            } catch (XMLStreamException ignored) {}
        }
    }

    private static void close(OutputStream output)
    {
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {}
        }
    }

    /**
     * Streams a Content as the request body. Its length comes from Content.getContentLength, so
     * the body is never chunked.
     */
    private static final class RequestEntity
        implements HttpEntity
    {
        public final Content content;

        private String contentType;

        private InputStream input;

        //

        public RequestEntity(Content content)
        {
            this.content = content;

            contentType = null;

            // Only the MIME type and charset of the caller's type are kept. An unparsable value is
            // ignored and leaves contentType null.
            String _contentType = content.getContentType();
            if (_contentType != null) {
                try {
                    ContentType ct = ContentType.parseLenient(_contentType);
                    if (ct != null) { 
                        contentType = ct.getMimeType();
                        Charset charset = ct.getCharset();                  
                        if (charset != null) {
                            contentType += "; charset=" + charset.name();
                        }
                    }
                } catch (Exception ignored) {}
            }

            input = null;
        }

        @Override
        public String getContentType()
        {
            return contentType;
        }

        @Override
        public String getContentEncoding()
        {
            // The body is sent as it is, with no content coding.
            return null;
        }

        /**
         * The stream is opened lazily once and reused until close(). After close() the next call
         * reopens content, which only PersistentContent supports.
         */
        @Override
        public InputStream getContent()
            throws IOException
        {
            if (input == null) {
                input = content.openContent();
            }

            return input;
        }

        @Override
        public long getContentLength()
        {
            return content.getContentLength();
        }

        //

        @Override
        public boolean isRepeatable()
        {
            // Only persistent content can be opened more than once.
            return (content instanceof PersistentContent);
        }

        @Override
        public boolean isStreaming()
        {
            return !isRepeatable();
        }

        @Override
        public boolean isChunked()
        {
            return false;
        }

        @Override
        public Set<String> getTrailerNames()
        {
            return Collections.emptySet();
        }

        @Override
        public Supplier<List<? extends Header>> getTrailers()
        {
            return null;
        }

        /**
         * The stream is always closed, even if copying fails, so a retry starts from a freshly
         * opened stream.
         */
        @Override
        public void writeTo(OutputStream output)
            throws IOException
        {
            InputStream input = getContent();
            try {
                FileUtil.copyBytes(input, output);
            } finally {
                close();
            }
        }

        //

        @Override
        public void close()
        {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {}
                input = null;
            }
        }
    }

    //

    /**
       Returns the top collection path on the WebDAV server, that is, the
       first path, searched from &quot;/&quot; down to <i>initialPath</i>,
       whose OPTIONS response contains a &quot;DAV&quot; header.
    */
    public synchronized String getTopCollectionPath()
    {
        return topCollectionPath;
    }

    /**
       Returns the features listed in the &quot;DAV&quot; header of the
       top collection.
    */
    public synchronized String[] getTopCollectionFeatures()
    {
        // The internal array is returned, not a copy.
        return topCollectionFeatures;
    }

    /**
       Enable or disable dumping of DAV requests and responses, together
       with relevant HTTP headers, on <tt>System.out</tt>.
    */
    public synchronized void setTrace(boolean trace)
    {
        this.trace = trace;
    }

    /**
       Tells if dumping of DAV requests and responses is enabled
       or disabled.
    */
    public synchronized boolean getTrace()
    {
        return trace;
    }

    /**
       Dispose of the resources associated with this client.
    */
    public void dispose()
    {
        // No need to synchronize on this. No more accesses will be
        // made to any object attached to this client.

        try {
            // The HTTP client is closed, and this DAVClient cannot send requests afterwards.
            httpClient.close();
        } catch (IOException ignored) {}
    }

    //
    // Locks.
    //

    /**
       Returns the |Lock| added by this |DAVClient| on exactly given
       <i>path</i>, if any; <tt>null</tt> otherwise.

       @param path the absolute path (<i>e.g.</i>, &quot;/book2/ch01.xml&quot;)
       of the locked resource.
    */
    public synchronized Lock getLock(String path)
    {
        // This cleans up lockMap and lockList.
        sweepLocks();
        return lockMap.get(path);
    }

    /**
     * Drops expired locks. The cached lockList is cleared only when a lock was actually removed,
     * so the array handed out earlier stays valid otherwise.
     */
    private void sweepLocks()
    {
        boolean removed = false;

        for (Iterator<Lock> it = lockMap.values().iterator(); it.hasNext(); ) {
            Lock lock = it.next();
            if (lock.hasExpired()) {
                it.remove();
                removed = true;                
            }
        }

        if (removed) {
            lockList = null;
        }
    }

    /**
       Returns a list of all |Lock|'s added by this client.
    */
    public synchronized Lock[] getAllLocks()
    {
        // The same cached array is returned until lockMap changes, so callers must not modify it.
        sweepLocks();

        if (lockList == null) {
            lockList = new Lock[lockMap.size()];
            lockMap.values().toArray(lockList);
        }
        return lockList;
    }

    /*
       Method for internal use.
    */
    public synchronized Lock putLock(Lock lock)
    {
        // lockList is cleared here because sweepLocks clears it only when something expired.
        Lock oldLock = lockMap.put(lock.resource, lock);
        lockList = null;
        sweepLocks(); // Also discards expired locks.
        return oldLock;
    }

    /*
       Method for internal use.
    */
    public synchronized void putAllLocks(Lock[] locks)
    {
        // Entries with the same resource replace earlier ones; the last lock given for a path
        // wins.
        for (int i = 0; i < locks.length; ++i) {
            Lock lock = locks[i];
            lockMap.put(lock.resource, lock);
        }
                
        lockList = null;
        sweepLocks(); // Also discards expired locks.
    }

    /*
       Method for internal use.
    */
    public synchronized Lock removeLock(String path)
    {
        // The cache is cleared only when a lock was actually removed; the sweep clears it again if
        // one expired.
        Lock oldLock = lockMap.remove(path);
        if (oldLock != null) {
            lockList = null;
        }
        sweepLocks(); // Also discards expired locks.
        return oldLock;
    }

    /**
     * Clears local records only; no UNLOCK is sent.
     */
    public synchronized void removeAllLocks()
    {
        lockMap.clear();
        lockList = null;        
    }

    public synchronized Lock lookupLock(String path)
    {
        Lock lock = lookupDirectLock(path);
        if (lock != null) {
            return lock;
        }

        // Otherwise, look for a deep lock on one of the ancestors.
        String[] components = pathComponents(path);
        // Ancestors are checked from the root down, so the highest deep lock wins. Each ancestor
        // is tried both without and with a trailing slash because lockMap keys keep whatever form
        // the lock's resource had. For "/a/b/c.xml" the keys tried are "/", "/a", "/a/", "/a/b"
        // and "/a/b/". The last component is skipped because lookupDirectLock already covered it.
        String p = "/";

        lock = lockMap.get(p);
        if (lock != null && lock.isDeep) {
            return lock;
        }

        // For "/" or "" there are no components, so N is -1 and only the root key is tried.
        int N = components.length - 1;
        for (int i = 0; i < N; ++i) {
            p += components[i];
            lock = lockMap.get(p);
            if (lock != null && lock.isDeep) {
                return lock;
            }

            p += '/';
            lock = lockMap.get(p);
            if (lock != null && lock.isDeep) {
                return lock;
            }
        }

        return null;
    }

    /**
     * Empty segments are dropped, so "/a//b/" gives ["a", "b"].
     */
    private static String[] pathComponents(String path)
    {
        StringTokenizer st = new StringTokenizer(path, "/");
        String[] components = new String[st.countTokens()];
        for (int i = 0; i < components.length; ++i) {
            components[i] = st.nextToken();
        }            
        return components;
    }

    private Lock lookupDirectLock(String path)
    {
        sweepLocks();

        Lock lock = lockMap.get(path);
        if (lock == null) {
            // A collection's lock may be stored as "/a" or "/a/", so the other spelling is tried
            // when the exact one misses. A lock on "/a/" is therefore found for path "/a".
            if (path.endsWith("/")) {
                lock = lockMap.get(path.substring(0, path.length() - 1));
            } else {
                lock = lockMap.get(path + '/');
            }
        }

        return lock;
    }

    /**
     * Returns unexpired locks strictly below path. For "/a", the lock "/a/b" is returned, while
     * "/a/" (equal length) and "/ab" (different prefix) are not. Expired locks are skipped but not
     * removed from lockMap.
     */
    private List<Lock> lookupMemberLocks(String path)
    {
        ArrayList<Lock> locks = new ArrayList<Lock>();

        if (!path.endsWith("/")) {
            path += '/';
        }
        int length = path.length();

        for (Lock lock : lockMap.values()) {
            // This lock is relevant only if any of its ancestor (father
            // or not) is path.
            if (lock.hasExpired() ||
                lock.resource.length() <= length ||
                !lock.resource.startsWith(path)) {
                continue;
            }

            locks.add(lock);
        }

        return locks;
    }
    
    //
    // Methods in RFC 2518.
    //

    /**
       HTTP HEAD for a WebDAV resource.

       @param path the absolute path (<i>e.g.</i>,
       &quot;/book2/ch01.xml&quot;) of the resource.

       <dl>
       <dt><b>Returns</b></dt>
       <dd>the response wrapped in an <i>HttpContent</i>. The caller must
       close it.


       <dt><b>Throws</b></dt>
       <dd><i>IOException</i> - if a communication error occurred while
       contacting the WebDAV server.

       <dd><i>DAVException</i> - if the server did not return 200 or 204.
       The exception contains a single |Error|. </dl>
    */
    public synchronized HttpContent head(String path)
        throws IOException, DAVException
    {
        assert path != null;
        if (!checkPath(path)) {
            throw new IllegalArgumentException(Msg.msg("illegalArgument", "path", path));
        }

        if (trace) {
            System.out.println("--> HEAD " + encode(path));
        }

        try {
            CloseableHttpResponse response = sendRequest("HEAD", path, null, null);

            int statusCode = response.getCode();
            if (trace) {
                System.out.println("<-- " + statusCode);                
            }

            // On success the response belongs to HttpContent. On failure the body is drained and
            // the response closed before throwing.
            if (statusCode == STATUS_OK || 
                statusCode == STATUS_NO_CONTENT) {
                // The caller MUST close the response.            
                return new HttpContent(response);
            } else {
                String reason = response.getReasonPhrase();

                EntityUtils.consumeQuietly(response.getEntity());
                close(response);

                DAVException.Error error = new DAVException.Error(path, null, statusCode, reason, null);
                throw new DAVException(error);
            }
        } catch (IOException | DAVException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(
                "Cannot send request HEAD '" + baseLocation + encode(path) + "'", e);
        }
    }

    /**
       HTTP GET for a WebDAV resource.

       @param path the absolute path (<i>e.g.</i>,
       &quot;/book2/ch01.xml&quot;) of the resource.

       <dl>
       <dt><b>Returns</b></dt>
       <dd>the response wrapped in an <i>HttpContent</i>. The caller must
       close it.


       <dt><b>Throws</b></dt>
       <dd><i>IOException</i> - if a communication error occurred while
       contacting the WebDAV server.

       <dd><i>DAVException</i> - if the server did not return 200 or 204.
       The exception contains a single |Error|. </dl>
    */
    public synchronized HttpContent get(String path)
        throws IOException, DAVException
    {
        assert path != null;
        if (!checkPath(path)) {
            throw new IllegalArgumentException(Msg.msg("illegalArgument", "path", path));
        }

        if (trace) {
            System.out.println("--> GET " + encode(path));
        }

        try {
            CloseableHttpResponse response = sendRequest("GET", path, null, null);

            int statusCode = response.getCode();
            if (trace) {
                System.out.println("<-- " + statusCode);                
            }

            if (statusCode == STATUS_OK ||
                statusCode == STATUS_NO_CONTENT) {
                // The caller MUST close the response.
                return new HttpContent(response);
            } else {
                String reason = response.getReasonPhrase();

                EntityUtils.consumeQuietly(response.getEntity());
                close(response);

                DAVException.Error error = new DAVException.Error(path, null, statusCode, reason, null);
                throw new DAVException(error);
            }
        } catch (IOException | DAVException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(
                "Cannot send request GET '" + baseLocation + encode(path) + "'", e);
        }            
    }

    /**
       PROPFIND for a WebDAV resource.

       <p>Equivalent to last method without the <i>tolerant</i> argument,
       <i>i.e.</i>, setting it to <tt>false</tt>.
    */
    public PropertyList[] propfind(String path, QName[] names, int depth)
        throws IOException, DAVException
    {
        return propfind(path, names, depth, false);
    }

    /**
       PROPFIND for a WebDAV resource.

       @param path the absolute path (<i>e.g.</i>, &quot;/book2/my
       chapter&quot;) of the resource.

       @param names the properties to query, {@link DAVClient#ALL_PROPERTIES}
       or {@link DAVClient#PROPERTY_NAMES}.

       @param depth <tt>0</tt> or less: the resource only; <tt>1</tt>: the
       resource and its members; more than <tt>1</tt>: the entire
       hierarchy (&quot;infinity&quot;).

       @param tolerant passed to the |Multistatus| which parses the
       response.

       <dl>
       <dt><b>Returns</b></dt>
       <dd>the property lists found in the response.


       <dt><b>Throws</b></dt>
       <dd><i>IOException</i> - if a communication error occurred while
       contacting the WebDAV server.

       <dd><i>DAVException</i> - if the server did not return 207 or if
       the multistatus response contains errors.

       </dl>
    */
    public synchronized PropertyList[] propfind(
        String path, 
        QName[] names,
        int depth,
        boolean tolerant)
        throws IOException, DAVException
    {
        assert path != null;
        if (!checkPath(path)) {
            throw new IllegalArgumentException(Msg.msg("illegalArgument", "path", path));
        }

        assert names != null;
        // An empty names array is allowed only when it is ALL_PROPERTIES or PROPERTY_NAMES. Only
        // the local part is validated, so prefixed names are accepted.
        assert names.length > 0 || names == ALL_PROPERTIES || names == PROPERTY_NAMES;
        for (QName name : names) {
            // Checking for the local part accepts prefixed names.            
            String n = name.getLocalPart();
            if (!XMLText.isNCName(n)) {
                throw new IllegalArgumentException(Msg.msg("badPropertyName", n));
            }
        }

        NameValuePair[] headers = new NameValuePair[] {
            new BasicNameValuePair("Content-Type", REQUEST_CONTENT_TYPE),
            depthHeader(depth)
        };

        Propfind d = new Propfind(names);

        if (trace) {
            System.out.println("--> PROPFIND " + encode(path));
            for (NameValuePair header : headers) {
                System.out.println("--> " + header.getName() + ": " + header.getValue());
            }
            System.out.println("--> " + d.toString());
        }

        Multistatus ms = new Multistatus(settings.uriEncoding, tolerant);

        CloseableHttpResponse response = null;
        try {
            response = sendRequest("PROPFIND", path, d, headers);

            int statusCode = response.getCode();
            if (trace) {
                System.out.println("<-- " + statusCode);                
            }

            // Only 207 is a success for PROPFIND. Errors inside the multistatus are thrown after
            // the response is closed.
            if (statusCode == STATUS_MULTISTATUS) {
                httpResponseToDAV(response, ms);
            } else {
                EntityUtils.consumeQuietly(response.getEntity());
                
                DAVException.Error error = new DAVException.Error(path, null, statusCode,
                                        response.getReasonPhrase(), null);
                throw new DAVException(error);
            }
        } catch (IOException | DAVException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(
                "Cannot send request PROPFIND '" + baseLocation + encode(path) + "'", e);
        } finally {
            close(response);
        }

        if (ms.containsError()) {
            throw new DAVException(ms.getErrors());
        }

        // PROPERTY_NAMES is recognized by identity, not by content.
        return ms.getPropertyLists(names == PROPERTY_NAMES);
    }

    /**
     * -1 or 0 gives "0", 1 gives "1", and 2 or more gives "infinity". Callers pass 2 to ask for
     * infinite depth.
     */
    private static BasicNameValuePair depthHeader(int depth)
    {
        String value;
        if (depth <= 0) {
            value = "0";
        } else if (depth == 1) {
            value = "1";
        } else {
            value = "infinity";
        }

        return new BasicNameValuePair("Depth", value);
    }

    /**
     * The caller still closes the response. Under trace the whole body is buffered so it can be
     * printed on one line and then parsed from memory. The printing uses the platform charset. A
     * null entity under trace leaves nothing to parse, and the method returns.
     */
    private void httpResponseToDAV(CloseableHttpResponse response, DAVResponse ms)
        throws IOException
    {
        InputStream input = null;

        if (trace) {
            byte[] data = EntityUtils.toByteArray(response.getEntity());
            if (data != null) {
                System.out.println("<-- " + new String(data).replace("\n", ""));
                input = new ByteArrayInputStream(data);
            } 
        } else {
            input = response.getEntity().getContent();
        }

        if (input == null) {
            return;
        }

        XMLStreamReader r = null;
        try {
            r = createXMLStreamReader(input);
            ms.read(r);
        } catch (XMLStreamException e) {
            throw new IOException(e);
        } finally {
            close(r);
            close(input);
        }
    }

    /**
     * Guarded the same way as createXMLStreamWriter.
     */
    private XMLStreamReader createXMLStreamReader(InputStream input)
        throws XMLStreamException
    {
        synchronized (inputFactory) {
            return inputFactory.createXMLStreamReader(input);
        }
    }

    private static void close(XMLStreamReader r)
    {
        if (r != null) {
            try {
                r.close();
            } catch (XMLStreamException ignored) {}
        }
    }

    private static void close(InputStream input)
    {
        if (input != null) {
            try {
                input.close();
            } catch (IOException ignored) {}
        }
    }

    /**
       PROPPATCH for a WebDAV resource.

       <p>Equivalent to last method without the <i>tolerant</i> argument,
       <i>i.e.</i>, setting it to <tt>false</tt>.
    */
    public void proppatch(String path, Property[] properties)
        throws IOException, DAVException
    {
        proppatch(path, properties, false);
    }

    /**
       PROPPATCH for a WebDAV resource.

       @param path the absolute path (<i>e.g.</i>, &quot;/book2/my
       chapter&quot;) of the resource.

       @param properties the properties to be set. &quot;properties[i].name.getLocalPart() is NCName &amp;&amp;
       properties.length &gt; 0&quot;

       @param tolerant passed to the |Multistatus| which parses the
       response.

       @throws IOException if a communication error occurred while
       contacting the WebDAV server.

       @throws DAVException if &quot;4xx Client Error&quot; or &quot;5xx
       Server Error&quot; was returned in response to a DAV request or if
       the multistatus response contains errors.
    */
    public synchronized void proppatch(
        String path, 
        Property[] properties,
        boolean tolerant)
        throws IOException, DAVException
    {
        assert path != null;
        if (!checkPath(path)) {
            throw new IllegalArgumentException(Msg.msg("illegalArgument", "path", path));
        }

        assert properties != null;
        assert properties.length > 0;
        for (Property property : properties) {
            // Checking for the local part accepts prefixed names.
            String n = property.name.getLocalPart();
            if (!XMLText.isNCName(n)) {
                throw new IllegalArgumentException(Msg.msg("badPropertyName", n));
            }
        }

        ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
        headers.add(
            new BasicNameValuePair("Content-Type", REQUEST_CONTENT_TYPE));

        // We must be prepared to write to a locked collection or
        // resource.
        Lock lock = lookupLock(path);
        if (lock != null) {
            headers.add(ifHeader(lock.resource, lock.id));
        }

        NameValuePair[] h = headers.toArray(new NameValuePair[headers.size()]);
        Propertyupdate d = new Propertyupdate(properties);

        if (trace) {
            System.out.println("--> PROPPATCH " + encode(path));
            for (NameValuePair header : h) {
                System.out.println("--> " + header.getName() + ": " + header.getValue());
            }
            System.out.println("--> " + d.toString());
        }

        CloseableHttpResponse response = null;
        try {
            response = sendRequest("PROPPATCH", path, d, h);

            int statusCode = response.getCode();
            if (trace) {
                System.out.println("<-- " + statusCode);                
            }

            // 200, 201 and 204 carry no per-property results. A 207 is parsed and fails if any
            // property failed.
            switch (statusCode) {
            case STATUS_OK:
            case STATUS_CREATED:
            case STATUS_NO_CONTENT:
                EntityUtils.consumeQuietly(response.getEntity());
                break;
            case STATUS_MULTISTATUS: {
                Multistatus ms = new Multistatus(settings.uriEncoding, tolerant);
                httpResponseToDAV(response, ms);
                if (ms.containsError()) {
                    throw new DAVException(ms.getErrors());
                }
                break;
            }                
            default: { 
                EntityUtils.consumeQuietly(response.getEntity());
            
                DAVException.Error error = new DAVException.Error(path, null, statusCode,
                                        response.getReasonPhrase(), null);
                throw new DAVException(error);
            }
            }
        } catch (IOException | DAVException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(
                "Cannot send request PROPPATCH '" + baseLocation + encode(path) + "'", e);
        } finally {
            close(response);
        }
    }

    private BasicNameValuePair ifHeader(String resource, String lockToken)
    {
        return new BasicNameValuePair("If", taggedList(resource, lockToken));
    }

    private String taggedList(String resource, String lockToken)
    {
        StringBuilder b = new StringBuilder();
        taggedList(resource, lockToken, b);
        return b.toString();
    }

    private void taggedList(String resource, String lockToken, StringBuilder b)
    {
        b.append('<');
        if (!settings.useSimpleRefs) {
            b.append(baseLocation);
        }
        b.append(encode(resource));
        b.append('>');

        b.append(" (<");
        b.append(lockToken);
        b.append(">)");
    }

    /**
       PUT for a WebDAV resource.

       @param path the absolute path (<i>e.g.</i>, &quot;/book2/my
       chapter&quot;) of the resource.

       @param content the content of the resource to set; its length must
       not exceed 2^31-1. <i>Content.getContentType()</i> specifies
       the media type of the data in the body of the request. DAVClient will
       use a <tt>&quot;Content-Type: application/octet-stream&quot;</tt> if
       the media type is not known.

       @throws IOException if a communication error occurred while
       contacting the WebDAV server or if the content is too long.

       @throws DAVException if the server did not return 200, 201 or 204.
       The exception contains a single |Error|.
    */
    public synchronized void put(String path, Content content)
        throws IOException, DAVException
    {
        assert path != null;
        if (!checkPath(path)) {
            throw new IllegalArgumentException(Msg.msg("illegalArgument", "path", path));
        }

        ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();

        // Without a known type, the body is sent as application/octet-stream.
        String contentType = content.getContentType();
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        headers.add(new BasicNameValuePair("Content-Type", contentType));
            
        // Content longer than Integer.MAX_VALUE is not supported.
        if (content.getContentLength() > Integer.MAX_VALUE) {
            throw new IOException(Msg.msg("contentLengthLimit"));
        }

        // We must be prepared to write to a locked collection or
        // resource.
        ArrayList<Lock> oldLocks = new ArrayList<Lock>();

        Lock lock = lookupLock(path);
        if (lock != null) {
            oldLocks.add(lock);
        }
        // A deep parent lock is already found by lookupLock(path). Only a depth-0 lock on the
        // parent must be added, because creating a member changes the locked collection.
        lock = lookupLock(parent(path));
        if (lock != null && !lock.isDeep) {
            oldLocks.add(lock);
        }

        if (oldLocks.size() > 0) {
            Lock[] locks = oldLocks.toArray(new Lock[oldLocks.size()]);
            headers.add(ifHeader(locks));
        }

        NameValuePair[] h = headers.toArray(new NameValuePair[headers.size()]);

        if (trace) {
            System.out.println("--> PUT " + encode(path));
            for (NameValuePair header : h) {
                System.out.println("--> " + header.getName() + ": " + header.getValue());
            }
        }

        CloseableHttpResponse response = null;
        try {
            response = sendRequest("PUT", path, content, h);

            EntityUtils.consumeQuietly(response.getEntity());
            int statusCode = response.getCode();
            if (trace) {
                System.out.println("<-- " + statusCode);                
            }

            if (statusCode == STATUS_OK ||
                statusCode == STATUS_NO_CONTENT ||
                statusCode == STATUS_CREATED) {
                return;
            }

            DAVException.Error error = new DAVException.Error(path, null, statusCode,
                                    response.getReasonPhrase(), null);
            throw new DAVException(error);
        } catch (IOException | DAVException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(
                "Cannot send request PUT '" + baseLocation + encode(path) + "'", e);
        } finally {
            close(response);
        }
    }

    /**
     * "/a/b" and "/a/b/" give "/a", "/" gives "/", and "/a" gives "". lookupLock("") still reaches
     * the root lock through its "/" spelling.
     */
    private static String parent(String path)
    {
        if (path.equals("/")) {
            return path;
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(0, path.lastIndexOf('/'));
    }

    /**
     * Tagged lists for several locks are separated by single spaces in one If header.
     */
    private BasicNameValuePair ifHeader(Lock[] locks)
    {
        StringBuilder b = new StringBuilder();

        for (int i = 0; i < locks.length; ++i) {
            if (i > 0) {
                b.append(" ");
            }
            taggedList(locks[i].resource, locks[i].id, b);
        }

        return new BasicNameValuePair("If", b.toString());
    }

    /**
       Creates a &quot;collection resource&quot;.

       @param path the absolute path (<i>e.g.</i>, &quot;/book2/my
       chapter&quot;) of the collection.

       @throws IOException if a communication error occurred while
       contacting the WebDAV server.

       @throws DAVException if the server did not return 201.
    */
    public synchronized void mkcol(String path)
        throws IOException, DAVException
    {
        assert path != null;
        if (!checkPath(path)) {
            throw new IllegalArgumentException(Msg.msg("illegalArgument", "path", path));
        }

        ArrayList<Lock> oldLocks = new ArrayList<Lock>();

        Lock lock = lookupLock(path);
        if (lock != null) {
            oldLocks.add(lock);
        }
        lock = lookupLock(parent(path));
        if (lock != null && !lock.isDeep) {
            oldLocks.add(lock);
        }

        NameValuePair[] h = null;
        if (oldLocks.size() > 0) {
            Lock[] locks = oldLocks.toArray(new Lock[oldLocks.size()]);
            h = new NameValuePair[] { ifHeader(locks) };
        }

        if (trace) {
            System.out.println("--> MKCOL " + encode(path));
            if (h != null) {
                for (NameValuePair header : h) {
                    System.out.println("--> " + header.getName() + ": " + header.getValue());
                }
            }
        }

        CloseableHttpResponse response = null;
        try {
            response = sendRequest("MKCOL", path, null, h);

            int statusCode = response.getCode();
            if (trace) {
                System.out.println("<-- " + statusCode);                
            }

            switch (statusCode) {
            case STATUS_CREATED:
                EntityUtils.consumeQuietly(response.getEntity());
                break;
            // A 207 for MKCOL is always a failure.
            case STATUS_MULTISTATUS: {
                Multistatus ms = new Multistatus(settings.uriEncoding);
                httpResponseToDAV(response, ms);
                throw new DAVException(ms.getErrors());
            }
            default: {
                EntityUtils.consumeQuietly(response.getEntity());
            
                DAVException.Error error = new DAVException.Error(path, null, statusCode,
                                        response.getReasonPhrase(), null);
                throw new DAVException(error);
            }
            }
        } catch (IOException | DAVException e) {
            throw e;
        } catch (Exception e) {            
            throw new IOException(
                "Cannot send request MKCOL '" + baseLocation + encode(path) + "'", e);
        } finally {
            close(response);
        }
    }

    /**
       Delete a WebDAV resource.

       @param path the absolute path (<i>e.g.</i>, &quot;/book2/my
       chapter&quot;) of the resource.

       @throws IOException if a communication error occurred while
       contacting the WebDAV server.

       @throws DAVException if &quot;4xx Client Error&quot; or &quot;5xx
       Server Error&quot; was returned in response to a DAV request or if
       a multistatus response was returned.
    */
    public synchronized void delete(String path)
        throws IOException, DAVException
    {
        assert path != null;
        if (!checkPath(path)) {
            throw new IllegalArgumentException(Msg.msg("illegalArgument", "path", path));
        }

        // If we have a lock on path or on its parent we must free the
        // lock. So, we need to present the lock token.
        // If we have locks on some of path's children we must free these
        // locks. So, we need to present them as well (if we do not have
        // a lock on path or if the lock on path we have is depth 0).

        ArrayList<Lock> oldLocks = new ArrayList<Lock>();

        Lock lock = lookupLock(path);
        if (lock != null) {
            oldLocks.add(lock);
        }
        lock = lookupLock(parent(path));
        if (lock != null && !lock.isDeep) {
            oldLocks.add(lock);
        }

        // This costs an extra PROPFIND before the DELETE. Member locks need their tokens sent only
        // when no deep lock on path already covers them.
        if (isCollection(path)) {
            lock = lookupLock(path);
            if (lock == null || !lock.isDeep) {
                // No lock on path or not deep on path. Free children's
                // locks, if any.
                List<Lock> children = lookupMemberLocks(path);
                oldLocks.addAll(children);
            }            
        }

        NameValuePair[] h = null;
        if (oldLocks.size() > 0) {
            Lock[] locks = oldLocks.toArray(new Lock[oldLocks.size()]);
            h = new NameValuePair[] { ifHeader(locks) };
        }

        if (trace) {
            System.out.println("--> DELETE " + encode(path));
            if (h != null) {
                for (NameValuePair header : h) {
                    System.out.println("--> " + header.getName() + ": " + header.getValue());
                }
            }
        }

        CloseableHttpResponse response = null;
        try {
            response = sendRequest("DELETE", path, null, h);

            int statusCode = response.getCode();
            if (trace) {
                System.out.println("<-- " + statusCode);                
            }

            switch (statusCode) {
            case STATUS_OK:
            case STATUS_NO_CONTENT:
                EntityUtils.consumeQuietly(response.getEntity());
                break;
            case STATUS_MULTISTATUS: {
                Multistatus ms = new Multistatus(settings.uriEncoding);
                httpResponseToDAV(response, ms);
                throw new DAVException(ms.getErrors());
            }
            default: {
                EntityUtils.consumeQuietly(response.getEntity());
            
                DAVException.Error error = new DAVException.Error(path, null, statusCode,
                                        response.getReasonPhrase(), null);
                throw new DAVException(error);
            }
            }
        } catch (IOException | DAVException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(
                "Cannot send request DELETE '" + baseLocation + encode(path) + "'", e);
        } finally {
            close(response);
        }

        // Forget the locks sent in the If header field which are in the
        // tree being deleted.
        if (oldLocks.size() > 0) {
            // Only locks at or below path are forgotten; parent locks stay held. For "/a/" the
            // length drops to 2, so "/a" and "/a/x" are removed while "/" is kept. This is reached
            // only after a 200 or 204.
            int length = path.length();
            if (length > 1 && path.charAt(length - 1) == '/') {
                -- length;
            }

            for (Iterator<Lock> it = oldLocks.iterator(); it.hasNext(); ) {
                lock = it.next();
                // Shorter resources are ancestors, such as the parent's lock, and stay held.
                if (lock.resource.length() >= length) {
                    removeLock(lock.resource);
                }
            }
        }
    }

    private boolean isCollection(String path)
        throws IOException
    {
        Resourcetype rt = resourcetype(path);
        return (rt != null && rt.isCollection);
    }

    /**
     * Any DAVException, including 404, gives null, which callers treat as "does not exist".
     * IOExceptions propagate.
     */
    private Resourcetype resourcetype(String path)
        throws IOException
    {
        QName[] names = new QName[] { RESOURCETYPE_PROP };

        PropertyList[] pl;
        try {
            pl = propfind(path, names, 0);
        } catch (DAVException e) {
            return null;
        }

        Resourcetype rt = null;

        if (pl.length > 0) {
            Property[] properties = pl[0].properties;
            for (int i = 0; i < properties.length; ++i) {
                Property p = properties[i];
                if (p.name.equals(RESOURCETYPE_PROP)) {
                    rt = (Resourcetype) p.value;
                    break;
                }
            }
        }

        return rt;
    }

    /**
       Copy WebDAV resource.

       @param from the absolute path of the resource to copy.

       @param to the absolute destination path of the copy.

       @param overwrite whether an existing destination may be overwritten.

       @param recursive if <tt>true</tt>, a collection is copied together
       with all its members.

       @throws IOException if a communication error occurred while
       contacting the WebDAV server.

       @throws DAVException if &quot;4xx Client Error&quot; or &quot;5xx
       Server Error&quot; was returned in response to a DAV request or if
       a multistatus response was returned.
    */
    public synchronized void copy(String from, String to, boolean overwrite, boolean recursive)
        throws IOException, DAVException
    {
        assert from != null;
        if (!checkPath(from)) {
            throw new IllegalArgumentException(Msg.msg("illegalArgument", "from", from));
        }
        assert to != null;
        if (!checkPath(to)) {
            throw new IllegalArgumentException(Msg.msg("illegalArgument", "to", to));
        }
        
        ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();

        headers.add(destinationHeader(to));
        // Depth is infinity for a recursive copy, 0 otherwise.
        headers.add(depthHeader(recursive ? 2 : 0));
        headers.add(overwriteHeader(overwrite));

        ArrayList<Lock> oldLocks = new ArrayList<Lock>();

        // We must be prepared to possibly write to a locked collection
        // or resource.
        Lock lock = lookupLock(to);
        if (lock != null) {
            oldLocks.add(lock);
        }
            
        // What the destination is decides which locks must be shown: the parent's lock if to will
        // be created, or member locks if to is a collection not covered by a deep lock.
        Resourcetype rt_to = resourcetype(to);
        if (rt_to == null) {
            // to does not exist: it will be created in its parent.
            lock = lookupLock(parent(to));
            if (lock != null && !lock.isDeep) {
                oldLocks.add(lock);
            }
        } else if (rt_to.isCollection) {
            // to is an existing collection.
            lock = lookupLock(to);
            if (lock == null || !lock.isDeep) {
                // to is not locked or its lock is not deep. So, to's
                // children are not implicitely locked.
                List<Lock> children = lookupMemberLocks(to);
                oldLocks.addAll(children);
            }            
        }

        if (oldLocks.size() > 0) {
            Lock[] locks = oldLocks.toArray(new Lock[oldLocks.size()]);
            headers.add(ifHeader(locks));
        }

        NameValuePair[] h =
            headers.toArray(new NameValuePair[headers.size()]);

        if (trace) {
            System.out.println("--> COPY " + encode(from));
            for (NameValuePair header : h) {
                System.out.println("--> " + header.getName() + ": " + header.getValue());
            }
        }

        CloseableHttpResponse response = null;
        try {
            response = sendRequest("COPY", from, null, h);

            int statusCode = response.getCode();
            if (trace) {
                System.out.println("<-- " + statusCode);                
            }

            switch (statusCode) {
            case STATUS_OK:
            case STATUS_CREATED:
            case STATUS_NO_CONTENT:
                EntityUtils.consumeQuietly(response.getEntity());
                break;
            case STATUS_MULTISTATUS: {
                Multistatus ms = new Multistatus(settings.uriEncoding);
                httpResponseToDAV(response, ms);
                throw new DAVException(ms.getErrors());
            }
            default: {
                EntityUtils.consumeQuietly(response.getEntity());
            
                DAVException.Error error = new DAVException.Error(from, null, statusCode,
                                        response.getReasonPhrase(), null);
                throw new DAVException(error);
            }
            }
        } catch (IOException | DAVException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(
                "Cannot send request COPY '" + baseLocation + encode(from) + "'", e);
        } finally {
            close(response);
        }

        // Forget the locks sent in the If header field which are in the
        // overwritten tree and no longer held on the server.
        if (oldLocks.size() > 0) {
            // A trailing slash is not counted, so "/a/" and "/a" compare the same way. For to
            // "/a/" the length is 2, so "/a" and "/a/x" are rechecked while "/" is kept.
            int length = to.length();
            if (length > 1 && to.charAt(length - 1) == '/') {
                -- length;
            }

            for (Iterator<Lock> it = oldLocks.iterator(); it.hasNext(); ) {
                lock = it.next();
            
                // Locks shorter than to are ancestors and stay held. Locks at or below to may have
                // been dropped by the overwrite, so the server is asked through PROPFIND
                // lockdiscovery before one is forgotten.
                if (lock.resource.length() < length) {
                    // Not a descendant of to. Still locked, so we keep
                    // it.
                } else if (checkLock(lock)) {
                    // Descendant of to and still locked.
                } else {
                    // Descendant of to and no longer locked.
                    removeLock(lock.resource);
                }
            }
        }                    
    }

    private BasicNameValuePair destinationHeader(String to)
    {
        to = encode(to);
        if (!settings.useSimpleRefs) {
            to = baseLocation + to;
        }

        return new BasicNameValuePair("Destination", to);
    }

    private static BasicNameValuePair overwriteHeader(boolean overwrite)
    {
        return new BasicNameValuePair("Overwrite", overwrite ? "T" : "F");
    }

    // Tells whether the server still reports this lock on its resource.
    private boolean checkLock(Lock lock)
        throws IOException, DAVException
    {
        QName[] names = new QName[] { LOCKDISCOVERY_PROP };

        PropertyList[] pl;
        try {
            pl = propfind(lock.resource, names, 0);
        } catch (DAVException e) {
            // Only a lone 404 means the lock is gone. Any other error is passed on to the caller.
            if (e.errors.length == 1 && e.errors[0].statusCode == STATUS_NOT_FOUND) {
                return false;
            }
            throw e;
        }

        Lock[] locks = null;

        if (pl.length > 0) {
            Property[] properties = pl[0].properties;
            for (int i = 0; i < properties.length; ++i) {
                Property p = properties[i];
                if (p.name.equals(LOCKDISCOVERY_PROP)) {
                    locks = (Lock[]) p.value;
                    break;
                }
            }
        }

        if (locks != null) {
            for (int i = 0; i < locks.length; ++i) {
                if (locks[i].id.equals(lock.id)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
       Move WebDAV resource.

       <p>The lock tokens of the locked source and of the locked
       destination known to this client are sent with the request.
       Afterwards, the locks on the moved tree are forgotten.

       @param from the absolute path of the resource to move.

       @param to the absolute destination path of the move.

       @param overwrite whether an existing destination may be overwritten.

       @throws IOException if a communication error occurred while
       contacting the WebDAV server.

       @throws DAVException if &quot;4xx Client Error&quot; or &quot;5xx
       Server Error&quot; was returned in response to a DAV request or if
       a multistatus response was returned.
    */
    public synchronized void move(String from, String to, boolean overwrite)
        throws IOException, DAVException
    {
        assert from != null;
        if (!checkPath(from)) {
            throw new IllegalArgumentException(Msg.msg("illegalArgument", "from", from));
        }
        assert to != null;
        if (!checkPath(to)) {
            throw new IllegalArgumentException(Msg.msg("illegalArgument", "to", to));
        }
        
        ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();

        headers.add(destinationHeader(to));
        headers.add(overwriteHeader(overwrite));

        ArrayList<Lock> oldLocks = new ArrayList<Lock>();

        // Locks relevant to the source.
        Lock lock = lookupLock(from);
        if (lock != null) {
            oldLocks.add(lock);
        }
        lock = lookupLock(parent(from));
        if (lock != null && !lock.isDeep) {
            oldLocks.add(lock);
        }                

        if (isCollection(from)) {
            // Member tokens are needed only when from has no deep lock covering its members.
            lock = lookupLock(from);
            if (lock == null || !lock.isDeep) {
                List<Lock> children = lookupMemberLocks(from);
                oldLocks.addAll(children);
            }            
        }

        ArrayList<Lock> newLocks = new ArrayList<Lock>();

        // Locks relevant to the destination.
        lock = lookupLock(to);
        if (lock != null) {
            newLocks.add(lock);
        }

        Resourcetype rt_to = resourcetype(to);
        if (rt_to == null) {
            // to does not exist. Its parent lock is added unless it is
            // also the parent of from.
            String parent = parent(to);
            // When to will be created in the same parent as from, that parent's lock is already
            // among oldLocks. Skipping it here keeps it from being sent twice in the If header.
            if (!parent.equals(parent(from))) {
                lock = lookupLock(parent);
                if (lock != null && !lock.isDeep) {
                    newLocks.add(lock);
                }
            }
        } else if (rt_to.isCollection) {
            // to is an existing collection.
            lock = lookupLock(to);
            // Same rule as in copy: members of an existing destination collection are covered only
            // by a deep lock on to.
            if (lock == null || !lock.isDeep) {
                // to is not locked or its lock is not deep. So, to's
                // children are not implicitely locked.
                List<Lock> children = lookupMemberLocks(to);
                newLocks.addAll(children);
            }            
        }

        // Source and destination lock tokens go together in a single If header.
        if (oldLocks.size() > 0 || newLocks.size() > 0) {
            ArrayList<Lock> allLocks = new ArrayList<Lock>(oldLocks);
            allLocks.addAll(newLocks);

            Lock[] locks = allLocks.toArray(new Lock[allLocks.size()]);
            headers.add(ifHeader(locks));
        }

        NameValuePair[] h =
            headers.toArray(new NameValuePair[headers.size()]);
            
        if (trace) {
            System.out.println("--> MOVE " + encode(from));
            for (NameValuePair header : h) {
                System.out.println("--> " + header.getName() + ": " + header.getValue());
            }
        }

        CloseableHttpResponse response = null;
        try {
            response = sendRequest("MOVE", from, null, h);

            int statusCode = response.getCode();
            if (trace) {
                System.out.println("<-- " + statusCode);                
            }

            switch (statusCode) {
            case STATUS_OK:
            case STATUS_CREATED:
            case STATUS_NO_CONTENT:
                EntityUtils.consumeQuietly(response.getEntity());
                break;
            case STATUS_MULTISTATUS: {
                Multistatus ms = new Multistatus(settings.uriEncoding);
                httpResponseToDAV(response, ms);
                throw new DAVException(ms.getErrors());
            }
            default: {
                EntityUtils.consumeQuietly(response.getEntity());
            
                DAVException.Error error = new DAVException.Error(from, null, statusCode,
                                        response.getReasonPhrase(), null);
                throw new DAVException(error);
            }
            }
        } catch (IOException | DAVException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(
                "Cannot send request MOVE '" + baseLocation + encode(from) + "'", e);
        } finally {
            close(response);
        }

        // Forget the locks sent in the If header field which are in the
        // tree rooted at from.
        if (oldLocks.size() > 0) {
            // Locks at or below from are forgotten, since a MOVE leaves no lock on the source
            // tree. For from "/a/", the locks "/a" and "/a/x" go and "/" stays.
            int length = from.length();
            if (length > 1 && from.charAt(length - 1) == '/') {
                -- length;
            }

            for (Iterator<Lock> it = oldLocks.iterator(); it.hasNext(); ) {
                lock = it.next();
                if (lock.resource.length() >= length) {
                    removeLock(lock.resource);
                }
            }
        }

        // Is "to" still locked ?
        if (newLocks.size() > 0) {
            int length = to.length();
            if (length > 1 && to.charAt(length - 1) == '/') {
                -- length;
            }

            for (Iterator<Lock> it = newLocks.iterator(); it.hasNext(); ) {
                lock = it.next();
                int len = lock.resource.length();
                // For destination locks: shorter ones are ancestors and are kept. A lock on to
                // itself is kept only if the server still reports it. Longer ones are on
                // overwritten members and are forgotten.
                if (len < length || (len == length && checkLock(lock))) {
                    // Still locked.
                } else {
                    removeLock(lock.resource);
                }
            }
        }                    
    }

    /**
       Lock WebDAV resource.

       @param resource the absolute path of the resource to lock.

       @param shared if <tt>true</tt>, a shared lock, otherwise an exclusive one.

       @param deep if <tt>true</tt>, a depth-infinity lock is requested,
       otherwise a depth-0 lock.

       @param timeout requested lock timeout, in seconds; <tt>0</tt> or
       less for an infinite timeout.

       @param owner the lock owner, may be <tt>null</tt>.

       @return the new |Lock|, added to the locks of this client.

       @throws IOException if a communication error occurred while
       contacting the WebDAV server or if the response is malformed.

       @throws DAVException if &quot;4xx Client Error&quot; or &quot;5xx
       Server Error&quot; was returned in response to a DAV request or if
       a multistatus response was returned.
    */
    public synchronized Lock lock(String resource, boolean shared, boolean deep,
                                  int timeout, String owner)
        throws IOException, DAVException
    {
        assert resource != null;
        if (!checkPath(resource)) {
            throw new IllegalArgumentException(Msg.msg("illegalArgument", "path", resource));
        }

        // The Timeout header value comes from timeoutHeader.
        NameValuePair[] headers = new NameValuePair[] {
            new BasicNameValuePair("Content-Type", REQUEST_CONTENT_TYPE),
            depthHeader(deep ? 2 : 0),
            timeoutHeader(timeout)
        };

        Lockinfo d = new Lockinfo(shared, owner);
            
        if (trace) {
            System.out.println("--> LOCK " + encode(resource));
            for (NameValuePair header : headers) {
                System.out.println("--> " + header.getName() + ": " + header.getValue());
            }                
            System.out.println("--> " + d.toString());
        }

        String lockToken = null;
        Lock[] locks = null;

        CloseableHttpResponse response = null;
        try {
            response = sendRequest("LOCK", resource, d, headers);

            int statusCode = response.getCode();
            if (trace) {
                System.out.println("<-- " + statusCode);                
            }

            switch (statusCode) {
            case STATUS_OK:
            case STATUS_CREATED: {
                // The response must include a Lock-Token header.
                String value = HttpUtil.getFirstHeader(response, "Lock-Token");
                // Without a Lock-Token header the new lock cannot be identified, so the response
                // is rejected as malformed.
                if (value == null) {
                    throw new IOException(Msg.msg("noLockToken"));
                }
                lockToken = value;

                // The LOCK response body is a prop element holding lockdiscovery.
                Prop p = new Prop(resource);
                httpResponseToDAV(response, p);
                locks = getLockdiscovery(p);
                if (locks == null || locks.length == 0) {
                    throw new IOException(Msg.msg("noLockdiscovery"));
                }

                break;
            }
            case STATUS_MULTISTATUS: { 
                Multistatus ms = new Multistatus(settings.uriEncoding);
                httpResponseToDAV(response, ms);
                throw new DAVException(ms.getErrors());
            }
            default: {
                EntityUtils.consumeQuietly(response.getEntity());
            
                DAVException.Error error = new DAVException.Error(resource, null, statusCode,
                                        response.getReasonPhrase(), null);
                throw new DAVException(error);
            }
            }
        } catch (IOException | DAVException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(
                "Cannot send request LOCK '" +
                baseLocation + encode(resource) + "'", e);
        } finally {
            close(response);
        }

        if (trace) {
            System.out.println("<-- Lock-Token: " + lockToken);
        }

        // The Lock-Token header value must be wrapped in angle brackets. "<opaquelocktoken:x>"
        // becomes "opaquelocktoken:x" before it is stored.
        if (!lockToken.startsWith("<") || !lockToken.endsWith(">")) {
            throw new IOException(Msg.msg("badLockToken", lockToken));
        }
        // Remove the angle brackets.
        lockToken = lockToken.substring(1, lockToken.length() - 1);

        // locks holds at least one element, because an empty or missing lockdiscovery was already
        // rejected.
        Lock lock = findLock(lockToken, locks);
        if (lock == null) {
            // None of the reported locks has this token.
            lock = new Lock(resource, lockToken, shared, deep, timeout, owner);
        }

        // putLock replaces any lock already recorded under the same resource key.
        putLock(lock);
        return lock;
    }

    /**
     * 0 or less gives "Infinite", and 600 gives "Second-600".
     */
    private static BasicNameValuePair timeoutHeader(int timeout)
    {
        String value;
        if (timeout <= 0) {
            value = "Infinite";
        } else {
            value = "Second-" + timeout;
        }
        return new BasicNameValuePair("Timeout", value);
    }

    /**
     * Returns null if the response holds no lockdiscovery property.
     */
    private static Lock[] getLockdiscovery(Prop prop)
    {
        Lock[] locks = null;

        Property[] properties = prop.getProperties();
        for (int i = 0; i < properties.length; ++i) {
            Property p = properties[i];
            if (p.name.equals(LOCKDISCOVERY_PROP)) {
                locks = (Lock[]) p.value;
                break;
            }
        }

        return locks;
    }

    /**
     * Precondition: locks is not empty. With several locks, the one whose id equals lockToken is
     * returned, or null if none matches. A single lock is returned as is; if it has no id,
     * lockToken is written into it.
     */
    private static Lock findLock(String lockToken, Lock[] locks)
    {
        Lock lock = null;

        if (locks.length > 1) {
            // Several |Lock|'s. Identify the actual one.
            for (int i = 0; i < locks.length; ++i) {
                if (lockToken.equals(locks[i].id)) {
                    lock = locks[i];
                    break;
                }
            }
        } else {
            // Only one lock is reported, so it is taken as the new lock whatever its id.
            lock = locks[0];
            if (lock.id == null) {
                lock.id = lockToken;
            }
        }

        return lock;
    }

    /**
       Re-lock a resource currently locked by this client.

       @param path the absolute path (<i>e.g.</i>, &quot;/me&quot; or
       &quot;/me/my doc.xml&quot;) of the resource to re-lock.

       @param timeout requested lock timeout, in seconds; <tt>0</tt> or
       less for an infinite timeout.

       @return the refreshed |Lock| if resource was relocked, <tt>null</tt> if
       <i>path</i> is not currently locked by this client.

       @throws IOException if a communication error occurred while
       contacting the WebDAV server.

       @throws DAVException if the server did not return 200.
    */
    public synchronized Lock relock(String path, int timeout)
        throws IOException, DAVException
    {
        assert path != null;
        if (!checkPath(path)) {
            throw new IllegalArgumentException(Msg.msg("illegalArgument", "path", path));
        }

        // Only a lock recorded on path itself, in either slash form, is refreshed. Ancestor locks
        // are not.
        Lock oldLock = lookupDirectLock(path);
        if (oldLock == null) {
            return null;
        }

        NameValuePair[] headers = new NameValuePair[] {
            ifHeader(oldLock.resource, oldLock.id),
            timeoutHeader(timeout)
        };

        if (trace) {
            System.out.println("--> LOCK " + encode(path));
            for (NameValuePair header : headers) {
                System.out.println("--> " + header.getName() + ": " + header.getValue());
            }                
        }

        Lock[] locks = null;

        CloseableHttpResponse response = null;
        try {
            response = sendRequest("LOCK", path, null, headers);

            int statusCode = response.getCode();
            if (trace) {
                System.out.println("<-- " + statusCode);                
            }

            // A refresh is accepted only with 200; 201 is treated as an error.
            if (statusCode == STATUS_OK) {
                Prop p = new Prop(path);
                httpResponseToDAV(response, p);

                locks = getLockdiscovery(p);
                if (locks == null || locks.length == 0) {
                    throw new IOException(Msg.msg("noLockdiscovery"));
                }
            } else {
                EntityUtils.consumeQuietly(response.getEntity());
                
                DAVException.Error error = new DAVException.Error(path, null, statusCode,
                                        response.getReasonPhrase(), null);
                throw new DAVException(error);
            }
        } catch (IOException | DAVException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(
                "Cannot send request LOCK '" +
                baseLocation + encode(path) + "'", e);
        } finally {
            close(response);
        }

        // If the refreshed lockdiscovery has no entry with the old token, the old Lock is kept and
        // its recorded data is not updated.
        Lock lock = findLock(oldLock.id, locks);
        if (lock == null) {
            lock = oldLock;
        }
        
        putLock(lock); // Replace oldLock.
        return lock;
    }

    /**
       UNLOCK a resource locked by this client.

       @param path the absolute path (<i>e.g.</i>, &quot;/HR&quot; or
       &quot;/HR/retr.xml&quot;) of a resource.

       @return the removed |Lock|, or <tt>null</tt> if <i>path</i> is not
       locked by this client.

       @throws IOException if a communication error occurred while
       contacting the WebDAV server.

       @throws DAVException if the server did not return 200 or 204.
       The exception contains a single |Error|.
    */
    public synchronized Lock unlock(String path)
        throws IOException, DAVException
    {
        assert path != null;
        if (!checkPath(path)) {
            throw new IllegalArgumentException(Msg.msg("illegalArgument", "path", path));
        }

        Lock lock = lookupDirectLock(path);
        if (lock == null) {
            return null;
        }

        // The lock is forgotten locally only after the server accepts UNLOCK; any exception skips
        // removeLock.
        unlock(lock.resource, lock.id);
        removeLock(lock.resource);

        return lock;
    }

    /**
       UNLOCK a resource previously locked by this client.

       @param lock a |Lock| previously added to this DAVClient.
    */
    public synchronized Lock unlock(Lock lock)
        throws IOException, DAVException
    {
        assert lock != null;
        assert lock.resource != null;
        assert lock.id != null;

        // The lock need not be recorded in this client. removeLock simply finds nothing.
        if (!checkPath(lock.resource)) {
            throw new IllegalArgumentException(Msg.msg("illegalArgument", "lock.resource", lock.resource));
        }

        unlock(lock.resource, lock.id);
        removeLock(lock.resource);

        return lock;
    }

    //

    private void unlock(String resource, String lockToken)
        throws IOException, DAVException
    {
        // The lock token is sent in a Lock-Token header; the request has no body.
        NameValuePair[] headers = new NameValuePair[] {
            lockTokenHeader(lockToken)
        };

        if (trace) {
            System.out.println("--> UNLOCK " + encode(resource));
            for (NameValuePair header : headers) {
                System.out.println("--> " + header.getName() + ": " + header.getValue());    
            }                
        }

        CloseableHttpResponse response = null;
        try {
            response = sendRequest("UNLOCK", resource, null, headers);

            EntityUtils.consumeQuietly(response.getEntity());
            int statusCode = response.getCode();
            if (trace) {                
                System.out.println("<-- " + statusCode);                
            }

            // UNLOCK may return either 200 or 204 (no content).
            if (statusCode == STATUS_OK ||
                statusCode == STATUS_NO_CONTENT) {
                return;
            }

            DAVException.Error error = new DAVException.Error(resource, null, statusCode,
                                    response.getReasonPhrase(), null);
            throw new DAVException(error);
        } catch (IOException | DAVException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(
                "Cannot send request UNLOCK '" + baseLocation + encode(resource) + "'", e);
        } finally {
            close(response);
        }
    }

    /**
     * Stored tokens have no angle brackets, so they are added back for the header.
     */
    private static BasicNameValuePair lockTokenHeader(String lockToken)
    {
        return new BasicNameValuePair("Lock-Token", '<' + lockToken + '>');
    }
}
