/*
 * Parses a WebDAV DAV:prop element from a StAX reader into a list of Property objects, and writes
 * such a list back out as DAV:prop. While reading, known DAV: properties get typed values: String,
 * Date, Long, Lock[], Supportedlock, Resourcetype or an href String. Any other element is loaded
 * as DOM and its children become a String or Node[] value. Each branch of read leaves state on the
 * tag after the property's end tag, so read can loop until </prop>. Date parsing uses shared
 * static SimpleDateFormat instances set to GMT, guarded by synchronized methods.
 */
package com.obdelio.davclient;

import java.lang.reflect.Array;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the resource path used when building Lock objects, and the property list that read appends
 * to and write emits.
 */
final class Prop implements DAVResponse, Constants
{
    /**
     * Parsing constructor: starts with an empty list, and resource is passed to each Lock built
     * from DAV:lockdiscovery.
     */
    public Prop(String resource)
    {
        this.resource = resource;
        this.properties = new ArrayList<Property>();
    }

    /**
     * Writing constructor: keeps the caller's list itself rather than a copy and leaves resource
     * null, so any Lock parsed afterwards would carry a null resource.
     */
    public Prop(ArrayList<Property> properties)
    {
        this.properties = properties;
    }

    public void read(XMLStreamReader reader) 
        throws XMLStreamException
    {
        // The document is passed to DOMUtil.loadElement for every property that is kept as DOM
        // nodes.
        Document document = DOMUtil.createNodeFactory();
        while (reader.next() != START_ELEMENT) {} // Skip to <DAV:prop>.
        // Throws unless the first element reached is prop in the DAV: namespace.
        reader.require(START_ELEMENT, DAV_NS, "prop");
        read(reader, document);
    }

