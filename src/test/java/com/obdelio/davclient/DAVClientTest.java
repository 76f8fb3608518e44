/*
 * Calls the DAVClient library directly against the test server. It puts in-memory bytes and reads
 * them back through head and get, checks the error a missing resource gives and the failure after
 * dispose, and parses Last-Modified in two threads at once.
 */
package com.obdelio.davclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.message.BasicClassicHttpResponse;
import org.junit.jupiter.api.Test;

/**
 * The library calls that DAVClientTool does not reach.
 */
class DAVClientTest extends ServerTestSupport
{
    @Test
    void putByteContentThenHeadGetAndDispose() throws Exception {
        DAVClient client = new DAVClient("http", "127.0.0.1", PORT, "/dav/");
        // Rounded down to whole seconds, because the date the server gives back carries no
        // milliseconds.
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
        // The first error held by the exception carries the 404 status of the missing path.
        assertEquals(404, e.errors[0].statusCode);

        client.dispose();
        // After dispose the client can no longer send requests, and head throws IOException.
        assertThrows(IOException.class, () -> client.head("/dav/hello.txt"));
    }

    @Test
    void contentDatesAreRightWhenReadInTwoThreads() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(2);
        // Each thread parses a different date 20000 times and counts the results that differ from
        // its expected milliseconds. Using different dates makes interference between concurrent
        // parses visible, so both counts must be 0.
        List<Future<Long>> wrong = threads.invokeAll(List.of(
            lastModified("Sun, 06 Nov 1994 08:49:37 GMT", 784111777000L),
            lastModified("Fri, 31 Dec 2027 23:59:59 GMT", 1830297599000L)));
        threads.shutdown();
        for (Future<Long> count : wrong) {
            assertEquals(0, count.get());
        }
    }

    // Counts the contents whose date is not the header's.
    private static Callable<Long> lastModified(String header, long date) {
        return () -> {
            BasicClassicHttpResponse response = new BasicClassicHttpResponse(200);
            response.addHeader("Last-Modified", header);
            long wrong = 0;
            for (int i = 0; i < 20000; ++i) {
                // Each new HttpContent wraps the same response and parses its Last-Modified header
                // again.
                if (new HttpContent(CloseableHttpResponse.adapt(response)).getContentDate() != date) {
                    ++wrong;
                }
            }
            return wrong;
        };
    }
}
