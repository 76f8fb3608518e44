package com.obdelio.davclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * DAVClientCLI run as a user runs it: its main in its own process, with arguments, standard
 * input and exit status.
 */
class DAVClientCLITest extends ServerTestSupport
{
    @Test
    void startShowsPromptOfTopCollectionAndQuits() throws Exception {
        Result result = cli("pwd\nq\n", Map.of(), URL);
        assertEquals(0, result.status, result.stderr);
        assertEquals("/dav/> /dav/\n/dav/> ", result.stdout);
    }

    @Test
    void lsListsFileAndSubCollection() throws Exception {
        serve("dav/docs/a.txt", "A");
        serve("dav/docs/sub/b.txt", "B");
        Result result = cli("-c", "ls docs", URL);
        assertEquals(0, result.status, result.stderr);
        assertEquals("/dav/docs/:\n  a.txt  sub/ \n", result.stdout);
    }

    @Test
    void noDAVResourceExitsWithStatus2() throws Exception {
        Result result = cli("-c", "pwd", "http://127.0.0.1:" + PORT + "/");
        assertEquals(2, result.status);
        assertTrue(result.stderr.contains(
            "Cannot create the WebDAV client: Error for resource \"/\": 404 (Not Found): " +
            "No DAV resource found."), result.stderr);
    }

    @Test
    void usageErrorsExitWithStatus1() throws Exception {
        String[][] cases = {
            {},
            { "-x", URL },
            { URL, "-a", "realm", "user" },
            { URL, URL },
            { URL, "-c" },
        };
        for (String[] args : cases) {
            Result result = cli(args);
            assertEquals(1, result.status, String.join(" ", args));
            assertTrue(result.stderr.startsWith("Usage: java -jar davclient.jar [options] URL\n"));
            assertEquals("", result.stdout);
        }
    }
}