    public void read(XMLStreamReader reader, Document document) 
        throws XMLStreamException
    {
        // Precondition: the reader is on <DAV:prop>. For an empty prop, nextTag lands on </prop>,
        // the loop body never runs and properties is left unchanged.
        int state = reader.nextTag(); // Skip START_ELEMENT <DAV:prop>.

        // At the beginning of each iteration:
        // reader is at START_ELEMENT <propertyName> or END_ELEMENT </DAV:prop>.
        while (state == START_ELEMENT) {
            String propertyNS = reader.getNamespaceURI();
            // A missing namespace becomes the empty string so the equals call below cannot throw.
            if (propertyNS == null) {
                propertyNS = "";
            }
            String propertyName = reader.getLocalName();

            Object parsedValue = null;
            // Only DAV: properties are matched against the known names; the same local name in
            // another namespace goes to the generic DOM branch.
            if (propertyNS.equals(DAV_NS)) { 
                QName qname = new QName(propertyNS, propertyName);

                // At the beginning of the following switch block, reader is 
                // at START_ELEMENT <propertyName>.
                // When leaving it, state is the tag which follows 
                // END_ELEMENT </propertyName>.
                switch (DAV.property(propertyName)) {
                case DISPLAYNAME:
                case GETCONTENTLANGUAGE:
                case GETCONTENTTYPE: // Simple PCDATA.
                case GETETAG:
                    // <!ELEMENT displayname CDATA>
                    // <!ELEMENT getcontentlanguage CDATA>
                    // <!ELEMENT getcontenttype CDATA>
                    // <!ELEMENT getetag CDATA>
                    parsedValue = reader.getElementText();
                    // getElementText leaves the reader on </propertyName>, so one nextTag reaches
                    // the next property or </prop>. Text here is kept untrimmed, unlike the dates
                    // and the length.
                    state = reader.nextTag();
                    break;

                case CREATIONDATE: // CDATA
                    {
                    // Empty text yields the epoch date. Non-empty text that parseISO8601Date
                    // cannot read yields null, which aborts parsing of the whole prop with the
                    // property name and raw text.
                    String s = reader.getElementText().trim();
                    parsedValue = creationDate(s);
                    if (parsedValue == null) {
                        throw new XMLStreamException(
                            Msg.msg("badPropertyValue", propertyName, s),
                            reader.getLocation()
                        );
                    }
                    state = reader.nextTag();
                    }
                    break;

                case GETCONTENTLENGTH: // CDATA
                    {
                    String s = reader.getElementText().trim();
                    // Example: "1024" gives 1024L and "" gives 0L, while "-5" or "12kB" give null,
                    // which raises badPropertyValue.
                    parsedValue = getContentLength(s);
                    if (parsedValue == null) {
                        throw new XMLStreamException(
                            Msg.msg("badPropertyValue", propertyName, s),
                            reader.getLocation()
                        );
                    }
                    state = reader.nextTag();
                    }
                    break;

                case GETLASTMODIFIED: // CDATA
                    {
                    String s = reader.getElementText().trim();
                    // Tries the three HTTP date forms; empty text gives the epoch date.
                    parsedValue = getLastModified(s);
                    if (parsedValue == null) {
                        throw new XMLStreamException(
                            Msg.msg("badPropertyValue", propertyName, s),
                            reader.getLocation()
                        );
                    }
                    state = reader.nextTag();
                    }
                    break;

                case LOCKDISCOVERY:
                    // <!ELEMENT DAV:lockdiscovery (activelock*)>
                    // <!ELEMENT activelock (lockscope, locktype, depth, owner?, timeout?, locktoken?)>
                    // <!ELEMENT locktoken (href)>
                    // 
                    // Also accepted:
                    // - activelock containing a lockroot.
                    // - locktoken containing several hrefs.
                    parsedValue = parseLockdiscovery(reader, document);
                    // parseLockdiscovery returns on </lockdiscovery>, so this nextTag moves past
                    // it.
                    state = reader.nextTag();
                    break;

                // The element is loaded as DOM so its full child list is kept as the value,
                // alongside a collection flag taken from its first child element.
                case RESOURCETYPE:
                    // <!ELEMENT resourcetype ...>
                    parsedValue = resourcetype(
                        DOMUtil.loadElement(reader, document)
                    );
                    // Advance only if loadElement did not leave the reader 
                    // at a tag.
                    state = reader.getEventType();
                    if (state != START_ELEMENT && state != END_ELEMENT) {
                        state = reader.nextTag(); 
                    }
                    break;

                case SUPPORTEDLOCK:
                    // <!ELEMENT supportedlock (lockentry*)>
                    // <!ELEMENT lockentry (lockscope, locktype)>
                    // <!ELEMENT lockscope (exclusive | shared)>
                    // <!ELEMENT locktype (write)>
                    parsedValue = parseSupportedlock(reader);
                    // parseSupportedlock ends on </supportedlock>; this nextTag reaches the
                    // following property or </prop>.
                    state = reader.nextTag();
                    break;
                case CHECKED_IN:
                case CHECKED_OUT:
                    // Both properties share one parser because each holds at most one href; an
                    // empty element yields "".
                    parsedValue = parseCheckedIn(reader);
                    state = reader.nextTag();
                    break;
                default:
                    // Any other property in the "DAV:" namespace.
                    // reader at START_ELEMENT <propertyName>.
                    parsedValue = propertyValue(
                        DOMUtil.loadElement(reader, document)
                    );
                    // See the comment above for the resourcetype case.
                    state = reader.getEventType();
                    if (state != START_ELEMENT && state != END_ELEMENT) {
                        state = reader.nextTag(); 
                    }
                }

                // Every DAV: property, typed or generic, is stored under its DAV: QName in
                // document order.
                properties.add(
                    new Property(qname, parsedValue)
                );
            } else {
                // Property not in the "DAV:" namespace.
                // reader at START_ELEMENT <namespaceUri:propertyName>
                Element e = DOMUtil.loadElement(reader, document);
                // Non-DAV properties keep their own namespace and local name, and their value is a
                // String, "" or Node[] as propertyValue decides.
                properties.add(property(e));
                // See the comment above for the resourcetype case.
                state = reader.getEventType();
                if (state != START_ELEMENT && state != END_ELEMENT) {
                    state = reader.nextTag(); 
                }
            }
        }
    }

