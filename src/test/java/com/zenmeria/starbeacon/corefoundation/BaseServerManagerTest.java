/*
 * Before each test, starts a JDK HttpServer on a free loopback port with three routes. /cached
 * counts its hits and marks replies cacheable, /echo returns the request body, and /missing
 * answers 404. Async results land in a one-slot box filled by into, and await idles the
 * Robolectric main looper while polling it, so a callback posted to the main thread can run.
 */
package com.zenmeria.starbeacon.corefoundation;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** JSON GET and POST against a local HTTP server, through BaseServerManager's OkHttp client and cache. */
@RunWith(RobolectricTestRunner.class)
public class BaseServerManagerTest {
    private HttpServer server;
    private String base;
    private final AtomicInteger cachedHits = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cached", ex -> {
            cachedHits.incrementAndGet();
            // max-age=600 lets a cache answer repeat requests for ten minutes, which the later
            // synchronous get depends on.
            ex.getResponseHeaders().add("Cache-Control", "max-age=600");
            // The body carries the hit count after this request, so the first call reads {"n":1}.
            reply(ex, 200, "{\"n\":" + cachedHits.get() + "}");
        });
        server.createContext("/echo", ex -> reply(ex, 200, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        server.createContext("/missing", ex -> reply(ex, 404, "{}"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        // Declaring the exact length makes HttpServer send a fixed Content-Length body instead of
        // a chunked one.
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    /** Runs the main looper until the callback has answered. */
    private static Object await(Object[] box) throws InterruptedException {
        // Up to 500 rounds of about 10 ms, roughly five seconds. Each round idles the main looper,
        // and if nothing has arrived by the end it returns null.
        for (int i = 0; i < 500 && box[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return box[0];
    }

    private static BaseServerManager.ServerCallback into(Object[] box) {
        return new BaseServerManager.ServerCallback() {
            // Both callbacks fill the same slot, so await also ends on failure, and the type of
            // box[0] shows which one ran.
            @Override public void onResponse(String response) { box[0] = response; }
            @Override public void onFailure(Exception exception) { box[0] = exception; }
        };
    }

    @Test
    public void callbacksReceiveTheBodyAndGetsUseTheCache() throws Exception {
        BaseServerManager manager = new BaseServerManager(RuntimeEnvironment.getApplication());
        Object[] got = new Object[1];
        manager.asyncGet(base + "/cached", into(got));
        assertEquals("{\"n\":1}", await(got));

        // Served from the OkHttp cache: the server sees no second request.
        assertEquals("{\"n\":1}", manager.get(base + "/cached"));
        assertEquals(1, cachedHits.get());

        Object[] posted = new Object[1];
        manager.asyncPost(base + "/echo", "{\"a\":1}", into(posted));
        assertEquals("{\"a\":1}", await(posted));
        assertEquals("{\"b\":2}", manager.post(base + "/echo", "{\"b\":2}"));
    }

    @Test
    public void aNon2xxAnswerReachesOnFailure() throws Exception {
        BaseServerManager manager = new BaseServerManager(RuntimeEnvironment.getApplication());
        Object[] got = new Object[1];
        manager.asyncGet(base + "/missing", into(got));
        // Only onFailure can put an exception in the box, so this also rules out the 404 body
        // reaching onResponse.
        assertTrue(await(got) instanceof java.io.IOException);
    }
}
