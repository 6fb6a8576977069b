// Stand-in for the DLNA framework's device finder (com.sec.android.allshare.DeviceFinder); outside SDK.
// It reports the devices it is told about through the static addDevice/removeDevice (the start or a test plays
// the network): every live finder answers getDevices/getDevice from that list and tells its listeners of changes.
package com.sec.android.allshare;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceFinder {

    public interface IDeviceFinderEventListener {
        void onDeviceAdded(Device.DeviceType type, Device device, ERROR error);

        void onDeviceRemoved(Device.DeviceType type, Device device, ERROR error);
    }

    private static final List<Device> sDevices = new CopyOnWriteArrayList<Device>();
    private static final List<DeviceFinder> sFinders = new CopyOnWriteArrayList<DeviceFinder>();

    private final EnumMap<Device.DeviceType, IDeviceFinderEventListener> mListeners =
            new EnumMap<Device.DeviceType, IDeviceFinderEventListener>(Device.DeviceType.class);
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    DeviceFinder() {
        sFinders.add(this);
    }

    void release() {
        sFinders.remove(this);
        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    /** A device appears on the network; each live finder tells its listener for the device's type. */
    public static void addDevice(Device device) {
        if (device == null || sDevices.contains(device)) {
            return;
        }
        sDevices.add(device);
        for (DeviceFinder finder : sFinders) {
            finder.notifyChange(device, true);
        }
    }

    /** A device leaves the network. */
    public static void removeDevice(Device device) {
        if (device != null && sDevices.remove(device)) {
            for (DeviceFinder finder : sFinders) {
                finder.notifyChange(device, false);
            }
        }
    }

    private void notifyChange(final Device device, final boolean added) {
        final IDeviceFinderEventListener listener;
        synchronized (mListeners) {
            listener = mListeners.get(device.getDeviceType());
        }
        if (listener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (added) {
                    listener.onDeviceAdded(device.getDeviceType(), device, ERROR.SUCCESS);
                } else {
                    listener.onDeviceRemoved(device.getDeviceType(), device, ERROR.SUCCESS);
                }
            }
        });
    }

    public ArrayList<Device> getDevices(Device.DeviceType type) {
        ArrayList<Device> result = new ArrayList<Device>();
        for (Device device : sDevices) {
            if (device.getDeviceType() == type) {
                result.add(device);
            }
        }
        return result;
    }

    public Device getDevice(String id, Device.DeviceType type) {
        if (id == null) {
            return null;
        }
        for (Device device : sDevices) {
            if (device.getDeviceType() == type && id.equals(device.getID())) {
                return device;
            }
        }
        return null;
    }

    public void setDeviceFinderEventListener(Device.DeviceType type, IDeviceFinderEventListener listener) {
        synchronized (mListeners) {
            if (listener == null) {
                mListeners.remove(type);
            } else {
                mListeners.put(type, listener);
            }
        }
    }

    /** Every device on the stand-in's network is already known and reported, so a new search finds nothing new. */
    public void refresh() {
    }
}
