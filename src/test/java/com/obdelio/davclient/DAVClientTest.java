package com.obdelio.davclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The library calls that DAVClientTool does not reach.
 */
class DAVClientTest extends ServerTestSupport
{
    @Test
    void putByteContentThenHeadGetAndDispose() throws Exception {
        DAVClient client = new DAVClient("http", "127.0.0.1", PORT, "/dav/");
        long before = System.currentTimeMillis() / 1000 * 1000;

        client.put("/dav/hello.txt",
            new ByteContent("Hello, WebDAV".getBytes(StandardCharsets.UTF_8), "text/plain"));
        assertEquals("Hello, WebDAV", read(served("dav/hello.txt")));

        HttpContent head = client.head("/dav/hello.txt");
        assertEquals("text/plain", head.getContentType());
        assertEquals(13, head.getContentLength());
        assertTrue(head.getContentDate() >= before, Long.toString(head.getContentDate()));
        head.dispose();

        HttpContent body = client.get("/dav/hello.txt");
        assertEquals("Hello, WebDAV",
            new String(body.openContent().readAllBytes(), StandardCharsets.UTF_8));
        body.dispose();

        DAVException e = assertThrows(DAVException.class, () -> client.head("/dav/nosuch"));
        assertEquals(404, e.errors[0].statusCode);

        client.dispose();
        assertThrows(IOException.class, () -> client.head("/dav/hello.txt"));
    }
}