    /**
     * Starts on <DAV:lockdiscovery> and returns on </lockdiscovery>, producing one Lock per
     * activelock. Missing or unknown scope, type or depth throws XMLStreamException. Timeout,
     * locktoken, owner and lockroot are optional and may come in any order after depth.
     */
    private Lock[] parseLockdiscovery(XMLStreamReader reader,
                                      Document document)
        throws XMLStreamException
    {
        int state = reader.nextTag();

        ArrayList<Lock> locks = new ArrayList<Lock>();

        while (state == START_ELEMENT) {
            // <!ELEMENT activelock (lockscope, locktype, depth, owner?, timeout?, locktoken?)>
            // <!ELEMENT locktoken (href)>

            reader.require(START_ELEMENT, DAV_NS, "activelock");

            // Defaults for optional children: seconds stays -1 without a timeout, and token and
            // owner stay null.
            int seconds = -1;
            Boolean shared = null;
            String token = null;
            String owner = null;

            // activelock/lockscope
            // activelock/locktype
            for (int i = 0; i < 2; ++i) {
                // Exactly two child elements are read here, each either lockscope or locktype in
                // either order; any other name throws.
                state = reader.nextTag();
                reader.require(START_ELEMENT, DAV_NS, null);
                String name = reader.getLocalName();
                if (name.equals("lockscope")) {
                    state = reader.nextTag();
                    reader.require(START_ELEMENT, DAV_NS, null);
                    name = reader.getLocalName();
                    if (name.equals("exclusive")) {
                        shared = Boolean.FALSE;
                    } else if (name.equals("shared")) {
                        shared = Boolean.TRUE;
                    } else {
                        throw new XMLStreamException(
                            Msg.msg("invalidElement", DAV_NS, name),
                            reader.getLocation()
                        );
                    }

                    // Skip END_ELEMENT </exclusive> or </shared>
                    state = reader.nextTag();
                    // With a null namespace and name, require only checks that the reader is on
                    // some end tag.
                    reader.require(END_ELEMENT, null, null);
                } else if (name.equals("locktype")) {
                    state = reader.nextTag();
                    reader.require(START_ELEMENT, DAV_NS, "write");

                    // Skip END_ELEMENT </write>
                    state = reader.nextTag();
                    reader.require(END_ELEMENT, null, null);
                } else {
                    throw new XMLStreamException(
                        Msg.msg("invalidElement", DAV_NS, name),
                        reader.getLocation()
                    );
                }

                // Moves past </lockscope> or </locktype>, leaving the reader ready for the next
                // sibling.
                state = reader.nextTag();
                reader.require(END_ELEMENT, null, null);
            }

            // Reached when both elements read were locktype, so no scope was given.
            if (shared == null) {
                throw new XMLStreamException(
                    Msg.msg("missingElement", "lockscope"),
                    reader.getLocation()
                );
            }

            // activelock/depth
            state = reader.nextTag();
            reader.require(START_ELEMENT, DAV_NS, "depth");
            String s = reader.getElementText().trim();
            boolean deep;
            // Only "0" and "infinity" are accepted; a depth of "1" or any other text throws
            // badElementValue.
            if (s.equals("0")) {
                deep = false;
            } else if (s.equals("infinity")) {
                deep = true;
            } else {
                throw new XMLStreamException(
                    Msg.msg("badElementValue", "depth", s),
                    reader.getLocation()
                ); 
            }
            // reader.getElementText() already skipped END_ELEMENT </depth>

            // being at END_ELEMENT </depth>
            state = reader.nextTag();
            // Loops over optional children until </activelock>; each branch must leave state on
            // the tag after its own element.
            while (state == START_ELEMENT) {
                reader.require(START_ELEMENT, DAV_NS, null);
                String name = reader.getLocalName();

                if (name.equals("owner")) {
                    Element e = DOMUtil.loadElement(reader, document);
                    owner = getTextContent(e); // Not always robust!!!
                    // Advance only if loadElement did not leave the reader 
                    // at a tag.
                    state = reader.getEventType();
                    if (state != START_ELEMENT && state != END_ELEMENT) {
                        state = reader.nextTag(); 
                    }
                } else if (name.equals("timeout")) {
                    s = reader.getElementText().trim();
                    // Example: "Second-3600" gives 3600 and "Infinite" gives 0; unknown text gives
                    // -1 and throws here.
                    seconds = timeout(s);
                    if (seconds < 0) {
                        throw new XMLStreamException(
                            Msg.msg("badElementValue", "timeout", s),
                            reader.getLocation()
                        ); 
                    }
                    // reader.getElementText() already skipped END_ELEMENT </timeout>
                    state = reader.nextTag();
                } else if (name.equals("locktoken")) {
                    state = reader.nextTag();
                    reader.require(START_ELEMENT, DAV_NS, "href");
                    token = reader.getElementText().trim();
                    // reader.getElementText() already skipped END_ELEMENT </href>
                    state = reader.nextTag();
                    // Several hrefs: only the first one is kept.
                    while (state == START_ELEMENT) {
                        // Extra hrefs must still be DAV:href; their text is read and discarded.
                        reader.require(START_ELEMENT, DAV_NS, "href");
                        reader.getElementText();
                        state = reader.nextTag();
                    }
                    // reader at END_ELEMENT </locktoken>
                    state = reader.nextTag();
                } else if (name.equals("lockroot")) {
                    // <!ELEMENT lockroot (href)>
                    // Silently ignored.
                    state = reader.nextTag();
                    reader.require(START_ELEMENT, DAV_NS, "href");
                    reader.getElementText();
                    // reader.getElementText() already skipped END_ELEMENT </href>
                    // Skip END_ELEMENT </lockroot>
                    state = reader.nextTag();
                    // This second nextTag moves from </lockroot> to the next child or to
                    // </activelock>.
                    state = reader.nextTag();
                } else {
                    throw new XMLStreamException(
                        Msg.msg("invalidElement", DAV_NS, name),
                        reader.getLocation()
                    );
                }
            }

            // shared is non-null here because of the check above; resource comes from the
            // constructor and may be null.
            locks.add(
                new Lock(resource, token, shared.booleanValue(), deep,
                         seconds, owner)
            );

            // Next <activelock> or END_ELEMENT </lockdiscovery>.
            state = reader.nextTag();
        }

        // An empty lockdiscovery yields a zero-length array, not null.
        return locks.toArray(new Lock[locks.size()]);
    }

