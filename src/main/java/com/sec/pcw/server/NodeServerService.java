/*
 * Runs a long-lived Android service that starts a native server on one background thread and
 * reports its state to bound clients. On first launch, and whenever the installed versionCode
 * differs from the stored one, that thread copies the bundled assets into app storage and unpacks
 * a root assets.zip. It then loads the native libraries listed in resources and passes the path of
 * server/server.js to the native startServer call. Each notify method reports state to the
 * StateListener callbacks registered through the bound stub. The static instance, set in onCreate,
 * is what the static helpers and shared-preference accessors read, so they depend on onCreate
 * having run. Once notifyRunning marks the server RUNNING, the connection data from the start
 * intent is posted to a local HTTP endpoint.
 */
package com.sec.pcw.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.sec.pcw.R;
import com.sec.pcw.util.ConnectionDataUtil;
import com.sec.pcw.util.Logger;
import com.sec.pcw.notification.ServerNotifier;
import com.sec.pcw.notification.TransferNotifier;
import com.sec.pcw.notification.ConnectionNotifier;
import com.sec.pcw.server.event.EventDispatcher;
import com.sec.pcw.server.event.EventManager;
import com.sec.pcw.server.event.EventReceiverManager;
import com.sec.pcw.service.dlna.DlnaWrapper;
import com.sec.pcw.service.push.HttpRequestHelper;
import com.sec.pcw.service.push.PushRegistrar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NodeServerService extends Service {

    private static final String TAG = NodeServerService.class.getSimpleName();

    /**
     * Set in onCreate and not cleared in this class. copyAssetsToFS and unzip dereference it
     * without a null check; the preference loaders return defaults when it is null.
     */
    private static NodeServerService instance;

    /**
     * One of "STOP", "STARTING", "FILE_COPYING" or "RUNNING". It is written by the service, the
     * server thread and notifyRunning without taking stateLock. startServerThread reads it to
     * decide whether a repeated start should re-announce the server.
     */
    private static String serverState = "STOP";

    private NotificationManager m_NotificationManager;
    /**
     * A single Thread object for the life of the service. Thread.start succeeds only once, so any
     * later start throws, and startServerThread relies on that.
     */
    private final ServerThread serverThread = new ServerThread();

    static final RemoteCallbackList<StateListener> callbacks = new RemoteCallbackList<StateListener>();

    /**
     * Each notify method has its own lock. This keeps one beginBroadcast/finishBroadcast pair of
     * that kind from overlapping another of the same kind.
     */
    private static final Object stateLock = new Object();
    private static final Object progressLock = new Object();
    private static final Object completeLock = new Object();
    /**
     * The "Connection" string extra from the most recent start intent that was not null. The
     * thread started by sendConnectionRequest reads it when it runs, and sends nothing while it is
     * null.
     */
    private String connectionData = null;

    /**
     * These match Service.startForeground(int, Notification) and stopForeground(boolean) so the
     * methods can be looked up reflectively. When the lookup fails, foreground promotion is
     * skipped.
     */
    private static final Class[] startForegroundParamTypes = new Class[] {
        int.class, Notification.class
    };

    private static final Class[] stopForegroundParamTypes = new Class[] {
        boolean.class
    };

    private static boolean active = false;

    private Method startForegroundMethod;
    private Method stopForegroundMethod;
    /**
     * These argument arrays are reused for each reflective invoke instead of being allocated per
     * call.
     */
    private Object[] startForegroundArgs = new Object[2];
    private Object[] stopForegroundArgs = new Object[1];

    private String networkType = "wifi";

    @Override
    public void onCreate() {
        // This is assigned first, because loadMediaDbRevision below and the server thread both
        // reach the service through instance.
        instance = this;

        this.m_NotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // getMethod finds public methods, including inherited ones. If either method is missing,
        // both references are nulled and the service runs without foreground promotion.
        try {
            this.startForegroundMethod =
                getClass().getMethod("startForeground", startForegroundParamTypes);
            this.stopForegroundMethod =
                getClass().getMethod("stopForeground", stopForegroundParamTypes);
        } catch (NoSuchMethodException e) {
            this.startForegroundMethod = null;
            this.stopForegroundMethod = null;
        }

        EventManager.getInstance();

        final EventReceiverManager eventReceiverManager = EventReceiverManager.getInstance();
        final BroadcastReceiver receiver = eventReceiverManager.getReceiver();

        final Collection<IntentFilter> intentFilters = eventReceiverManager.getIntentFilters();
        // The manager is initialised with this service before its one receiver is registered once
        // per filter. onDestroy undoes this with a single unregisterReceiver.
        eventReceiverManager.init(this);
        for (IntentFilter eachFilter : intentFilters) {
            registerReceiver(receiver, eachFilter);
        }

        EventManager.getInstance();

        EventDispatcher.getInstance().attach(this);

        // A stored value of 0 means no revision yet. The first run stores the current time in
        // milliseconds, and later runs keep that value. Example: the first start at 1700000000000
        // ms stores it, and restarts read it back non-zero and skip this block.
        if (loadMediaDbRevision() == 0) {
            long mediaDbRevision = System.currentTimeMillis();

            if (instance == null) {
                Logger.info(TAG, "NodeServerService instance is null");
            } else {
                // MODE_MULTI_PROCESS is used for every access to this preference file in the
                // class. commit writes it synchronously before onCreate continues.
                SharedPreferences pref =
                    instance.getSharedPreferences("pcw_preferece",
                            Context.MODE_MULTI_PROCESS);

                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("mediaDbRevision", mediaDbRevision);

                editor.commit();
            }
        }

        @SuppressWarnings("deprecation")
        Notification notification = new Notification();

        // The string resource id doubles as the foreground notification id, and an empty
        // Notification is attached. If the invoke fails, that is only logged and the server thread
        // still starts.
        if (this.startForegroundMethod != null) {
            this.startForegroundArgs[0] = Integer.valueOf(R.string.server_service_started);
            this.startForegroundArgs[1] = notification;

            try {
                this.startForegroundMethod.invoke(this, this.startForegroundArgs);
            } catch (InvocationTargetException e) {
                Logger.warn(TAG, "Unable to invoke startForeground");
            } catch (IllegalAccessException e) {
                Logger.warn(TAG, "Unable to invoke startForeground");
            }
        }

        // This is the first start of the thread, which is why onStartCommand skips startId 1.
        startServerThread();
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Logger.info(TAG, "onStartCommand startId:" + startId);

        // A restart with a null intent keeps the previous connectionData. A non-null intent
        // without the extra sets it to null.
        if (intent != null) {
            connectionData = intent.getStringExtra("Connection");
        }

        // the first start already launched the server thread in onCreate
        if (startId != 1) {
            // On a thread that is already started this throws inside startServerThread. If the
            // server is RUNNING, the new connection data is then re-sent.
            startServerThread();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.error(TAG, "onBind");
        // The stub is returned only when the bind action equals the interface's class name; any
        // other action gets null, so that bind is refused.
        return RemoteServiceInterface.class.getName().equals(intent.getAction()) ? binder : null;
    }

    /**
     * Null listeners are ignored. RemoteCallbackList drops a listener by itself when its process
     * dies.
     */
    private final RemoteServiceInterface.RemoteServiceStub binder = new RemoteServiceInterface.RemoteServiceStub() {
        @Override
        public final void registerCallback(StateListener listener) throws RemoteException {
            if (listener != null) {
                callbacks.register(listener);
            }
        }

        @Override
        public final void unregisterCallback(StateListener listener) throws RemoteException {
            if (listener != null)
                callbacks.unregister(listener);
        }
    };

    /**
     * This mutates the caller's intent by clearing only FLAG_ACTIVITY_NEW_TASK, then wraps it as
     * the "intent" extra of a DELEGATE broadcast. Example: flags 0x10000004 become 0x00000004.
     */
    public final void sendDelegateIntent(Intent intent) {
        final Intent delegateIntent = new Intent("com.sec.pcw.hybrid.DELEGATE");

        intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
        delegateIntent.putExtra("intent", intent);

        sendBroadcast(delegateIntent);
        Logger.error("intent", "send intent");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.error(TAG, "onDestroy");

        // The state is reset and notifications cancelled before the event wiring is torn down.
        serverState = "STOP";
        ServerNotifier.getInstance().cancel();
        ConnectionNotifier.getInstance().cancel();
        TransferNotifier.getInstance().cancel();
        DlnaWrapper.stop();
        EventManager.getInstance();

        unregisterReceiver(EventReceiverManager.getInstance().getReceiver());

        EventManager.getInstance();
        EventDispatcher.getInstance().detach();

        // The Handler is bound to the thread running onDestroy. One second later it broadcasts
        // STOP and kills this process, which ends the native server and every thread in it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(new Intent("com.sec.pcw.server.STOP"));
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 1000);
    }

    public static NodeServerService getInstance() {
        return instance;
    }

    /**
     * Only values from 1 to Thread.MAX_PRIORITY (10) are accepted, and anything else returns
     * false. ServerThread.run sets itself to MAX_PRIORITY when it begins, which overrides any
     * value set before then.
     */
    synchronized public final boolean setThreadPriority(int priority) {
        if (priority <= 0 || priority > Thread.MAX_PRIORITY)
            return false;
        serverThread.setPriority(priority);
        return true;
    }

    final private class ServerThread extends Thread {
        @Override
        public final void run() {
            Logger.info(TAG, "ServerThread run");

            // run goes in order: register push, refresh the assets if the version changed, load
            // the libraries, then hand control to the native server.
            serverState = "STARTING";

            setName("NodeServerThread");
            setPriority(MAX_PRIORITY);

            PushRegistrar helper = new PushRegistrar(getInstance());
            helper.register(getInstance());

            // version stays 0 if the package lookup fails. The stored default is -1, so that case
            // still triggers a copy.
            int version = 0;
            try {
                version = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Assets are copied only when versionCode differs from the stored one. The new version
            // is saved only once copyAssetsToFS has got through every asset.
            if (version != loadPreferencesVersion()) {
                // The copy step has its own state and broadcast. The state returns to STARTING
                // whether or not the copy succeeded.
                serverState = "FILE_COPYING";

                sendBroadcast(new Intent("com.sec.pcw.server.FILE_COPYING"));

                Logger.info(TAG, "Update Script!");
                if (copyAssetsToFS()) {
                    savePreferencesVersion();
                }

                serverState = "STARTING";
            }

            sendBroadcast(new Intent("com.sec.pcw.server.STARTING"));

            // Entries in R.array.library are short names resolved by System.loadLibrary, while
            // entries in R.array.node go to System.load as full paths. A load failure throws an
            // Error and ends this thread before startServer.
            String[] libraryList = instance.getResources().getStringArray(R.array.library);
            for (int i = 0; i < libraryList.length; i++) {
                System.loadLibrary(libraryList[i]);
                notifyProgress(2, "LOADING", libraryList[i]);
            }

            String[] nodeList = instance.getResources().getStringArray(R.array.node);
            for (int i = 0; i < nodeList.length; i++) {
                System.load(nodeList[i]);
                notifyProgress(2, "LOADING", nodeList[i]);
            }

            // The script path is under getFilesDir(), where copyAssetsToFS and unzip place files.
            // The native call's return value is not used.
            startServer(new File(getFilesDir(), "server/server.js").getPath());
        }
    }

    /**
     * Returns true only on the first call. Later calls fail in Thread.start; if the server is
     * RUNNING, they broadcast ACTIVE and re-send the connection data. Before RUNNING they do
     * nothing, and notifyRunning sends the data later.
     */
    private boolean startServerThread() {
        boolean serviceStarted = false;
        try {
            serverThread.start();
            serviceStarted = true;
        } catch (Exception e) {
            if ("RUNNING".equals(serverState)) {
                sendBroadcast(new Intent("com.sec.pcw.server.ACTIVE"));
                sendConnectionRequest();
            }
        }
        return serviceStarted;
    }

    public final void notifyRunning(String pid) {
        // The state is set before listeners are told, so a startServerThread call racing with this
        // sees RUNNING.
        serverState = "RUNNING";
        synchronized (NodeServerService.stateLock) {
            // beginBroadcast returns the listener count at this moment and must be paired with
            // finishBroadcast. A RemoteException from one listener is logged and the rest are
            // still called.
            int cointBroadcast = callbacks.beginBroadcast();
            for (int i = 0; i < cointBroadcast; i++) {
                try {
                    callbacks.getBroadcastItem(i).onRunning(pid);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            callbacks.finishBroadcast();
        }

        sendBroadcast(new Intent("com.sec.pcw.server.START"));
        sendConnectionRequest();
    }

    private void sendConnectionRequest() {
        // The HTTP POST runs on its own thread, so the caller is never blocked by the local
        // request.
        new Thread(new Runnable() {
            @Override
            public final void run()
            {
                if (null != connectionData) {
                    Logger.warn(TAG, "rconnectionData is " + connectionData);
                    // A null body from ConnectionDataUtil is sent as an empty body. The target is
                    // the loopback address on port 16716.
                    String body = ConnectionDataUtil.toRequestBody(connectionData);
                    if (null == body) {
                        body = "";
                    }

                    String request = "http://127.0.0.1:" + 16716 + "/api/pCloud/device/connection";

                    String response = HttpRequestHelper.sendPost(request, body, "application/json");
                    if (null == response) {
                        response = "";
                    }
                    Logger.info(TAG, "requestHttpToLocal response : " + response);
                } else {
                    Logger.warn(TAG, "rconnectionData is null");
                }
            }
        }).start();
    }

    /**
     * This is static, so it works before any binding; with no registered listeners the loop runs
     * zero times. In this class type 2 is used with the extras "LOADING" and "COPYING".
     */
    public static void notifyProgress(int type, String extras, String progress) {
        synchronized (NodeServerService.progressLock) {
            int cointBroadcast = callbacks.beginBroadcast();
            for (int i = 0; i < cointBroadcast; i++) {
                try {
                    callbacks.getBroadcastItem(i).onProgress(type, extras, progress);
                } catch (RemoteException e) {
                    e.printStackTrace();

                }
            }
            callbacks.finishBroadcast();
        }
    }

    /**
     * This follows the same broadcast pattern as notifyProgress, under its own lock.
     */
    public static void notifyFinished() {
        synchronized (NodeServerService.completeLock) {
            int countBroadcast = callbacks.beginBroadcast();
            for (int i = 0; i < countBroadcast; i++) {
                try {
                    callbacks.getBroadcastItem(i).onFinished();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            callbacks.finishBroadcast();
        }
    }

    private static native String startServer(String serverJsPath);

    /**
     * Breadth-first walk of the assets tree, starting from the root "". Each file is copied to the
     * same relative path under getFilesDir(). Names without '.' are queued as directories, and the
     * listed names are skipped. A root assets.zip is afterwards extracted into getFilesDir() and
     * deleted. instance must be set. Returns false if an asset failed to copy or the walk broke off.
     */
    public static boolean copyAssetsToFS() {
        Logger.info("hosup_copy_time", "copyAssetsToFS start");

        AssetManager am = instance.getAssets();
        InputStream input = null;
        FileOutputStream out = null;
        // One 1 KB buffer is reused for every copied asset.
        byte[] buffer = new byte[1024];
        File directory = instance.getFilesDir();

        Logger.debug("hosup_copy", "directory.getPath() : " + directory.getPath());

        // The list acts as a FIFO queue through add at the end and remove(0). That gives the
        // breadth-first order, so a parent folder is created before its children.
        List<String> dirList = new ArrayList<String>();
        dirList.add("");
        Logger.debug("hosup_copy", "dirList.size() : " + Integer.toString(dirList.size()));
        String dir;
        String[] filelist;
        String unzipfilename = "";
        // This starts true and is set false by a failed write or an aborted walk.
        boolean copied = true;
        try {
            while(dirList.size() > 0) {
                dir = dirList.get(0);
                dirList.remove(0);
                Logger.debug("hosup_copy", "dir  : " + dir);
                filelist = am.list(dir);

                // The root entry is the "" added above, so only subdirectories create a folder.
                // mkdir makes one level, and its parent already exists thanks to the breadth-first
                // order.
                if(dir != ""){
                    File directoryToMake = new File(directory.getPath()+"/"+dir);
                    directoryToMake.mkdir();
                }

                Logger.debug("hosup_copy", "fileList.length : " + Integer.toString(filelist.length));

                for(int idx = 0; idx < filelist.length; idx++) {

                    String filename = filelist[idx];

                    Logger.debug("hosup_copy", "fileList["+Integer.toString(idx)+"] -> filename : " + filename);

                    // Names on this list at any depth are neither copied nor descended into.
                    if(filename.contentEquals("images") ||
                            filename.contentEquals("sounds") ||
                            filename.contentEquals("webkit") ||
                            filename.contentEquals("hybrid") ||
                            filename.contentEquals("kioskmode") ||
                            filename.contentEquals("defaultProfile.pro")) {
                        continue;
                    } else if (filename.indexOf(".")==-1){
                        if(dir == "")
                            dirList.add(dir+filename);
                        else
                            dirList.add(dir+"/"+filename);
                        continue;
                    }

                    // This turns the name into its path relative to the assets root. Example:
                    // "server" plus "server.js" gives "server/server.js".
                    if (dir != "")
                        filename = dir + "/" + filename;

                    try {
                        Logger.debug("hosup_copy", "fileName : " + filename);
                        input = am.open(filename);

                        try {
                            Logger.debug("hosup_zip_filename", "orig : " + filename);

                            // Only a root-level assets.zip matches. A nested one would carry a
                            // directory prefix such as "x/assets.zip".
                            if (filename.equals("assets.zip")) {
                                unzipfilename = directory.getPath() + "/" + filename;
                                Logger.debug("hosup_zip_filename", "ziped asset filename :" + unzipfilename);
                            }

                            File fo = new File(directory.getPath() + "/" + filename);
                            fo.createNewFile();
                            out = new FileOutputStream(fo);

                            // When available() reports zero bytes, the file is still created but
                            // stays empty.
                            if (input.available() != 0) {

                                for (int len; (len = input.read(buffer)) > 0;) {

                                    out.write(buffer, 0, len);

                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // no file to write to (e.g. its folder is missing) or a failed read or
                            // write: skip this asset, and copy the assets again on the next start
                            copied = false;
                            input.close();
                            continue;
                        }

                    } catch (IOException e) {
                        // An asset that cannot be opened is skipped, and this path leaves copied
                        // unchanged.
                        e.printStackTrace();
                        continue;
                    }

                    input.close();
                    out.close();
                    // Progress is reported once per successfully copied asset, using its relative
                    // path.
                    notifyProgress(2, "COPYING", filename);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            copied = false;
        }
        Logger.info("hosup_copy_time", "copyAssetsToFS end");
        // This runs even when no zip was found; a failure is only logged.
        String command = "chmod 777 " + unzipfilename;
        try {
            Runtime.getRuntime().exec(command);
        } catch (Exception e) {
            Logger.debug("hosup_unzip", "chmod : " + e.toString());
        }

        String zipfilePath = unzipfilename;
        // The zip is extracted into getFilesDir(). It is then deleted whether or not extraction
        // succeeded, so a later copy brings it back from assets.
        if (unzipfilename != "") {
            unzip(unzipfilename);
        }

        try {
            File zipfile = new File(zipfilePath);
            boolean result = false;
            if (zipfile.exists()) {
                result = zipfile.delete();
            }

            Logger.debug("hosup_unzip", "delte zip file status: " + Boolean.toString(result));
        } catch (Exception e) {
            Logger.debug("hosup_unzip", "delte zip file error " + e.toString());
        }
        return copied;
    }

    /**
     * Each entry name is joined onto getFilesDir(). Directory entries create folders with mkdirs,
     * and file entries are streamed out. A failing file entry is deleted and extraction moves on,
     * while an error outside an entry stops the rest.
     */
    private static void unzip(String _zipFile) {
        Logger.verbose("hosup_unzip", "start");

        String _targetLocation = instance.getFilesDir().getPath();

        try {
            FileInputStream fin = new FileInputStream(_zipFile);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            FileOutputStream fout = null;
            while ((ze = zin.getNextEntry()) != null) {

                String filename = _targetLocation + "/" + ze.getName();

                // create dirs if this ze is a directory
                if (ze.isDirectory()) {
                    File f = new File(filename);
                    if (!f.isDirectory()) {
                        f.mkdirs();
                    }

                } else {
                    try {

                        // No parent folders are created here, so a file entry depends on its
                        // directory existing already, for example from an earlier directory entry.
                        fout = new FileOutputStream(filename);

                        byte[] buffer = new byte[1024];
                        int cnt = 0;
                        while ((cnt = zin.read(buffer)) != -1) {
                            fout.write(buffer, 0, cnt);
                        }

                        zin.closeEntry();
                        fout.close();
                    } catch (Exception e) {
                        File target = new File(filename);
                        if (target.exists()) {
                            target.delete();
                        }
                        e.printStackTrace();
                        try {
                            zin.closeEntry();
                            fout.close();
                        } catch (Exception ignored) {
                            // keep extracting the remaining entries
                        }
                    }
                }
            }
            zin.close();
        } catch (Exception e) {
            Logger.error("hosup_unzip", "------------------------------------error---------------------------------------");
            Logger.debug("hosup_unzip", "unzip", e);
        }
        Logger.verbose("hosup_unzip", "stop");
    }

    public final void savePreferencesVersion() {
        // The stored value is -1 when the package lookup fails. Otherwise it is the current
        // versionCode, which makes the next equal comparison in ServerThread.run skip the copy.
        // Example: 42 is stored, and the next start reads 42 and does not copy.
        int version = -1;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Logger.info(TAG, "savePreferencesVersion version : " + version);

        if (instance == null) {
            Logger.info(TAG, "NodeServerService instance is null");
        } else {
            SharedPreferences pref =
                instance.getSharedPreferences("pcw_preferece",
                        Context.MODE_MULTI_PROCESS);

            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("version", version);

            editor.commit();
        }
    }

    /**
     * Returns -1 when nothing is stored or instance is null, which differs from any real
     * versionCode and from the failure value 0 in run.
     */
    static public int loadPreferencesVersion() {
        int version = -1;

        if (instance == null) {
            Logger.info(TAG, "NodeServerService instance is null");
        } else {
            SharedPreferences pref =
                instance.getSharedPreferences("pcw_preferece",
                        Context.MODE_MULTI_PROCESS);

            version = pref.getInt("version", -1);

            Logger.info(TAG, "loadPreferencesVersion version : " + version);
        }

        return version;
    }

    /**
     * Returns 0 when nothing is stored or instance is null. onCreate treats 0 as "no revision
     * yet".
     */
    static public long loadMediaDbRevision() {
        long value = 0;

        if (instance == null) {
            Logger.info(TAG, "NodeServerService instance is null");
        } else {
            SharedPreferences pref =
                instance.getSharedPreferences("pcw_preferece",
                        Context.MODE_MULTI_PROCESS);

            value = pref.getLong("mediaDbRevision", 0);
        }

        return value;
    }

    static public void setActive(boolean isActive) {
        active = isActive;
    }

    /**
     * Returns true only when the media scanner URI query gives a cursor with at least one row. A
     * null cursor, an empty cursor or any exception gives false, and the cursor is closed in
     * finally.
     */
    public final boolean isMediaScannerReady() {
        Cursor mediaScannerCursor = null;

        boolean val = false;
        ContentResolver cres = getContentResolver();

        try {
            mediaScannerCursor = cres.query(MediaStore.getMediaScannerUri(), null, null, null, null);
            if (mediaScannerCursor != null && mediaScannerCursor.moveToFirst()) {
                val = true;
            }
        } catch (Exception ex) {
            // a failed query counts as not ready
        } finally {
            if (mediaScannerCursor != null) mediaScannerCursor.close();
        }

        return val;
    }
}
