package com.samsung.magnet.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.samsung.magnet.R;
import com.samsung.magnet.codec.BundleCodec;
import com.samsung.magnet.connectivity.ConnectivityListener;
import com.samsung.magnet.connectivity.ConnectivityMonitor;
import com.samsung.magnet.engine.DefaultMagnetEngine;
import com.samsung.magnet.engine.MagnetChannel;
import com.samsung.magnet.engine.MagnetEngine;
import com.samsung.magnet.protocol.ProtocolConstants;
import com.samsung.magnet.protocol.ProtocolConstants.EventType;
import com.samsung.magnet.service.property.PropertyStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sole purpose of this MagnetService is to forward messages to/from the
 * P2P/Magnet network. Clients register and receive an agent id.
 */
public class MagnetService extends Service {

    /** This is the magnet engine for P2P computations */
    private MagnetEngine engine;

    /** This is the state of the Magnet */
    private boolean connected = false;

    /** this is the notifier for network connectivity events */
    private ConnectivityMonitor connectivityMonitor;

    /** flag to record "peers" observed in current network */
    private boolean peersFound = false;

    /** map of channel name to subscribers on that channel */
    private Map<String, Set<Messenger>> channelSubscribers = new ConcurrentHashMap<String, Set<Messenger>>();

    /** the local property store for this service */
    private PropertyStore propertyStore = new PropertyStore();

    /** the incrementing counter for next agent IDs */
    private int agentIdCounter = 1;

    /**
     * Target we publish for clients to send messages to MessageHandler.
     */
    final Messenger messenger = new Messenger(new MessageHandler());

    @Override
    public void onCreate() {
        try {
            Log.i("MagnetService","MagnetService onCreate() version: "+getText(R.string.VERSION));
        } catch ( RuntimeException e ){
            Log.i("MagnetService","MagnetService onCreate() no version name found");
        }

        getApplicationContext();
        engine = new DefaultMagnetEngine();
        engine.setCallback( engineCallback );

        connectivityMonitor = new ConnectivityMonitor(this);
        connectivityMonitor.setListener( connectivityListener );
        connectivityMonitor.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("MagnetService", "Called onStartCommand");
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            Log.i("MagnetService", "MagnetService onDestroy() version: "
                    + getText(R.string.VERSION));
        } catch (RuntimeException e) {
            Log.i("MagnetService", "MagnetService onDestroy() no version name found");
        }
        peersFound = false;
        resetState();

