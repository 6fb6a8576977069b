/*
 * Runs a small HTTP server on the loopback interface. The constructor maps request paths to
 * handlers and builds an HttpCore HttpService that adds Date, content and connection headers to
 * responses. It then opens the server socket and starts a daemon thread that accepts connections.
 * Each accepted socket gets its own daemon thread, which serves requests on it until the
 * connection closes or fails. If the port cannot be opened, the error is logged and no requests
 * are served.
 */
package com.bridatix.asp.dws;

import android.content.Context;

import com.bridatix.asp.dws.handlers.GetSongListHandler;
import com.bridatix.asp.dws.handlers.MetadataSyncHandler;
import com.sec.pcw.util.Log;

import org.apache.http.HttpException;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This device's web server ("DWS"): it answers peers, which NTS connects to the local service port
 * (5050), with the handlers of dws.handlers - metadata sync and song lists.
 */
public class DwsManager {
    private static final String TAG = "mfl_DwsManager";

    public static final int SERVICE_PORT = 5050;

    private final HttpService httpService;

    private ServerSocket serverSocket;

    public DwsManager(Context context) {
        // Patterns ending in * match by prefix: e.g. /api/pCloud/device/media/audio/albums/12
        // reaches the ALBUM handler, and any path that begins with .../audio/songs reaches the ALL
        // handler.
        final UriHttpRequestHandlerMapper handlers = new UriHttpRequestHandlerMapper();
        handlers.register("/api/pCloud/device/metadata/sync", new MetadataSyncHandler());
        handlers.register("/api/pCloud/device/media/audio/songs*", new GetSongListHandler(GetSongListHandler.RequestType.ALL));
        handlers.register("/api/pCloud/device/media/audio/albums/*", new GetSongListHandler(GetSongListHandler.RequestType.ALBUM));
        handlers.register("/api/pCloud/device/media/audio/artists/*", new GetSongListHandler(GetSongListHandler.RequestType.ARTIST));
        handlers.register("/api/pCloud/device/media/audio/genres/*", new GetSongListHandler(GetSongListHandler.RequestType.GENRE));
        httpService = new HttpService(new ImmutableHttpProcessor(new ResponseDate(), new ResponseContent(), new ResponseConnControl()),
                DefaultConnectionReuseStrategy.INSTANCE, DefaultHttpResponseFactory.INSTANCE, handlers);
        try {
            serverSocket = new ServerSocket(SERVICE_PORT, 16, InetAddress.getByName("127.0.0.1"));
            final Thread acceptor = new Thread(new Runnable() {
                @Override
                public void run() {
                    acceptConnections();
                }
            }, TAG);
            // A daemon thread, so the acceptor does not keep the process alive.
            acceptor.setDaemon(true);
            acceptor.start();
        } catch (IOException e) {
            Log.e(TAG, "::DwsManager: cannot listen on port " + SERVICE_PORT, e);
        }
    }

    private void acceptConnections() {
        // Loops until the socket is closed; a failed accept is logged and the loop tries again
        // instead of ending.
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                final Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, TAG + "-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                Log.w(TAG, "::acceptConnections: " + e.getMessage());
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void serve(Socket socket) {
        final DefaultHttpServerConnection connection = new DefaultHttpServerConnection();
        try {
            connection.bind(socket, new BasicHttpParams());
            final HttpContext context = new BasicHttpContext();
            // Puts the connection into the request context so handlers can reach it under this
            // attribute name.
            context.setAttribute("MFL_ATTR_CONN", connection);
            // Several requests on one socket are served in turn. After each response the reuse
            // strategy decides whether the connection stays open.
            while (connection.isOpen()) {
                httpService.handleRequest(connection, context);
            }
        } catch (IOException | HttpException e) {
            Log.d(TAG, "::serve: connection ended: " + e.getMessage());
        } finally {
            try {
                // Runs on every exit path: the peer closed, a request failed or the loop ended.
                connection.shutdown();
            } catch (IOException ignored) {
            }
        }
    }
}
