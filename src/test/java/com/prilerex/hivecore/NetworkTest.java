/*
 * Runs `Network.INSTANCE.sync` against a local HttpServer with two routes: one returns a
 * gzip-compressed echo of the request body, and one returns 404 with a JSON error body. Each test
 * builds a `Request` and checks the `Response`'s result code, HTTP status and content string.
 * Together they show that a compressed 200 body is unpacked and that an error status keeps its
 * body.
 */
package com.prilerex.hivecore;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 binds a free port, read back after start to build `base`.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gzip", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                // The echo is prefixed with "echo:" and compressed, so the test expects the
                // unpacked text "echo:" plus the request JSON.
                gzip.write(("echo:" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The declared length is the compressed size.
            exchange.sendResponseHeaders(200, zipped.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zipped.toByteArray());
            }
        });
        server.createContext("/missing", exchange -> {
            byte[] body = "{\"error\":\"no such thing\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void gzipBodyOf200IsUnpacked() {
        Request request = new Request(base + "/gzip", Request.MethodType.POST);
        request.setBody("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        Response response = Network.INSTANCE.sync(request);
        assertEquals(Result.Code.Success, response.getResult().getCode());
        assertEquals(200, response.getHttpStatusCode());
        assertEquals("echo:{\"a\":1}", response.getContentString());
    }

    @Test
    public void errorStatusIsAFailureWithTheErrorBody() {
        Response response = Network.INSTANCE.sync(new Request(base + "/missing", Request.MethodType.GET));
        assertEquals(Result.Code.Failed, response.getResult().getCode());
        // A 404 is a Failed result that still carries the status and the error body.
        assertEquals(404, response.getHttpStatusCode());
        assertEquals("{\"error\":\"no such thing\"}", response.getContentString());
    }
}
