package com.samsung.magnet.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * An app bound to a MagnetService of its own device: each client starts its own service, so two
 * clients are two nodes of the mesh. It sends requests over the service's Messenger and collects
 * the replies (printing them when it has a name).
 */
final class MagnetClient {

    static final String ACTION = "com.samsung.magnet.service.MagnetService";

    final ServiceController<MagnetService> controller;
    final List<Message> received = new ArrayList<Message>();
    private final Messenger service;
    private final Messenger replyTo;

    /** the device is on Wi-Fi (the network the service waits for) */
    static void wifiOn() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    MagnetClient(final String name) {
        Intent intent = new Intent(ACTION);
        controller = Robolectric.buildService(MagnetService.class, intent).create();
        service = new Messenger(controller.get().onBind(intent));
        replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (name != null) {
                    System.out.println(name + " <- " + msg.what + " " + msg.getData());
                }
                received.add(Message.obtain(msg));
            }
        });
    }

    /** sends request what with the given key/value pairs (Integer, String or byte[] values; a Bundle is added whole) */
    void send(int what, Object... pairs) throws RemoteException {
        Message msg = Message.obtain(null, what);
        Bundle data = msg.getData();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof Integer) {
                data.putInt(key, (Integer) value);
            } else if (value instanceof Bundle) {
                data.putAll((Bundle) value);
            } else if (value instanceof byte[]) {
                data.putByteArray(key, (byte[]) value);
            } else {
                data.putString(key, (String) value);
            }
        }
        msg.replyTo = replyTo;
        service.send(msg);
    }

    /** waits (up to 10 s) for a message what whose data passes the test, and takes it */
    Message await(int what, Predicate<Bundle> test) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : received) {
                if (m.what == what && test.test(m.getData())) {
                    received.remove(m);
                    return m;
                }
            }
        }
        List<Integer> whats = new ArrayList<Integer>();
        for (Message m : received) {
            whats.add(m.what);
        }
        throw new AssertionError("no message " + what + " came; got " + whats);
    }

    Message await(int what) throws InterruptedException {
        return await(what, d -> true);
    }

    /** registers with the service and waits until it names the node and has found a peer */
    String register() throws Exception {
        send(1, "sdk_version", 1);
        await(4);
        String name = await(2, d -> d.getString("localName") != null).getData().getString("localName");
        await(3);
        return name;
    }
}
