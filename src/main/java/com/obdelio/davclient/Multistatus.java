/*
 * Parses a WebDAV multistatus XML body from a StAX reader into per-response records, then reports
 * them as errors or property lists. read walks the root element and hands each response element to
 * parseResponse, which uses parseResource, parseStatus and parsePropstat to turn hrefs into
 * decoded paths and status lines into a code and a message. While reading, it also sets an error
 * flag that containsError later returns. The ignoreMissingProperties flag, fixed at construction,
 * is checked in the same way by Response.containsError, getPropertyList and getErrors, so a 404
 * propstat is skipped in all three. getErrors, getPropertyLists and containsError only reflect
 * what an earlier call to read has stored.
 */
package com.obdelio.davclient;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;

/**
 * A Multistatus from RFC 2518.
 *
 */
final class Multistatus
    implements DAVResponse {
    //--------------------------------------------------------------------
    // Constants.
    //--------------------------------------------------------------------

    private static final int OK = 200;
    /**
     * The one status code that ignoreMissingProperties stops from counting as an error.
     */
    private static final int NOT_FOUND = 404;

    /**
     * Compared against in.getName() to spot optional trailing elements, whose content is either
     * skipped (error, location) or read as text (responsedescription).
     */
    private static final QName ERROR = new QName("DAV:", "error");
    private static final QName RESPONSEDESCRIPTION = new QName("DAV:", "responsedescription");
    private static final QName LOCATION = new QName("DAV:", "location");

    //--------------------------------------------------------------------
    // Nested classes.
    //--------------------------------------------------------------------

    private final class Status {
        public final int code;
        public final String message;

        public Status(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * Any code other than 200 counts as an error, so 201 or 207 would also be reported as
         * errors.
         */
        public boolean isError() {
            return (code != OK);
        }
    }

    /**
     * One propstat group: a set of properties that share one status and an optional description.
     */
    private final class Propstat {
        public final Property[] properties;
        public final Status status;
        public final String description; // may be null

        public Propstat(Property[] properties, Status status, String description) {
            this.properties = properties;
            this.status = status;
            this.description = description;
        }
    }

    /**
     * Takes one of two shapes: a single resource with its propstats, or one or more hrefs that
     * share one status. In the first shape resources and status are null; in the second, resource
     * and propstats are null, and a null resource is how the other methods tell the two apart.
     */
    private final class Response {
        public final String resource; // null if the response carries a status instead of propstats
        public final Propstat[] propstats;
        public final String[] resources;
        public final Status status;
        public final String description; // may be null

        public Response(String resource, Propstat[] propstats, String description) {
            this.resource = resource;
            this.propstats = propstats;
            resources = null;
            status = null;
            this.description = description;
        }

        public Response(String[] resources, Status status, String description) {
            this.resource = null;
            propstats = null;
            this.resources = resources;
            this.status = status;
            this.description = description;
        }

        /**
         * In the propstat shape, any propstat with an error status makes the response an error,
         * except a 404 while ignoreMissingProperties is set; in the status shape, the single
         * status decides.
         */
        public boolean containsError() {
            if (resource != null) {
                for (Propstat propstat : propstats) {
                    if (propstat.status.isError() && 
                            !(ignoreMissingProperties && propstat.status.code == NOT_FOUND)) {
                        return true;
                    }
                }
                return false;
            } else {
                return status.isError();
            }
        }

        // Returns null if this response carries no propstats.
        public PropertyList getPropertyList(boolean namesOnly) {
            if (resource == null) {
                return null;
            }

            Property[] properties;
            // The copying path runs whenever properties might be skipped or rewritten. Example:
            // propstats holding 3 and 1 properties give n = 4; if the second has status 404 and
            // 404s are ignored, j stops at 3.
            if (propstats.length > 1 || namesOnly || ignoreMissingProperties) {
                // n counts the properties of every propstat, skipped ones included, so it is an
                // upper bound; the array is trimmed afterwards.
                int n = 0;
                for (Propstat propstat : propstats) {
                    // error handling: empty propstat's!
                    if (propstat.properties != null)
                        n += propstat.properties.length;
                }
                properties = new Property[n];

                int j = 0;
                if (namesOnly) {
                    for (int i=0; i<propstats.length; ++i) {
                        if (!(ignoreMissingProperties && propstats[i].status.code == NOT_FOUND)) {
                            Property[] p = propstats[i].properties;
                            for (int k=0, len=p.length; k<len; ++k) {
                                // With namesOnly, only the name is kept and the value is set to
                                // null.
                                properties[j++] = new Property(p[k].name, null);
                            }
                        }
                    }
                } else {
                    for (int i=0; i<propstats.length; ++i) {
                        if (!(ignoreMissingProperties && propstats[i].status.code == NOT_FOUND)) {
                            Property[] p = propstats[i].properties;
                            for (int k=0, len=p.length; k<len; ++k) {
                                properties[j++] = p[k];
                            }
                        }
                    }
                }

                // Slots left unused by skipped 404 propstats are removed here, so callers get an
                // array with no null tail.
                if (j != properties.length) {
                    properties = ArrayUtil.trimToSize(properties, j);
                }
            } else {
                // Single propstat, full values and no 404 filtering: the propstat's own array is
                // handed over as is, not copied.
                Propstat propstat = propstats[0];
                properties = propstat.properties;
            }

            return new PropertyList(resource, properties);
        }
    }

    //--------------------------------------------------------------------
    // Instance variables.
    //--------------------------------------------------------------------

    public final String uriEncoding; // may be null
    /**
     * Fixed at construction; it decides whether 404 propstats count as errors and whether they
     * appear in property lists.
     */
    public final boolean ignoreMissingProperties;

    // <Response>
    private ArrayList<Response> responses = new ArrayList<Response>();

    // <responsedescription>
    private String description; // may be null
    
    // Has an error been found somewhere in responses?
    private boolean containsError;    
    
    /**
     * One DOM document is shared by every Prop.read call made while parsing this multistatus.
     */
    private Document nodeFactory = DOMUtil.createNodeFactory();

    //--------------------------------------------------------------------
    // Ctor's.
    //--------------------------------------------------------------------

    public Multistatus(String uriEncoding) {
        // Defaults to treating 404 propstats as errors.
        this(uriEncoding, false);
    }

    /**
     * @hidden
     * Internal.
     * @param ignoreMissingProperties - ignore properties having
     *   status=404.
     */
    public Multistatus(String uriEncoding, boolean ignoreMissingProperties) {
        this.uriEncoding = uriEncoding;
        this.ignoreMissingProperties = ignoreMissingProperties;
    }

    //--------------------------------------------------------------------
    // DAVResponse
    //--------------------------------------------------------------------

    @Override
    public void read(XMLStreamReader in)
        throws XMLStreamException
    {
        // Oddity: skip whitespace, comments, processing instructions and
        // any other event preceding the root element.
        while (in.next() != XMLStreamReader.START_ELEMENT) {}

        // The root must be DAV:multistatus, or require throws.
        in.require(XMLStreamReader.START_ELEMENT, "DAV:", "multistatus");

        int event;
        Response response;

        // <Response>
        while ((event = in.nextTag()) != XMLStreamReader.END_ELEMENT) {
            // Every child must be in the DAV: namespace; the first child that is not a response
            // ends the loop and is then checked as responsedescription.
            in.require(XMLStreamReader.START_ELEMENT, "DAV:", null);

            if (in.getLocalName().equals("response")) {
                response = parseResponse(in);
                responses.add(response);
                // Once an error is found the flag stays true; later responses are still parsed and
                // stored, only their check is skipped.
                if (!containsError) {
                    containsError = response.containsError();
                }
            } else {
                break;
            }
        }

        // <responsedescription>
        if (event == XMLStreamReader.START_ELEMENT) {
            // event is still START_ELEMENT only when the loop stopped at a non-response element.
            in.require(XMLStreamReader.START_ELEMENT, "DAV:", "responsedescription");
            description = in.getElementText().trim();
            in.nextTag();
        }

        // After the optional description, the reader must sit on the closing multistatus tag.
        in.require(XMLStreamReader.END_ELEMENT, null, null);
       
        // Oddity: ignore whitespace and any ignoreable event.
        while (in.next() != XMLStreamReader.END_DOCUMENT) {}
    }

    private Response parseResponse(XMLStreamReader in)
        throws XMLStreamException
    {
        ArrayList<String> resources = new ArrayList<String>();
        ArrayList<Propstat> propstats = new ArrayList<Propstat>();
        Status status = null;
        String description = null; // may be null

        // Moves to the first child, which must be an href.
        in.nextTag();
        { // parseHref()
            in.require(XMLStreamReader.START_ELEMENT, "DAV:", "href");
            resources.add(parseResource(in));
            in.nextTag();
        }

        String name;

	// <href>+ (<status> | <propstat>+) <error>? <responsedescription>? <location>?
        in.require(XMLStreamReader.START_ELEMENT, "DAV:", null);
        name = in.getLocalName();

        // A second href means the status shape, so a status element must follow the run of hrefs.
        if (name.equals("href")) {
            // Multiple consecutive <href>
            do {
                { // parseHref()
                    // The reader already sits on the next href start tag here, so its text is read
                    // directly.
                    resources.add(parseResource(in));
                    in.nextTag();
                    in.require(XMLStreamReader.START_ELEMENT, "DAV:", null);
                }
            } while (in.getLocalName().equals("href"));
            
            // The namespace is not checked here; only the local name "status" is required.
            in.require(XMLStreamReader.START_ELEMENT, null, "status");
            status = parseStatus(in);
            in.nextTag();

        } else if (name.equals("status")) {
            status = parseStatus(in);
            in.nextTag();

        } else if (name.equals("propstat")) {
            // The loop ends at the response's end tag or at the first element that is not a
            // propstat, such as error or responsedescription.
            do {
                // Every propstat is tied to the first href, the only one allowed in this shape.
                Propstat propstat = parsePropstat(in, resources.get(0));
                propstats.add(propstat);

                if (in.nextTag() == XMLStreamReader.END_ELEMENT) {
                    break;
                }

                in.require(XMLStreamReader.START_ELEMENT, "DAV:", null);
            } while (in.getLocalName().equals("propstat"));

        } else {
            // Any element other than href, status or propstat after the first href stops parsing,
            // and the exception carries the reader's location.
            String message = Msg.msg("invalidElement", "DAV:", name);
            throw new XMLStreamException(message, in.getLocation());
        }

        // <error>?
        if (in.getEventType() == XMLStreamReader.START_ELEMENT && in.getName().equals(ERROR)) {
            // Skips all content by stepping through events until the first closing DAV:error tag.
            do {
                in.next();
            } while (in.getEventType() != XMLStreamReader.END_ELEMENT ||
                    !in.getName().equals(ERROR));

            in.nextTag();
        }

        // <responsedescription>?
        if (in.getEventType() == XMLStreamReader.START_ELEMENT && in.getName().equals(RESPONSEDESCRIPTION)) {
            description = in.getElementText().trim();
            in.nextTag();
        }

        // <location>?
        if (in.getEventType() == XMLStreamReader.START_ELEMENT && in.getName().equals(LOCATION)) {
            do {
                in.next();
            } while (in.getEventType() != XMLStreamReader.END_ELEMENT ||
                    !in.getName().equals(LOCATION));

            in.nextTag();
        }

        // After the optional elements, anything other than the response's end tag makes require
        // throw.
        if (in.getEventType() != XMLStreamReader.END_ELEMENT) {
            in.require(XMLStreamReader.END_ELEMENT, null, null);
        }

        Response response;

        // A parsed status picks the status shape, even for a single href; otherwise the propstats
        // are kept under the first href.
        if (status != null) {
            response = new Response(resources.toArray(new String[resources.size()]),
                    status, description);
        } else {
            response = new Response(resources.get(0),
                    propstats.toArray(new Propstat[propstats.size()]),
                    description);
        }

        return response;
    }

    // <prop>*
    private Propstat parsePropstat(XMLStreamReader in, String resource)
        throws XMLStreamException
    {
        String description = null; // may be null

        in.nextTag();
        in.require(XMLStreamReader.START_ELEMENT, "DAV:", "prop");

        // Prop reads the property elements for this resource, using the shared node factory.
        Prop prop = new Prop(resource);
        prop.read(in, nodeFactory);
        Property[] properties = prop.getProperties();

        // The prop must be followed directly by a DAV:status element.
        in.nextTag();
        in.require(XMLStreamReader.START_ELEMENT, "DAV:", "status");
        Status status = parseStatus(in);
        in.nextTag();

        // <error>?
        if (in.getEventType() == XMLStreamReader.START_ELEMENT && in.getName().equals(ERROR)) {
            do {
                in.next();
            } while (in.getEventType() != XMLStreamReader.END_ELEMENT ||
                    !in.getName().equals(ERROR));

            in.nextTag();
        }

        // <responsedescription>?
        if (in.getEventType() == XMLStreamReader.START_ELEMENT && in.getName().equals(RESPONSEDESCRIPTION)) {
            description = in.getElementText().trim();
            in.nextTag();
        }

        // The reader must end on the propstat's closing tag so that the caller's nextTag moves
        // past it.
        in.require(XMLStreamReader.END_ELEMENT, null, null);

        return new Propstat(properties, status, description);
    }

    private String parseResource(XMLStreamReader in)
        throws XMLStreamException
    {
        // The href text is trimmed and reduced to a decoded path; if that fails, a badResourceURL
        // error is raised at the reader's location.
        String resource = in.getElementText().trim();
        String path = getResource(resource);

        if (path == null) {
            String message = Msg.msg("badResourceURL", resource);
            throw new XMLStreamException(message, in.getLocation());
        }

        return path;
    }

    // Returns null on error.
    private String getResource(String resource) {
        if (resource.startsWith("/")) {
            // href consists of an absolute path (no host and port)
            return decode(resource);
        } else {
            // href consists of an absolute URL
            try {
                URL url = URLUtil.newURL(resource);
                resource = url.getPath();
                if (resource.equals("")) {
                    // an empty path designates the root
                    resource = "/";
                }
            } catch (MalformedURLException e) { 
                // URLUtil.newURL()
                return null;
            }

            return decode(resource);
        }
    }

    private String decode(String s) {
        // Decode each path segment separately, keeping the '/' separators.
        StringTokenizer st = new StringTokenizer(s, "/", true);
        StringBuilder buf = new StringBuilder();
        String t;
        
        while (st.hasMoreTokens()) {
            if (!(t = st.nextToken()).equals("/"))
                t = URIComponent.decode(t, uriEncoding);

            buf.append(t);
        }
        
        return buf.toString();
    }

    private Status parseStatus(XMLStreamReader in)
        throws XMLStreamException
    {
        // The trimmed text is parsed by getStatus; a null result raises badStatusLine with the
        // reader's location.
        String line = in.getElementText().trim();
        Status status = getStatus(line);

        if (status == null) {
            String message = Msg.msg("badStatusLine", line);
            throw new XMLStreamException(message, in.getLocation());
        }

        return status;
    }

    // Returns null on error.
    private Status getStatus(String line) {
        int code;
        String message = null;

        // Splits on whitespace. Example: "HTTP/1.1 404 Not Found" skips the version, parses 404
        // and keeps "Not Found" as the message.
        StringTokenizer st = new StringTokenizer(line);

        if (!st.hasMoreTokens()) {
            // <status> only contains spaces
            return null;
        }
        st.nextToken(); // skip HTTP-version

        if (!st.hasMoreTokens()) {
            // <status> contains only "HTTP-Version"
            return null;
        }
        try {
            code = Integer.parseInt(st.nextToken());

            // Any value from 100 to 999 is accepted; "HTTP/1.1 42" and "HTTP/1.1 abc" both give
            // null.
            if (code < 100 || code > 999) {
                // code is "a 3-digit integer"
                return null;
            }
        } catch (NumberFormatException e) {
            // code is "a 3-digit integer"
            return null;
        }

        if (st.hasMoreTokens()) {
            // nextToken("") switches to no delimiters, so the rest of the line, inner spaces
            // included, comes back as one token; if there is no reason phrase, message stays null.
            message = st.nextToken("").trim();
        }

        return new Status(code, message);
    }

    /**
     * False until read has found an error.
     */
    public boolean containsError() {
        return containsError;
    }

    // Returns an empty array if no response contains an error.
    public DAVException.Error[] getErrors() {
        // A failing propstat adds one Error per property, using the propstat's description; a
        // failing status response adds one Error per href, with a null property name and the
        // response's description. Example: a 403 propstat holding two properties adds two entries.
        ArrayList<DAVException.Error> list = new ArrayList<DAVException.Error>();
        Response response;
        Propstat propstat;
        Status status;

        for (int i=0; i<responses.size(); ++i) {
            response = responses.get(i);

            if (response.resource != null) {
                Property[] properties;

                for (int j=0; j<response.propstats.length; ++j) {
                    propstat = response.propstats[j];
                    status = propstat.status;

                    if (status.isError() && 
                            !(ignoreMissingProperties && status.code == NOT_FOUND)) {
                        properties = propstat.properties;
                        for (int k=0; k<properties.length; ++k) {
                            list.add(new DAVException.Error(response.resource, properties[k].name,
                                        status.code, status.message, propstat.description));
                        }
                    }
                }
            } else { 
                if (response.status.isError()) {
                    status = response.status;
                    String[] resources = response.resources;
                    for (int k=0; k<resources.length; ++k) {
                        list.add(new DAVException.Error(resources[k],
                                    null,
                                    status.code,
                                    status.message,
                                    response.description));
                    }
                }
            }
        }

        return list.toArray(new DAVException.Error[list.size()]);
    }

    // Returns a PropertyList for each response carrying propstats.
    public PropertyList[] getPropertyLists() {
        // Returns full property values rather than names only.
        return getPropertyLists(false);
    }

    // Returns a PropertyList for each response carrying propstats.
    public PropertyList[] getPropertyLists(boolean namesOnly) {
        ArrayList<PropertyList> list = new ArrayList<PropertyList>();
        Response response;
        PropertyList plist;

        for (int i=0; i<responses.size(); ++i) {
            response = responses.get(i);
            // Status-shape responses return null and are left out, so the result can be shorter
            // than the number of responses.
            plist = response.getPropertyList(namesOnly);
            if (plist != null) {
                list.add(plist);
            }
        }

        return list.toArray(new PropertyList[list.size()]);
    }
}
