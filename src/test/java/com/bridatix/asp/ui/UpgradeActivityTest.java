package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bridatix.asp.TestHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The upgrade screen asks the update server about the platform and opens its store page. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    @Test
    public void aNewerPlatformOpensTheStore() throws Exception {
        // the update server (update_check_url points at this machine) knows a newer platform build
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        // createContext matches by path prefix, so every request under /update reaches this
        // handler.
        server.createContext("/update", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "99999".getBytes("UTF-8");
                // The body's byte length is sent with the headers as the content length, so
                // exactly that many bytes must be written before the stream is closed.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        // start runs the handler on the server's own thread, so the activity's request is answered
        // while the test thread waits.
        server.start();
        try {
            final UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
            TestHost.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return upgrade.isFinishing();
                }
            });
            // Finishing is the only wait condition. After it, the started intent must be a VIEW of
            // the market details URI for the app's package.
            assertTrue(upgrade.isFinishing());
            Intent store = shadowOf(upgrade).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.samsung.android.sdk.samsunglink", store.getDataString());
        } finally {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