    /**
     * Folds every lockentry into two flags, so the result only records which scopes occur.
     * Example: one exclusive entry and one shared entry give (true, true), and an empty
     * supportedlock gives (false, false). Each entry must put lockscope before locktype, and
     * locktype must be write.
     */
    private static Supportedlock parseSupportedlock(XMLStreamReader reader) 
        throws XMLStreamException
    {
        int state = reader.nextTag();

        boolean exclusive = false;
        boolean shared = false;

        while (state == START_ELEMENT) {
            // <lockentry><lockscope><exclusive|shared/></lockscope>
            //   <locktype><write/></locktype></lockentry>
            reader.require(START_ELEMENT, DAV_NS, "lockentry");

            // <lockscope>
            state = reader.nextTag();
            reader.require(START_ELEMENT, DAV_NS, "lockscope");

            // <exclusive|shared>
            state = reader.nextTag();
            reader.require(START_ELEMENT, DAV_NS, null);
            String name = reader.getLocalName();
            if (name.equals("exclusive")) {
                exclusive = true;
            } else if (name.equals("shared")) {
                shared = true;
            } else {
                throw new XMLStreamException(
                    Msg.msg("invalidElement", DAV_NS, name),
                    reader.getLocation()
                );
            }

            // </exclusive|shared>
            state = reader.nextTag();
            reader.require(END_ELEMENT, null, null);
            // </lockscope>
            state = reader.nextTag();
            reader.require(END_ELEMENT, null, null);

            // <locktype>
            state = reader.nextTag();
            reader.require(START_ELEMENT, DAV_NS, "locktype");
            // <write>
            state = reader.nextTag();
            reader.require(START_ELEMENT, DAV_NS, "write");
            // </write>
            state = reader.nextTag();
            reader.require(END_ELEMENT, null, null);
            // </locktype>
            state = reader.nextTag();
            reader.require(END_ELEMENT, null, null);
            // </lockentry> 
            state = reader.nextTag();
            // The reader must now be on </lockentry>; a lockentry with any extra child fails this
            // require.
            reader.require(END_ELEMENT, null, null);

            // Next <lockentry> or END_ELEMENT </supportedlock>.
            state = reader.nextTag();
        }

        // Now state != START_ELEMENT.
        return new Supportedlock(exclusive, shared);
    }

