/*
 * Runs a small JDK HttpServer as the peer and checks that FileTransferClientPlugin.fileTransfer
 * sends a file's bytes to it with the method, url and headers given in its JSON argument. The
 * handler records the x-session header and the body and answers 201 only to PUT. The test then
 * checks the JSON result, and the error codes for a missing file and for an unparsable request
 * JSON.
 */
package com.sec.pcw.service.filetransfer;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileTransferClientPluginTest {

    /** The server hands a file transfer to the client: the file goes to the peer with the given headers. */
    @Test
    public void sendsTheFileToThePeer() throws Exception {
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        // A one-element array, because the anonymous handler can capture only effectively final
        // locals; the server thread writes into its slot.
        final String[] session = new String[1];
        // Port 0 lets the system pick a free port, which is read back when the url is built.
        HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.createContext("/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                session[0] = exchange.getRequestHeaders().getFirst("x-session");
                InputStream in = exchange.getRequestBody();
                for (int b; (b = in.read()) >= 0;) {
                    received.write(b);
                }
                // Anything but PUT gets 405, so the statusCode assertion also confirms which
                // method was sent.
                int status = "PUT".equals(exchange.getRequestMethod()) ? 201 : 405;
                // A response length of -1 tells HttpServer the response has no body.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            }
        });
        peer.start();
        try {
            File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
            Files.write(photo.toPath(), "jpeg bytes".getBytes("UTF-8"));
            String headers = new JSONObject().put("method", "PUT")
                    .put("url", "http://127.0.0.1:" + peer.getAddress().getPort() + "/upload")
                    .put("headers", new JSONObject().put("x-session", "s01")).toString();

            // The handler reads the whole body before it answers, so received is complete by the
            // time this call returns.
            JSONObject result = new JSONObject(FileTransferClientPlugin.fileTransfer("s01", headers, photo.getPath(), true));
            assertEquals(false, result.getBoolean("error"));
            assertEquals(201, result.getInt("statusCode"));
            assertEquals("jpeg bytes", received.toString("UTF-8"));
            assertEquals("s01", session[0]);

            // a file that is gone fails as a file error; broken headers as a request error
            assertEquals("22810", new JSONObject(FileTransferClientPlugin.fileTransfer("s02", headers, "/nowhere.jpg", true))
                    .getString("errorCode"));
            assertEquals("920023", new JSONObject(FileTransferClientPlugin.fileTransfer("s03", "not json", photo.getPath(), true))
                    .getString("errorCode"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            peer.stop(0);
        }
    }
}
