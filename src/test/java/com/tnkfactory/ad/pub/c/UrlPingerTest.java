/*
 * Checks that `UrlPinger.invokeUrl` puts the given error code in place of "[ERRORCODE]" in the
 * URL, and that it reports the HTTP status as text. A local server records the query it receives.
 * Once the server is stopped, a failed connection comes back as the exception's text, not as a
 * thrown exception.
 */
package com.tnkfactory.ad.pub.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class UrlPingerTest {
    @Test
    public void pingReportsStatusWithErrorCodeFilledIn() throws Exception {
        AtomicReference<String> query = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            query.set(exchange.getRequestURI().getQuery());
            // 204 with length -1 sends no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("HTTP ResponseCode : 204", UrlPinger.invokeUrl(base + "/imp?err=[ERRORCODE]", 7));
            // "[ERRORCODE]" with code 7 reaches the server as "err=7".
            assertEquals("err=7", query.get());
        } finally {
            server.stop(0);
        }
        // The server has stopped, so nothing listens on the port.
        assertTrue(UrlPinger.invokeUrl(base + "/imp", 0).startsWith("java.net.ConnectException"));
    }
}