    /**
     * Reads the optional single DAV:href child of checked-in or checked-out and returns its text
     * untrimmed, or "" when the element is empty. It returns with the reader on the property's end
     * tag.
     */
    private static String parseCheckedIn(XMLStreamReader reader) 
        throws XMLStreamException
    {
        String href = "";

        int state = reader.nextTag();
        if (state == START_ELEMENT) {
            // <checked-in|checked-out><href>
            reader.require(START_ELEMENT, DAV_NS, "href");
            href = reader.getElementText();
            // </href></checked-in|checked-out>
            state = reader.nextTag();
        }
        // Fails if a second child follows the href.
        reader.require(END_ELEMENT, null, null);

        return href;
    }

    /**
     * Example: "" gives new Date(0), while "2006-01-03T17:32:31Z" is handed to parseISO8601Date,
     * which may return null.
     */
    private static Date creationDate(String dateTime)
    {
        if (!dateTime.equals("")) {
            return parseISO8601Date(dateTime);
        }
        return new Date(0L); // JAN_1970
    }

    private static Long getContentLength(String contentLength)
    {
        long length = -1L;
        try {
            if (contentLength.equals("")) {
                length = 0L;
            } else {
                length = Long.parseLong(contentLength);
            }
        } catch (NumberFormatException e) {}

        // Negative numbers and parse failures both leave length below zero, so null signals
        // rejection to the caller.
        return (length >= 0L) ? Long.valueOf(length) : null;
    }

    private static Date getLastModified(String dateTime)
    {
        if (!dateTime.equals("")) {
            return parseHTTPDate(dateTime);
        }
        return new Date(0L); // JAN_1970
    }

    /**
     * Maps a lock timeout value to seconds: -1 means invalid and 0 means Infinite. "Second-abc" or
     * a number outside int range throws NumberFormatException, so the result stays -1.
     */
    private static int timeout(String timeout)
    {
        int seconds = -1;

        if (timeout.startsWith("Second-")) {
            try {
                seconds = Integer.parseInt(timeout.substring("Second-".length()));
            } catch (NumberFormatException e) {}
        } else if (timeout.equals("Infinite")) {
            seconds = 0;
        }

        return seconds;
    }

    /**
     * Example: a loaded <resourcetype><D:collection/></resourcetype> gives a Node[] whose first
     * element is DAV:collection, so isCollection is true. An empty resourcetype gives "" and
     * false. The raw value is kept next to the flag.
     */
    private static Resourcetype resourcetype(Element element)
    {
        boolean isCollection = false;
        Object value = propertyValue(element);

        if (value instanceof Node[]) {
            Node[] children = (Node[])value;
            for (Node child : children) {
                if (child.getNodeType() != Node.ELEMENT_NODE) {
                    // Skip text and comment nodes; only the first element 
                    // is checked.
                    continue;
                }

                // The null check covers child elements that carry no namespace.
                String namespaceURI = child.getNamespaceURI();
                if (namespaceURI != null &&
                    namespaceURI.equals(DAV_NS) && 
                    child.getLocalName().equals("collection")) {

                    isCollection = true;
                }
                break;
            }
        }

        return new Resourcetype(isCollection, value);
    }

    private static Property property(Element element)
    {
        QName qname = propertyName(element);
        Object value = propertyValue(element);
        return new Property(qname, value);
    }

    /**
     * A null namespace is stored as "" so the QName matches those built in read for unqualified
     * elements.
     */
    private static QName propertyName(Element element)
    {
        String namespaceURI = element.getNamespaceURI();
        if (namespaceURI == null) {
            namespaceURI = "";
        }
        String localName = element.getLocalName();
        return new QName(namespaceURI, localName);
    }

    // Returns a String when the element contains a single text node,
    // "" when it is empty and a Node[] otherwise.
    private static Object propertyValue(Element element)
    {
        Object value = "";

        NodeList children = element.getChildNodes();
        int length;
        // Example: <a>x</a> gives "x", <a/> gives "", and <a> <b/> </a> gives a Node[] of three
        // nodes, whitespace text included.
        if ((length = children.getLength()) > 0) {
            Node[] nodes = new Node[length];
            for (int i = 0; i < length; ++i) {
                nodes[i] = children.item(i);
            }

            if (length == 1 && nodes[0].getNodeType() == Node.TEXT_NODE) {
                value = nodes[0].getNodeValue();
            } else {
                // May also contain whitespace text nodes.
                value = nodes;
            }
        }

        return value;
    }

