package com.sec.pcw.service.allshare;

import android.os.ConditionVariable;
import android.os.Looper;

import com.sec.android.allshare.Device;
import com.sec.android.allshare.DeviceFinder;
import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.ServiceConnector;
import com.sec.android.allshare.ServiceProvider;
import com.sec.pcw.util.DLNAUtils;

import java.util.ArrayList;

/**
 * The plugins' link to the AllShare (DLNA) framework: connects once (waiting up to 5 s off the main thread) and
 * answers device look-ups from the framework's device finder.
 */
public class AllShareHelper {
    private static volatile ServiceProvider provider;

    public static synchronized boolean connect() {
        if (provider != null) {
            return true;
        }
        final ConditionVariable created = new ConditionVariable();
        ERROR error = ServiceConnector.createServiceProvider(DLNAUtils.getContext(), new ServiceConnector.IServiceConnectEventListener() {
            @Override
            public void onCreated(ServiceProvider serviceProvider, ServiceConnector.ServiceState state) {
                provider = serviceProvider;
                created.open();
            }

            @Override
            public void onDeleted(ServiceProvider serviceProvider) {
                provider = null;
            }
        });
        if (error == ERROR.SUCCESS && Looper.myLooper() != Looper.getMainLooper()) {
            created.block(5000);
        }
        return provider != null;
    }

    public static boolean isServiceRunning() {
        return connect();
    }

    public static DeviceFinder getDeviceFinder() {
        return connect() ? provider.getDeviceFinder() : null;
    }

    public static ArrayList<Device> getDevices(Device.DeviceType type) {
        DeviceFinder finder = getDeviceFinder();
        return finder == null ? new ArrayList<Device>() : finder.getDevices(type);
    }

    public static void refreshDevices(Device.DeviceType type) {
        DeviceFinder finder = getDeviceFinder();
        if (finder != null) {
            finder.refresh();
        }
    }

    public static Device findDevice(DeviceFinder finder, Device.DeviceType type, String id) {
        return finder == null || id == null ? null : finder.getDevice(id, type);
    }

    /** The renderers the framework knows, or null without the framework. */
    public static Object getFrameworkDeviceList() {
        return getDeviceFinder() == null ? null : getDevices(Device.DeviceType.DEVICE_AVPLAYER);
    }

    /** The framework's id (UDN) of the renderer given by id or IP address, or null when none is known. */
    public static String resolveDevice(String deviceId) {
        if (deviceId == null) {
            return null;
        }
        for (Device device : getDevices(Device.DeviceType.DEVICE_AVPLAYER)) {
            if (deviceId.equals(device.getID()) || deviceId.equals(device.getIPAddress())) {
                return device.getID();
            }
        }
        return null;
    }
}
