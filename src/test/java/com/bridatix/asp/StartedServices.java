package com.bridatix.asp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.sync.SingleThreadedSyncManager;
import com.bridatix.asp.sync.SyncManager3;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What Android does after the app's start: it runs the media service the app started, whose sync
 * writes this phone's own device row (the data model's local device).
 */
public final class StartedServices {
    private static int startId;

    private StartedServices() {
    }

    public static void runMediaSync() throws Exception {
        Robolectric.buildService(ContentAggregatorService.class).create();
        // the first sync pass runs to its end (it also drops rows the phone's MediaStore lacks)
        SyncManager3 sync = ServiceLocator.get(SyncManager3.class);
        if (sync != null) {
            Field handler = SingleThreadedSyncManager.class.getDeclaredField("handler");
            handler.setAccessible(true);
            shadowOf(((Handler) handler.get(sync)).getLooper()).idle();
        }
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                DataModel.getInstance().getLocalDevice();
                return;
            } catch (IllegalStateException notYet) {
                Thread.sleep(50);
            }
        }
    }

    /**
     * Android creates each service the app asked for once (an implicit intent is resolved through the manifest's
     * filters) and hands it each intent; the services created so far are kept in the given map by class name.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, ServiceController<? extends Service>> runStarted(Map<String, ServiceController<? extends Service>> services)
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
                if (resolved == null && app.getPackageName().equals(intent.getPackage())) {
                    throw new AssertionError("no service of the app answers " + intent);
                }
                component = resolved == null ? null : resolved.serviceInfo.getComponentName();
            }
            if (component == null || !app.getPackageName().equals(component.getPackageName())) {
                continue; // another app's service
            }
            ServiceController<? extends Service> service = services.get(component.getClassName());
            if (service == null) {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
                service = Robolectric.buildService(cls, intent).create();
                services.put(component.getClassName(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return services;
    }
}
