/*
 * Tests DAVClientTool's property and lock commands against the live WebDAV server of
 * ServerTestSupport. Each test places files in the served root with serve, runs commands through
 * run, which returns only what those commands printed, and compares the result with exact text or
 * with a regular expression. Failing commands are checked with execCommand, which returns false,
 * and with the "E:"-prefixed message, after output has been cleared. The lock tests use two tools
 * on one server, so one holds tokens and the other does not.
 */
package com.obdelio.davclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * propfind, proppatch, lock, locks and unlock of DAVClientTool against the Apache server.
 */
class DAVClientToolPropertiesLocksTest extends ServerTestSupport
{
    /**
     * Four-digit year, month and day, then hour, minute and second, then GMT: the same shape that
     * the formatter built in propfindAllNamesChosenAndDepths produces.
     */
    private static final String DATE = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d GMT";

    /**
     * lines("a", "b") gives "a\nb\n", so the last line also ends in a newline, as every line the
     * tool prints does.
     */
    private static String lines(String... lines) {
        return String.join("\n", lines) + "\n";
    }

    @Test
    void propfindAllNamesChosenAndDepths() throws Exception {
        serve("dav/a.txt", "AAA");
        serve("dav/col/sub/c.txt", "C");
        DAVClientTool tool = tool("UTF-8");
        // With the zone set to GMT, the z pattern letter prints GMT, so the result can be searched
        // for verbatim in the propfind output.
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));

        String all = run(tool, "propfind a.txt");
        // matches must cover the whole string, so braces are escaped and every line is listed;
        // names are padded to the width of the longest one, and the etag may carry a W/ prefix.
        assertTrue(all.matches(lines(
            "/dav/a.txt:",
            "  \\{DAV:\\}creationdate                       = " + DATE,
            "  \\{DAV:\\}getcontentlength                   = 3",
            "  \\{DAV:\\}getcontenttype                     = text/plain",
            "  \\{DAV:\\}getetag                            = (W/)?\"3-[0-9a-f]+\"",
            "  \\{DAV:\\}getlastmodified                    = " + DATE,
            "  \\{DAV:\\}lockdiscovery                      = \\[ \\]",
            "  \\{DAV:\\}resourcetype                       = ",
            "  \\{DAV:\\}supportedlock                      = exclusive shared",
            "  \\{http://apache.org/dav/props/\\}executable = F")), all);
        // Pins the printed getlastmodified to the served file's own modification time, to the
        // second.
        assertTrue(all.contains("getlastmodified                    = " +
            gmt.format(new Date(served("dav/a.txt").lastModified()))), all);
        // getp -a prints the same listing as propfind without property names.
        assertEquals(all, run(tool, "getp -a a.txt"));

        // With -n only names are printed, each still padded to the longest name's width, so
        // trailing spaces are part of the expected text.
        assertEquals(lines("/dav/a.txt:",
                           "  {DAV:}creationdate                      ",
                           "  {DAV:}getcontentlength                  ",
                           "  {DAV:}getcontenttype                    ",
                           "  {DAV:}getetag                           ",
                           "  {DAV:}getlastmodified                   ",
                           "  {DAV:}lockdiscovery                     ",
                           "  {DAV:}resourcetype                      ",
                           "  {DAV:}supportedlock                     ",
                           "  {http://apache.org/dav/props/}executable"),
                     run(tool, "propfind -n a.txt"));

        // -ns sets the namespace for the names after it; supportedlock is asked for first but
        // printed after resourcetype, and col is shown as the collection /dav/col/.
        assertEquals(lines("/dav/col/:",
                           "  {DAV:}resourcetype  = {DAV:}collection",
                           "  {DAV:}supportedlock = exclusive shared"),
                     run(tool, "getp -ns DAV: supportedlock resourcetype col"));

        String[] depths = { "-d 0", "-d 1", "-d inf" };
        // Depth 0 lists col alone, depth 1 adds its member sub, and infinity also reaches c.txt
        // inside sub.
        String[] resources = { "/dav/col/:\n", "/dav/col/:\n/dav/col/sub/:\n",
                               "/dav/col/:\n/dav/col/sub/:\n/dav/col/sub/c.txt:\n" };
        for (int i = 0; i < depths.length; ++i) {
            String out = run(tool, "propfind " + depths[i] + " -ns DAV: resourcetype col");
            // Deletes every property line, which starts with two spaces, and every blank line,
            // leaving only the resource headers.
            assertEquals(resources[i], out.replaceAll("(?m)^(  .*\n|\n)", ""), depths[i]);
        }
    }

    @Test
    void propfindPrintsAnXMLValueOnOneLine() throws Exception {
        serve("dav/a.txt", "A");
        Document factory = DOMUtil.createNodeFactory();
        Element a = factory.createElementNS("urn:x", "a");
        a.setTextContent("1");
        Element b = factory.createElementNS("urn:x", "b");
        // Stores an XML-valued property directly through DAVClient: element a with text 1, a
        // whitespace text node holding a newline, and an empty element b.
        new DAVClient("http", "127.0.0.1", PORT, "/dav/").proppatch("/dav/a.txt", new Property[] {
            new Property(new QName("urn:x", "xml"), new Node[] { a, factory.createTextNode("\n  "), b })
        });

        String out = run(tool("UTF-8"), "propfind -ns urn:x xml a.txt");
        // Namespace prefixes are matched with .* because the server's serialisation chooses them;
        // the value must appear in brackets on a single line.
        assertTrue(out.matches("/dav/a.txt:\n  \\{urn:x\\}xml = \\[ <\\?xml.*>1</.*:a>    <.*:b.*> \\]\n"),
            out);
    }

    @Test
    void proppatchSetsReadsAndRemoves() throws Exception {
        serve("dav/a.txt", "A");
        DAVClientTool tool = tool("UTF-8");

        // One setp sets both properties: the quoted 'Jane Doe' stays one argument, and -s title T1
        // adds a second set in the same namespace.
        assertEquals(lines("/dav/a.txt:",
                           "  {http://example.com/ns}author = Jane Doe",
                           "  {http://example.com/ns}title  = T1"),
                     run(tool, "setp -ns http://example.com/ns author 'Jane Doe' -s title T1 a.txt",
                               "getp -ns http://example.com/ns author title a.txt"));
        assertEquals("", run(tool, "proppatch -ns http://example.com/ns -r title a.txt"));
        // The removed title is gone while author remains; the padding width follows the longer
        // names of the full listing.
        assertTrue(run(tool, "propfind a.txt").contains("author            = Jane Doe\n"));
        // Asking for a property that no longer exists makes the command fail.
        assertFalse(tool.execCommand("getp -ns http://example.com/ns title a.txt"));

        // execCommand does not clear output as run does, so it is emptied here to compare only
        // this command's message.
        output.setLength(0);
        // A name that starts with a digit is rejected, and the message names the bad property.
        assertFalse(tool.execCommand("setp -ns urn:x 1bad v a.txt"));
        assertEquals("E:java.lang.IllegalArgumentException: Bad property name \"1bad\".\n",
                     output.toString());
    }

    /**
     * Returns the first opaquelocktoken in the printed text; if there is none, the assertion fails
     * and shows the text.
     */
    private static String token(String lockdiscovery) {
        Matcher m = Pattern.compile("opaquelocktoken:[0-9a-f-]+").matcher(lockdiscovery);
        assertTrue(m.find(), lockdiscovery);
        return m.group();
    }

    @Test
    void lockListRenewAndMarker() throws Exception {
        serve("dav/a.txt", "A");
        serve("dav/b.txt", "B");
        serve("dav/col/c.txt", "C");
        DAVClientTool tool = tool("UTF-8");

        // The type letter is x for a plain lock, s for -s and X for -d; locks taken without -t
        // list -1, and col lists the 600 given with -t.
        assertEquals(lines("  /dav/a.txt  x   -1",
                           "  /dav/b.txt  s   -1",
                           "  /dav/col/   X  600"),
                     run(tool, "lock a.txt", "lock -s b.txt", "lock -d -t 600 col", "locks -l"));
        assertTrue(run(tool, "ls -l").matches(lines("/dav/:",
            "x  a.txt  1  .*", "s  b.txt  1  .*", "X  col/   0  .*")));
        // The lock owner that the server reports is the local user name.
        assertTrue(run(tool, "propfind -ns DAV: lockdiscovery a.txt").matches(
            "/dav/a.txt:\n  \\{DAV:\\}lockdiscovery = \\[ \\( /dav/a.txt opaquelocktoken:\\S+ \\( " +
            Pattern.quote(System.getProperty("user.name")) + " \\) \\) \\]\n"));

        String renewed = run(tool, "lock -r -t 300 col", "locks -l");
        // Captures the seconds left on col's lock; the server counts down between the renewal and
        // the listing, so any value in (200, 300] is accepted.
        int timeout = Integer.parseInt(renewed.replaceAll("(?s).*/dav/col/   X\\s+(\\d+)\n", "$1"));
        assertTrue(timeout > 200 && timeout <= 300, renewed);

        output.setLength(0);
        // Renewing a resource without a lock fails; c.txt resolves against /dav/, not col, hence
        // "/dav/c.txt".
        assertFalse(tool.execCommand("lock -r c.txt"));
        assertEquals("E:java.lang.IllegalArgumentException: \"/dav/c.txt\" is not locked.\n",
                     output.toString());
    }

    @Test
    void lockHolderWritesOthersAreRefusedAdoptAndUnlock() throws Exception {
        serve("dav/a.txt", "A");
        serve("dav/b.txt", "B");
        serve("dav/col/c.txt", "C");
        Files.writeString(new File(localDir, "x.txt").toPath(), "X");
        DAVClientTool holder = tool("UTF-8");
        DAVClientTool other = tool("UTF-8");
        // holder now has the tokens for a.txt, b.txt and col; other has none.
        run(holder, "lock a.txt", "lock -s b.txt", "lock -d col");

        output.setLength(0);
        assertFalse(other.execCommand("put x.txt a.txt"));
        assertEquals("E:com.obdelio.davclient.DAVException: Error for resource \"/dav/a.txt\": " +
                     "423 (Locked)\n", output.toString());
        // Each command touches a resource locked by holder: the shared lock on b.txt, the -d lock
        // on col or the lock on a.txt.
        for (String command : new String[] { "rm b.txt", "put x.txt col/new.txt",
                                             "setp -ns urn:x k v a.txt", "cp b.txt col" }) {
            assertFalse(other.execCommand(command), command);
        }
        // None of the refused commands changed the server's files.
        assertEquals("A", read(served("dav/a.txt")));
        assertEquals("[c.txt]", java.util.Arrays.toString(served("dav/col").list()));
        // The holder submits its tokens, so writes, copies, moves and deletes inside the locked
        // resources succeed.
        assertEquals("", run(holder, "put x.txt a.txt", "put x.txt col/new.txt",
                                     "setp -ns urn:x k v a.txt", "cp b.txt col",
                                     "mv col/new.txt col/moved.txt", "delete col/b.txt"));
        assertEquals("X", read(served("dav/a.txt")));
        assertEquals("X", read(served("dav/col/moved.txt")));

        // Adopted from the server's lockdiscovery, the lock lets the other client write.
        assertEquals("  /dav/b.txt  s  -1\n", run(other, "locks -a b.txt", "locks -l"));
        // After the put succeeds with the adopted lock, locks -r drops it from the list, so locks
        // -l prints nothing.
        assertEquals("", run(other, "put x.txt b.txt", "locks -r b.txt", "locks -l"));
        assertEquals("X", read(served("dav/b.txt")));

        // The token is read from the server through holder, then given to other explicitly.
        String token = token(run(holder, "getp -ns DAV: lockdiscovery col"));
        assertEquals(lines("/dav/col/:", "  {DAV:}lockdiscovery = [ ]"),
                     run(other, "unlock -t " + token + " col", "getp -ns DAV: lockdiscovery col"));
        // Without the token, other cannot unlock a.txt.
        assertFalse(other.execCommand("unlock a.txt"));
        assertEquals(lines("/dav/a.txt:", "  {DAV:}lockdiscovery = [ ]"),
                     run(holder, "unlock a.txt", "getp -ns DAV: lockdiscovery a.txt"));
    }

    @Test
    void multistatusSkipsTheHrefsOfErrorAndLocation() throws Exception {
        // Each response holds a second href, one under error and one under location; only each
        // response's own href must become the resource.
        String xml = "<D:multistatus xmlns:D=\"DAV:\"><D:response><D:href>/dav/col/a.txt</D:href>" +
            "<D:status>HTTP/1.1 423 Locked</D:status><D:error><D:lock-token-submitted>" +
            "<D:href>/dav/col/</D:href></D:lock-token-submitted></D:error></D:response>" +
            "<D:response><D:href>/dav/old/</D:href><D:status>HTTP/1.1 301 Moved</D:status>" +
            "<D:location><D:href>http://127.0.0.1/dav/new/</D:href></D:location></D:response>" +
            "</D:multistatus>";
        Multistatus multistatus = new Multistatus("UTF-8");
        multistatus.read(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml)));
        StringBuilder errors = new StringBuilder();
        for (DAVException.Error error : multistatus.getErrors()) {
            errors.append(error.resource + " " + error.property + " " + error.statusCode + "\n");
        }
        // property is null because each status belongs to the whole response, and the code comes
        // from the status line.
        assertEquals(lines("/dav/col/a.txt null 423", "/dav/old/ null 301"), errors.toString());
    }
}