        // Remove the network monitor
        connectivityMonitor.stop();
        super.onDestroy();
    }

    /**
     * Handler of messages from clients and of events posted by the service.
     */
    final class MessageHandler extends Handler {

        @Override
        public final void handleMessage(Message msg) {
            
            Bundle data        = msg.getData();
            String notifiedTo = data.getString( "channel" );
            
            if ( notifiedTo==null || notifiedTo.isEmpty() ){
                notifiedTo = "Magnet";
            }
            

            switch (msg.what) {

            // service events: push them to subscribers
            case -3:
            case -2:
            case 2:
            case 3:
            case 10:
            case 11:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 99:
                dispatchToChannel( notifiedTo, msg);
                break;

            // sent by the client: register an agent
            case 1: {
                int version = data.getInt("sdk_version");
                boolean found = false;

                for (int target : ProtocolConstants.SDK_VERSIONS) {
                    if (version == target) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    try {
                        msg.replyTo.send(Message.obtain(null, -1));
                    } catch (RemoteException e) {
                    }
                } else {

                    addSubscriber(notifiedTo, msg.replyTo);

                    // confirm the registration with a new agent id
                    final Messenger recipient = msg.replyTo;
                    try {
                        Message confirm = Message.obtain(null, 4);
                        Bundle d = confirm.getData();
                        d.putInt("agent_id", nextAgentId());
                        confirm.setData(d);
                        recipient.send(confirm);
                    } catch (RemoteException e) {
                        removeFromAllChannels(recipient);
                    }

                    // tell the agent about the service status
                    final Messenger connected = msg.replyTo;
                    try {
                        // here we send the name of the local node, so the
                        // agent
                        // does not ask for it
                        if (MagnetService.this.connected) {
                            Message messageOut = Message.obtain(null, 2);
                            Bundle dout = messageOut.getData();
                            dout.putString("localName", engine.getLocalName());
                            messageOut.setData(dout);
                            connected.send(messageOut);
                        }
                        // let the agent know that peers are reachable
                        if (peersFound) {
                            connected.send(Message.obtain(null, 3));
                        }
                    } catch (RemoteException e) {
                        removeFromAllChannels(connected);
                    }
                }
            }
                break;

            // sent by the client: remove the agent from all its channels
            case 5: {
                ArrayList<String> channels = this.getChannelsFor(msg.replyTo);
                for (String topic : channels) {
                    removeSubscriber(topic, msg.replyTo);
                    // close the specific channel too if there are no subscribers
                    if (this.getSubscribers(topic).size() == 0 && !topic.equals("Magnet") ){
                        engine.leaveChannel( topic );
                    }
                }
            }
                break;

            // sent by the client: cancel a transfer
            case 6: {
                int tid  = data.getInt("trans_id");
                if (tid != 0) {
                    if (connected) {
                        MagnetChannel chan = engine.getChannel(notifiedTo);
                        if (chan != null) {
                            chan.cancel( tid );
                        } else {
                            // notify the agent about the erroneous
                            // cancellation
                            final Messenger agent = msg.replyTo;
                            Message failed = Message.obtain(null, 11);
                            Bundle d = failed.getData();
                            d.putInt("trans_id", tid);
                            d.putString("channel", notifiedTo);
                            d.putInt("error", -5);
                            failed.setData(d);
                            try {
                                agent.send(failed);
                            } catch (RemoteException e) {
                                removeFromAllChannels(agent);
                            }

                        }
                    }
                }
            }
                break;

            // sent by the client: list the channels of the agent
            case 7: {
                int tid = data.getInt("trans_id");
                if (tid != 0) {
                    final Messenger recipient = msg.replyTo;

                    ArrayList<String> channels = getChannelsFor(recipient);
                    if (channels != null) {
                        try {
                            Message channelMsg = Message.obtain(null,
                                    7);
                            Bundle d = channelMsg.getData();
                            d.putInt("trans_id", tid);
                            d.putStringArrayList( "channels", channels );
                            channelMsg.setData(d);
                            recipient.send(channelMsg);
                        } catch (RemoteException e) {
                            removeFromAllChannels(recipient);
                        }
                    }
                }
            }
                break;

            // sent by the client: set a local property
            case 8: {
                String pName = data.getString("prop_key");
                byte[] pValue = data.getByteArray("prop_value");

                byte[][] packet = propertyStore.set(pName, pValue);

                // send the property to all the known peers
                if (peersFound) {
                    engine.getChannel("Magnet").send(null, "PROPERTY",
                            packet);
                }
            }
                break;

            // sent by the client: read a property
            case 9: {

                int tid = data.getInt("trans_id");
                String pName = data.getString("prop_key");
                String origin = data.getString("origin");
                byte[] value = propertyStore.get(pName, origin);

                // Respond to the getProperty request
                final Messenger toProcess = msg.replyTo;
                Message res = Message.obtain(null, 9);
                Bundle d = res.getData();
                d.putInt("trans_id", tid);
                d.putString("origin", origin);
                d.putString("prop_key", pName);
                d.putByteArray("prop_value", value);
                res.setData(d);

                try {
                    toProcess.send(res);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
                break;

            // client asks to join a given channel
            case 20:
                // the default channel is handled by the service itself
                if ( notifiedTo.equals( "Magnet") ){ break; } 
                engine.joinChannel( notifiedTo );
                if ( !addSubscriber( notifiedTo, msg.replyTo) ){
                    try {
                        msg.replyTo.send( Message.obtain( msg ));
                    } catch (RemoteException e){
                        removeFromAllChannels( msg.replyTo );
                    }
                }
                break;                    
                
            // client asks to leave the given channel
            case 21:
                if ( notifiedTo.equals( "Magnet" ) ){ break; } // default channel?
                removeSubscriber( notifiedTo, msg.replyTo );
                if ( getSubscribers( notifiedTo )!=null && getSubscribers( notifiedTo ).size()==0 ) {
                    engine.leaveChannel( notifiedTo );
                }
                break;

            case 30: {
                // parse the message contents
                int tid           = data.getInt("trans_id");
                String destination = data.getString("destination");
                String type        = data.getString("type");
                String path        = data.getString("path");
                String exchange_id = data.getString("exchange_id");
                Log.d("MagnetService","sending a file t: "+type+ " p: "+path);
                
                Message result = Message.obtain(null, 10);
                Bundle d = result.getData();
                d.putInt("trans_id", tid);
                
                if (engine.getChannel(notifiedTo) == null) {
                    d.putInt("error", -5);
                } else if (!connected) {
                    d.putInt("error", -1);
                } else {
                    engine.getChannel(notifiedTo).sendFile(destination, exchange_id, type, path, tid);
                    d.putInt("error", 69);
                }
                result.setData(d);
                
                try {
                    msg.replyTo.send(result);
                } catch (RemoteException e) {
                    removeFromAllChannels( msg.replyTo );
                }
            }
                break;

            // sent by the client: send data on a channel
            case 31: {
                // this is the destination for replies
                final Messenger recipient = msg.replyTo;
                int tid = data.getInt("trans_id");
                String destination = data.getString("destination");
                String type = data.getString("type");
                byte[][] packet = BundleCodec.decode(data);

                Message result = Message.obtain(null, 10);
                Bundle d = result.getData();
                d.putInt("trans_id", tid);
                if (engine.getChannel(notifiedTo) == null) {
                    d.putInt("error", -5);
                } else if (!connected) {
                    d.putInt("error", -1);
                } else {
                    engine.getChannel(notifiedTo).send(destination, type, packet);
                }

                result.setData(d);

                try {
                    recipient.send(result);
                } catch (RemoteException e) {
                    removeFromAllChannels(recipient);
                }
            }
                break;

            // cancel a transmission
            case 40:
                if (connected) {
                    String transmission_id = msg.getData().getString("trans_id");
                    if (transmission_id != null) {
                        engine.cancelTransmission( transmission_id );
                    }
                }
                break;

            // cancel a file distribution by transmission or exchange id
            case 41:
                if (connected) {
                    String xid = msg.getData().getString("trans_id");
                    if (xid == null) {
                        xid = msg.getData().getString("exchange_id");
                        if (xid != null) {
                            engine.cancelExchange( xid );
                        }
                    } else {
                        engine.cancelTransfer( xid );
                    }
                }
                break;
                
            default:
                super.handleMessage(msg);
            }
        }

        /**
         * add the given agent as a subscriber of the given channel
         * 
         * @param channel
         * @param agent
         * @return true if the agent was added, false if the agent was already
         *         added before
         */
        private boolean addSubscriber(String channel, Messenger agent) {
            Set<Messenger> subscribers = channelSubscribers.get(channel);
            // new subscriber: add the subscriber to the list
            if (subscribers == null) {
                // need a concurrent set for removal to take place in the loop
                subscribers = Collections.newSetFromMap(new ConcurrentHashMap<Messenger, Boolean>());
            }
            boolean result = subscribers.add(agent);
            channelSubscribers.put(channel, subscribers);
            return result;
        }

        /**
         * collect the channels subscribed by an agent
         * 
         * @param agent
         * @return a list of all channels the agent subscribed to
         */
        private ArrayList<String> getChannelsFor(Messenger agent) {
            // go through channels and check who is subscribed to what channel
            ArrayList<String> result = new ArrayList<String>();
            Set<String> keys = channelSubscribers.keySet();
            for (String channel : keys) {
                Set<Messenger> subscribers = channelSubscribers.get(channel);
                if (subscribers.contains(agent)) {
                    result.add(channel);
                }
            }
            return result;
        }
        
        private Set<Messenger> getSubscribers(String channel) {
            return channelSubscribers.get(channel);
        }

        /**
         * removes an agent from all channels it took part in
         * 
         * @param agent
         *            the Messenger for the specific agent
         */
        private void removeFromAllChannels(Messenger agent) {
            for (String channel : channelSubscribers.keySet() ){
                removeSubscriber( channel, agent );
            }
        }

        /*
         * Removes a subscriber from channel. If the channel doesn't exist or
         * the subscriber was not there previously, nothing happens
         */
        private void removeSubscriber(String channel, Messenger agent) {
            Set<Messenger> subscribers = channelSubscribers.get(channel);
            if (subscribers != null) {
                subscribers.remove(agent);
                channelSubscribers.put(channel, subscribers);
            }
        }
        
        
        private void dispatchToChannel( String channel, Message msg ){
            Set<Messenger> subscribers = channelSubscribers.get( channel);
            if (subscribers == null || subscribers.size() == 0) {
                Log.d("MagnetService","Channel "+channel+" doesn't contain any registered Agent");
                return;
            }
            for ( Messenger subscriber : subscribers) {
                try {
                    subscriber.send(Message.obtain(msg));
                } catch (RemoteException e) {
                    removeFromAllChannels( subscriber );
                } 
            }            
        }
        
    }

    /**
     * Clean up internal state of the service when the network is
     * disconnected or the service is destroyed
     */
    private void resetState() {
        if (connected) {
            engine.stop();
        }
        connected = false;
        peersFound = false;
    }

    /**
     * This is the notifier for network connectivity events
     */
    private ConnectivityListener connectivityListener = new ConnectivityListener() {
        @Override
        public final void onConnected() {
            android.util.Log.d("IConnectivityNotifier", "on CONNECTED called!!");

            engine.start();
            connected = true;
        }

        @Override
        public final void onDisconnected() {
            android.util.Log.d("IConnectivityNotifier", "on DISCONNECTED called!!");

            // reset the Magnet markers
            resetState();
            peersFound = false;

            // notify the clients
            sendMessage(-2, null);
        }
    };

    /**
     * This is the notifier of all events from the Magnet Engine
     */
    MagnetEngine.EngineCallback engineCallback = new MagnetEngine.EngineCallback() {

        @Override
        public final void onChannelEvent(String name, EventType event, String channel) {
            android.util.Log.i("MagnetService", "Event " + event.toString() + " fromNode " + name + " fromChannel " + channel);
            if (event.equals(EventType.PEERS)) {
                if (!peersFound) {
                    peersFound = true;

                    engine.onPeersFound();
                    sendMessage(3, null);
                }
            } else if (event.equals(EventType.NO_PEERS)) {
                peersFound = false;
                // notify clients about loss of Magnet peers
                sendMessage(-3, null);
            } else if (event.equals(EventType.LISTENING) && connected) {
                // notify clients about the name of the local node
                Bundle dout = new Bundle();
                dout.putString( "localName", name );
                sendMessage(2, dout );
            } else {
                Bundle d = new Bundle();
                d.putString("origin", name);
                d.putString("event", event.toString());
                d.putString( "channel", channel);                
                sendMessage(99, d);
                if (event.equals(EventType.JOIN) && channel.equals("Magnet")) {
                    // whenever a peer has joined the channel we push our
                    // properties
                    byte[][] packet = propertyStore.packAll();
                    MagnetChannel thisChannel = engine.getChannel("Magnet");
                    if (thisChannel != null) {
                        thisChannel.send(null, "PROPERTIES", packet);
                    }
                }
            }
        }

        @Override
        public final void onDataReceived(String nodeId, String fromChannel, String type, byte[][] msg) {
            if (fromChannel.equals("Magnet") && type.equals("PROPERTIES")) {
                propertyStore.putRemoteProperties(nodeId, msg);
            } else if (fromChannel.equals("Magnet") && type.equals("PROPERTY")) {
                propertyStore.putRemoteProperty(nodeId, msg);
            } else {
                Log.d("MagnetService","MSG received d: "+nodeId+" c: "+fromChannel+" t: "+type);
                Bundle d = new Bundle();
                d.putString("origin",  nodeId);
                d.putString( "channel", fromChannel);
                d.putString("type",    type);
                BundleCodec.encode(msg, d);
                sendMessage(54, d);
            }
        }

        @Override
        public final void onFileReceiveStarted(String fromNode, String fromChannel, String originalName, String hash,
                String exchangeId, String type, long size, String transId) {

            Bundle d = new Bundle();
            d.putString("origin",          fromNode);
            d.putString("channel",         fromChannel);
            d.putString("originalName",    originalName);
            d.putString("hash",            hash);
            d.putString("exchange_id",     exchangeId);
            d.putString("type",            type);
            d.putLong("file_size",         size);
            d.putString("trans_id",        transId);
            sendMessage(50, d);
        }

        @Override
        public final void onFileProgress(String fromNode, String fromChannel, String originalName, String hash,
                String exchangeId, String type, long size, long offset) {

            Bundle d = new Bundle();
            d.putString("origin",          fromNode);
            d.putString("channel",         fromChannel);
            d.putString("originalName",    originalName);
            d.putString("hash",            hash);
            d.putString("exchange_id",     exchangeId);
            d.putString("type",            type);
            d.putLong("file_size",         size);
            d.putLong("offset",            offset);
            sendMessage(51, d);
        }

        @Override
        public final void onFileReceived(String fromNode, String fromChannel, String originalName, String hash,
                String exchangeId, String type, long size, String path) {

            Bundle d = new Bundle();
            d.putString("origin",          fromNode);
            d.putString("channel",         fromChannel);
            d.putString("originalName",    originalName);
            d.putString("hash",            hash);
            d.putString("exchange_id",     exchangeId);
            d.putString("type",            type);
            d.putLong("file_size",         size);
            d.putString("path",            path);
            sendMessage(52, d);
        }

        @Override
        public final void onFileFailed(String fromNode, String fromChannel, String originalName, String hash,
                String exchangeId, int error) {

            Bundle d = new Bundle();
            d.putString("origin",          fromNode);
            d.putString("channel",         fromChannel);
            d.putString("originalName",    originalName);
            d.putString("hash",            hash);
            d.putString("exchange_id",     exchangeId);
            d.putInt("error",              error);
            sendMessage(53, d);
        }

        /**
         * Called at the beginning of a file exchange when the receivers are known
         *  
         *  @param transId the transmission id of the file exchange 
         *  @param channel the channel it is issued to
         *  @param receivers the nodes targeted by the exchange
         */
        @Override
        public final void onTransferStarted(int transId, String channel, String[] receivers) {
            Bundle d = new Bundle();
            d.putInt( "trans_id", transId );
            d.putString( "channel",  channel);
            d.putStringArray("nodes", receivers);
            sendMessage( 11, d);
        }

        /** 
         * A file transfer was either finished or aborted
         * 
         * @param transId the unique transmission id of this file exchange
         * @param channel the channel it was issued to
         * @param error error code for transmission, 0 when none
         */
        @Override
        public final void onTransferCompleted(int transId, String channel, int error) {
            Bundle d = new Bundle();
            d.putInt( "trans_id", transId );
            d.putString( "channel",  channel);
            if (error != 0) {
                d.putInt("error", error);
            }

            sendMessage(10, d);
        }

    };

    /**
     * Posts a message to this service's own handler.
     * 
     * @param msg
     *            code for the message
     * @param details
     *            Bundle representing the arguments
     */
    public final void sendMessage(int msg, Bundle details) {
        Message queue = Message.obtain(null, msg);
        if (details != null) {
            queue.setData(details);
        }
        try {
            messenger.send(queue);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public final int nextAgentId() {
        return agentIdCounter++;
    }

    /**
     * Required by Android service model.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

}
