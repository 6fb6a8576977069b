/*
 * Receives Bluetooth connection-state and message callbacks and relays each to the stored Context
 * when it is an EasySetupCallbackActivity; for any other Context the event is dropped. Every relay
 * runs inside synchronized (this), so callbacks arriving on different threads reach the activity
 * one at a time. onMessageRead also parses the message with a fresh ResponseHandler. When parsing
 * succeeds, it maps the request type through mBluetoothManager.
 */
package com.sec.android.safe.interfaces;

import android.content.Context;
import android.util.Log;

import com.sec.android.safe.bluetoothresponse.ResponseHandler;
import com.sec.android.safe.manager.BluetoothManager;
import com.sec.android.safe.manager.EasySetupCallbackActivity;

import strings.StringDecoder;

public class BluetoothCallbackHandler
{
    private BluetoothManager mBluetoothManager;
    private Context mContext;
    private final String TAG;
    
    /**
     * Stores the Context as given. Its runtime type, not the parameter type, decides whether each
     * callback is forwarded.
     */
    public BluetoothCallbackHandler(final Context context) {
        this.TAG = StringDecoder.decode("", '\u00bb');
        this.mContext = context;
    }
    
    public void onMessageDeviceName(final String deviceName) {
        synchronized (this) {
            if (this.mContext instanceof EasySetupCallbackActivity) {
                ((EasySetupCallbackActivity)this.mContext).onMessageDeviceName(deviceName);
            }
        }
    }
    
    public void onMessageRead(final String message) {
        synchronized (this) {
            if (this.mContext instanceof EasySetupCallbackActivity) {
                ((EasySetupCallbackActivity)this.mContext).onMessageRead(message);
            }
            StringDecoder.decode("", '\u009b');
            final ResponseHandler responseHandler = new ResponseHandler();
            // The message has already been forwarded to the activity, so the activity sees it even
            // when parse returns false.
            if (responseHandler.parse(message)) {
                // Without a BluetoothManager the parsed response only produces a Log.e entry, and
                // no request type lookup happens.
                if (null == this.mBluetoothManager) {
                    Log.e(StringDecoder.decode("", '\u00a3'), StringDecoder.decode("", 'O'));
                }
                else {
                    final String requestType = this.mBluetoothManager.getReqType(responseHandler.getReqType());
                    // Only a response of type 0 whose mapped request type equals the expected
                    // string reaches the device id step. requestType must be non-null here, or
                    // equals throws NullPointerException.
                    if (responseHandler.getResponseType() == 0 && requestType.equals(StringDecoder.decode("", '\u008c'))) {
                        responseHandler.getDeviceId();
                    }
                }
            }
        }
    }
    
    public void onMessageToast(final String message) {
        synchronized (this) {
            if (this.mContext instanceof EasySetupCallbackActivity) {
                ((EasySetupCallbackActivity)this.mContext).onMessageToast(message);
            }
        }
    }
    
    public void onMessageWrite(final String message) {
        synchronized (this) {
            if (this.mContext instanceof EasySetupCallbackActivity) {
                ((EasySetupCallbackActivity)this.mContext).onMessageWrite(message);
            }
        }
    }
    
    public void onRequestTimeout() {
        synchronized (this) {
            if (this.mContext instanceof EasySetupCallbackActivity) {
                ((EasySetupCallbackActivity)this.mContext).onRequestTimeout();
            }
        }
    }
    
    public void onStateConnected() {
        // The log call runs before the monitor is taken, so it is written even while another
        // callback holds the lock.
        Log.d(StringDecoder.decode("", '\u00d4'), StringDecoder.decode("", '='));
        synchronized (this) {
            if (this.mContext instanceof EasySetupCallbackActivity) {
                ((EasySetupCallbackActivity)this.mContext).onStateConnected();
            }
        }
    }
    
    public void onStateConnecting() {
        synchronized (this) {
            if (this.mContext instanceof EasySetupCallbackActivity) {
                ((EasySetupCallbackActivity)this.mContext).onStateConnecting();
            }
        }
    }
    
    public void onStateDisconnected() {
        synchronized (this) {
            if (this.mContext instanceof EasySetupCallbackActivity) {
                ((EasySetupCallbackActivity)this.mContext).onStateDisconnected();
            }
        }
    }
    
    public void onStateFailToConnect(final String message) {
        synchronized (this) {
            if (this.mContext instanceof EasySetupCallbackActivity) {
                ((EasySetupCallbackActivity)this.mContext).onStateFailToConnect(message);
            }
        }
    }
    
    public void onStateListen() {
        synchronized (this) {
            if (this.mContext instanceof EasySetupCallbackActivity) {
                ((EasySetupCallbackActivity)this.mContext).onStateListen();
            }
        }
    }
    
    public void onStateNone() {
        synchronized (this) {
            if (this.mContext instanceof EasySetupCallbackActivity) {
                ((EasySetupCallbackActivity)this.mContext).onStateNone();
            }
        }
    }
}
