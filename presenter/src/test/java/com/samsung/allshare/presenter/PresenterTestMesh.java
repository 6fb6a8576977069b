package com.samsung.allshare.presenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import com.samsung.allshare.presenter.session.MagnetAgent;
import com.samsung.magnet.service.MagnetService;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part for the presenter's tests and start: Wi-Fi up, and devices that each run the
 * mesh messaging service (an installed app on a real device; here one MagnetService per device,
 * all on this machine's in-process mesh), one of which the presenter binds at a time.
 */
public final class PresenterTestMesh {
    private static final ArrayList<ServiceController<MagnetService>> devices = new ArrayList<>();

    private PresenterTestMesh() {
    }

    public static void wifiOn() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("MeetingRoom");
        shadowOf(info).setRssi(-50);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Wi-Fi goes down; the mesh messaging services hear of it. */
    public static void wifiOff() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** A new device on the mesh, whose service the presenter binds from now on. */
    public static void newDevice() {
        ServiceController<MagnetService> device = Robolectric.buildService(MagnetService.class, MagnetAgent.serviceIntent()).create();
        devices.add(device);
        IBinder binder = device.get().onBind(MagnetAgent.serviceIntent());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(MagnetAgent.SERVICE_PACKAGE, MagnetAgent.SERVICE_CLASS), binder);
    }

    /** Takes the devices off the mesh. */
    public static void shutDown() {
        for (ServiceController<MagnetService> device : devices) {
            device.destroy();
        }
        devices.clear();
    }

    /** Runs the main thread until the condition holds (20 s at most). */
    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