    // This method is not fully robust.
    // It should only be used for fetching the value 
    // of <owner>-type elements.

    private static String getTextContent(Element element)
    {
        // Example: "  a\n    b " trims to "a\n    b", the newline becomes a space, and the run of
        // spaces collapses, giving "a b". Only newlines and spaces are normalized.
        String text = element.getTextContent(); // DOM L3
        text = text.trim().replace('\n', ' ');
        text = text.replaceAll(" {2,}", " ");
        return text;
    }

    /**
     * The HTTP date formats are shared static instances, which is why parseHTTPDate is
     * synchronized: SimpleDateFormat is not thread-safe. Locale.US keeps day and month names in
     * English.
     */
    private static final SimpleDateFormat rfc1123DateFormat 
        = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    private static final SimpleDateFormat rfc850DateFormat 
        = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US);

    private static final SimpleDateFormat asctimeDateFormat
        = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US);

    /**
     * Returns the result of the first format that parses, or null if none does. All three share
     * one ParsePosition, which a failed parse leaves at index 0.
     */
    private static synchronized Date parseHTTPDate(String dateTime)
    {
        // Tries the 3 HTTP date formats in turn, e.g.:
        // Thu, 09 Feb 2006 16:15:51 GMT

        ParsePosition pos = new ParsePosition(0);

        // RFC 1123...
        Date date = rfc1123DateFormat.parse(dateTime, pos);
        if (date == null) {
            // RFC 850/1036...
            date = rfc850DateFormat.parse(dateTime, pos);

            if (date == null) {
                // ANSI C's asctime()...
                date = asctimeDateFormat.parse(dateTime, pos);
            }
        }

        return date;
    }

    /**
     * This pattern has no zone, so the GMT zone from the static block decides the base instant
     * before any offset is applied.
     */
    private static final SimpleDateFormat iso8601DateFormat
        = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Parses the date and time up to the seconds, then handles the rest by hand: an optional
     * fraction, then Z or an offset. Returns null when any part is missing or malformed. That
     * includes a date with no zone at all, because nextToken on an empty remainder throws and is
     * caught.
     */
    private static synchronized Date parseISO8601Date(String dateTime)
    {
        // ISO 8601 date, e.g.:
        // 2006-01-03T17:32:31.435035Z
        // 2006-01-03T17:32:31.2+01:00

        ParsePosition pos = new ParsePosition(0);

        Date date = iso8601DateFormat.parse(dateTime, pos);
        if (date == null) {
            return null;
        }
        String rem = dateTime.substring(pos.getIndex());

        // Optional .fraction followed by Z or ±HH:MM.
        StringTokenizer st = new StringTokenizer(rem, "+-:", true);
        try {
            String token = st.nextToken();
            // Example: remainder ".2+01:00" splits into ".2", "+", "01", ":", "00", and 0.2 s adds
            // 200 ms. With ".435035Z" the Z is stripped, 435 ms are added (digits below a
            // millisecond are truncated) and token becomes "Z".
            if (token.startsWith(".")) {
                boolean utc = token.endsWith("Z");
                if (utc) {
                    token = token.substring(0, token.length() - 1);
                }
                double frac = Double.parseDouble(token);
                long dt = (long)(frac * 1000.0);
                date = new Date(date.getTime() + dt);
                token = utc ? "Z" : st.nextToken();
            }

            if (token.equals("+") || token.equals("-")) {
                int sign = (token.equals("-")) ? -1 : 1;

                int hours = Integer.parseInt(st.nextToken());
                if (hours < 0 || hours > 24) {
                    return null;
                }

                if (!st.nextToken().equals(":")) {
                    return null;
                }

                int minutes = Integer.parseInt(st.nextToken());
                if (minutes < 0 || minutes > 59) {
                    return null;
                }

                // Example: +01:00 gives dt = 3600000, and subtracting it turns 17:32:31 local time
                // into 16:32:31 UTC; a minus sign adds the offset instead.
                long dt = sign * (3600 * hours + 60 * minutes) * 1000;
                date = new Date(date.getTime() - dt);
            } else if (!token.equals("Z")) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        return date;
    }

    static {
        // Every format reads times as GMT, which matters most for the asctime and ISO 8601
        // patterns that carry no zone of their own.
        TimeZone tz = TimeZone.getTimeZone("GMT");
        rfc1123DateFormat.setTimeZone(tz);
        rfc850DateFormat.setTimeZone(tz);
        asctimeDateFormat.setTimeZone(tz);
        iso8601DateFormat.setTimeZone(tz);
    }

    /**
     * Returns a new array each call, so changes to it do not affect the stored list.
     */
    public Property[] getProperties()
    {
        return properties.toArray(
            new Property[properties.size()]
        );
    }

    /**
     * Writes <DAV:prop> with one child per property. A value becomes element content through
     * writeValue; a null value becomes an empty element, which is how DAV:remove lists names. The
     * asserts require a namespace-repairing writer that already has a prefix for DAV:.
     */
    public void write(XMLStreamWriter writer, 
                      DOMUtil.PrefixGenerator prefixGenerator)
        throws XMLStreamException
    {
        assert prefixGenerator != null;
        assert writer.getPrefix(DAV_NS) != null;

        Boolean namespaceRepairingMode = (Boolean)writer.getProperty(
            "javax.xml.stream.isRepairingNamespaces");
        assert namespaceRepairingMode != null && namespaceRepairingMode.booleanValue();

        writer.writeStartElement(DAV_NS, "prop");

        // All missing namespace declarations go on <prop> first, because writeNamespace is only
        // allowed right after a start tag. Each prefix is then reused by every property element.
        // getPrefix does not see a declaration until the start tag is closed, so each namespace
        // declared here is remembered to declare it only once.
        HashSet<String> declared = new HashSet<String>();
        for (Property p : properties) {
            String namespaceURI = p.name.getNamespaceURI();

            // Example: two properties in the same new namespace get one declaration. getPrefix
            // still returns null for the second, but declared.add returns false.
            if (writer.getPrefix(namespaceURI) == null && declared.add(namespaceURI)) {
                String prefix = prefixGenerator.getPrefix(namespaceURI);
                // When the generator returns no prefix, nothing is declared here for that
                // namespace.
                if (prefix != null) {
                    writer.setPrefix(prefix, namespaceURI);
                    writer.writeNamespace(prefix, namespaceURI);
                }
            }
        }

        for (Property p : properties) {
            String namespaceURI = p.name.getNamespaceURI();
            String localName = p.name.getLocalPart();

            if (p.value != null) {
                // An empty namespace is written unqualified rather than with an empty URI.
                if (namespaceURI == null || namespaceURI.length() == 0) {
                    writer.writeStartElement(localName);
                } else {
                    writer.writeStartElement(namespaceURI, localName);
                }

                writeValue(p.value, writer, null);

                writer.writeEndElement();
            } else {
                if (namespaceURI == null || namespaceURI.length() == 0) {
                    writer.writeEmptyElement(localName);
                } else {
                    writer.writeEmptyElement(namespaceURI, localName);
                }
            }
        }

        writer.writeEndElement();
    }

    private static void writeValue(Object value, XMLStreamWriter 
                                   writer, 
                                   DOMUtil.PrefixGenerator prefixGenerator)
        throws XMLStreamException
    {
        // value is never null here because write calls this only for non-null values.
        if (value.getClass().isArray()) {
            if (value instanceof Node[]) {
                Node[] nodes = (Node[])value;
                for (Node n : nodes) {
                    DOMUtil.saveNode(n, prefixGenerator, writer);
                }
            } else {
                // Other arrays are written as a space-separated list.
                int length = Array.getLength(value);
                for (int i = 0; i < length; ++i) {
                    if (i > 0) {
                        writer.writeCharacters(" ");
                    }
                    writer.writeCharacters(Array.get(value, i).toString());
                }
            }
        } else if (value instanceof Node) {
            DOMUtil.saveNode((Node)value, prefixGenerator, writer);
        } else {
            writer.writeCharacters(value.toString());
        }
    }

    /**
     * Null when the list constructor is used; it is only passed into Lock objects during read.
     */
    private String resource;
    /**
     * read appends to it in document order, and write iterates it twice.
     */
    private ArrayList<Property> properties;
}
