package com.samsung.allshare.presenter.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.samsung.allshare.presenter.LogTags;

import java.util.ArrayList;

/**
 * A client ("agent") of the mesh messaging service (com.samsung.magnet's MagnetService), spoken to
 * through its Messenger protocol: it binds, registers with its SDK version, joins channels, sends
 * data and files, and hands the service's events to a Callback on the main thread.
 */
public class MagnetAgent {
    private static final String TAG = LogTags.tagFor(MagnetAgent.class);
    public static final String SERVICE_PACKAGE = "com.samsung.magnet";
    public static final String SERVICE_CLASS = "com.samsung.magnet.service.MagnetService";

    /** Events of the service, on the main thread. */
    public interface Callback {
        /** Registered and the service is on the network; localName is this device's node. */
        void onConnected(String localName);

        /** The service lost the network (what -2) or the binding went away. */
        void onDisconnected();

        /** The service refused the SDK version (what -1). */
        void onIncompatibleVersion();

        /** The service cannot be bound. */
        void onConnectionFailed();

        /** A node joined or left a channel (what 99): event is "JOIN" or "PART" (other events too). */
        void onChannelEvent(String origin, String event, String channel);

        /** Data on a channel (what 54). */
        void onData(String origin, String channel, String type, byte[][] payload);

        /** File events on a channel: 50 started, 51 progress, 52 received (path), 53 failed. */
        void onFileEvent(int what, Bundle data);
    }

    /** Builds the intent that binds the service. */
    public static Intent serviceIntent() {
        return new Intent(SERVICE_CLASS).setClassName(SERVICE_PACKAGE, SERVICE_CLASS);
    }

    private final Context context;
    private final Callback callback;
    private Messenger service;
    private boolean bound;
    private boolean connected;
    private String localName;
    private int nextTransId = 1;

    private final Messenger incoming = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onServiceMessage(msg);
        }
    });

    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder == null) {
                Log.w(TAG, "onServiceConnected() => the messaging service gave no binder");
                callback.onConnectionFailed();
                return;
            }
            service = new Messenger(binder);
            Message register = Message.obtain(null, 1);
            register.getData().putInt("sdk_version", PresenterSession.MAGNET_SDK_VERSION);
            send(register);
        }

        public void onServiceDisconnected(ComponentName name) {
            service = null;
            if (connected) {
                connected = false;
                callback.onDisconnected();
            }
        }
    };

    public MagnetAgent(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void bind() {
        if (this.bound) {
            return;
        }
        this.bound = this.context.bindService(serviceIntent(), this.connection, Context.BIND_AUTO_CREATE);
        if (!this.bound) {
            Log.w(TAG, "bind() => the messaging service cannot be bound");
            this.callback.onConnectionFailed();
        }
    }

    public void unbind() {
        if (this.service != null) {
            send(Message.obtain(null, 5));
        }
        if (this.bound) {
            this.context.unbindService(this.connection);
        }
        this.bound = false;
        this.service = null;
        this.connected = false;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public String getLocalName() {
        return this.localName;
    }

    public void joinChannel(String channel) {
        Message msg = Message.obtain(null, 20);
        msg.getData().putString("channel", channel);
        send(msg);
    }

    public void leaveChannel(String channel) {
        Message msg = Message.obtain(null, 21);
        msg.getData().putString("channel", channel);
        send(msg);
    }

    /** Sends data on a channel to one node, or to all its nodes when destination is null. */
    public void sendData(String channel, String destination, String type, byte[][] payload) {
        Message msg = Message.obtain(null, 31);
        Bundle d = msg.getData();
        d.putInt("trans_id", this.nextTransId++);
        d.putString("channel", channel);
        d.putString("destination", destination);
        d.putString("type", type);
        encode(payload, d);
        send(msg);
    }

    public void sendFile(String channel, String destination, String type, String path, String exchangeId) {
        Message msg = Message.obtain(null, 30);
        Bundle d = msg.getData();
        d.putInt("trans_id", this.nextTransId++);
        d.putString("channel", channel);
        d.putString("destination", destination);
        d.putString("type", type);
        d.putString("path", path);
        d.putString("exchange_id", exchangeId);
        send(msg);
    }

    private void send(Message msg) {
        if (this.service == null) {
            return;
        }
        msg.replyTo = this.incoming;
        try {
            this.service.send(msg);
        } catch (RemoteException e) {
            Log.w(TAG, "send() => the messaging service is gone: " + e);
        }
    }

    final void onServiceMessage(Message msg) {
        Bundle d = msg.getData();
        switch (msg.what) {
            case -1:
                this.callback.onIncompatibleVersion();
                break;
            case -2:
                if (this.connected) {
                    this.connected = false;
                    this.callback.onDisconnected();
                }
                break;
            case 2:
                // the service names the node once it listens on the network (a first 2 may have no name)
                this.localName = d.getString("localName");
                if (this.localName != null && !this.connected) {
                    this.connected = true;
                    this.callback.onConnected(this.localName);
                }
                break;
            case 99:
                this.callback.onChannelEvent(d.getString("origin"), d.getString("event"), d.getString("channel"));
                break;
            case 54:
                this.callback.onData(d.getString("origin"), d.getString("channel"), d.getString("type"), decode(d));
                break;
            case 50:
            case 51:
            case 52:
            case 53:
                this.callback.onFileEvent(msg.what, d);
                break;
            default:
                break;
        }
    }

    /** The payload as the service's BundleCodec carries it. */
    public static void encode(byte[][] payload, Bundle d) {
        d.putInt("payload_count", payload.length);
        for (int i = 0; i < payload.length; i++) {
            d.putByteArray("payload_" + i, payload[i]);
        }
    }

    public static byte[][] decode(Bundle d) {
        byte[][] payload = new byte[d.getInt("payload_count")][];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = d.getByteArray("payload_" + i);
        }
        return payload;
    }

    /** Strings to payload parts (UTF-8) and back. */
    public static byte[][] pack(String... parts) {
        byte[][] payload = new byte[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            payload[i] = parts[i] == null ? new byte[0] : parts[i].getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
        return payload;
    }

    public static String[] unpack(byte[][] payload) {
        ArrayList<String> parts = new ArrayList<String>();
        if (payload != null) {
            for (byte[] p : payload) {
                parts.add(p == null ? "" : new String(p, java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return parts.toArray(new String[0]);
    }
}
