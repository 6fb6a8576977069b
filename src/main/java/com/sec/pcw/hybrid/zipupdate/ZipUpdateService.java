/*
 * Android service that downloads a zip from a URL given in the start intent into a download
 * directory, resuming a partial file with an HTTP Range request, then unpacks it into an extract
 * directory while it keeps a progress notification updated. onStartCommand reads the intent
 * extras, derives the zip path and starts two threads. The worker retries the download, extracts,
 * posts a completion notification, stores version and status in shared preferences and broadcasts
 * a ready intent. The animation thread cycles the notification icon every 250 ms while
 * isDownloading is true. The download fills 0–90% of the bar and extraction 90–100%, with status
 * texts cached in localizedStrings and refreshed by a locale-change receiver.
 */
package com.sec.pcw.hybrid.zipupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.sec.pcw.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ZipUpdateService extends Service {
    /**
     * Only these two ids are resolved by applyLocale, so localizedStrings.get returns null for any
     * other id.
     */
    private static final int[] statusStringIds = { R.string.app_zipupdate_updating, R.string.app_zipupdate_updated };

    /**
     * Lets code inside the anonymous Runnables and the notification class reach the service as a
     * Context.
     */
    final Context serviceContext = this;
    /**
     * Non-null once a run has been set up; onStartCommand ignores further starts while it is set,
     * and onDestroy clears it.
     */
    private Thread updateThread = null;
    Thread animThread = null;
    /**
     * Loop condition of the animation thread; set true just after the worker starts and cleared in
     * onDestroy.
     */
    boolean isDownloading = false;

    NotificationManager notificationManager = null;
    ZipUpdateNotification notification = null;
    
    /**
     * When true the worker passes the localized status text as ticker text; otherwise the ticker
     * is null.
     */
    boolean isTablet = false;
    /**
     * Written to preferences as zipUpdatedWebVer only after a successful extract.
     */
    String serverVersion = "";
    private String downloadUrl = "";
    /**
     * Paths are joined by plain string concatenation, so downloadPath and extractPath must end
     * with a separator for files to land inside them.
     */
    private String downloadPath = "";
    private String extractPath = "";
    /**
     * Set in onStartCommand to downloadPath plus the last segment of the URL.
     */
    private String zipFilePath = "";
    
    /**
     * Maps resource id to text in the locale last chosen by applyLocale; read by both threads and
     * the locale receiver.
     */
    Map<Integer, String> localizedStrings = new HashMap<Integer, String>();
    
    @Override
    public void onCreate() {
        Log.d("ASP_ZIPUPDATE", "onCreate()");

        notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

        // A system locale change re-resolves the cached status texts and reposts any live
        // notification.
        IntentFilter inf = new IntentFilter();
        inf.addAction(Intent.ACTION_LOCALE_CHANGED);

        registerReceiver(localeReceiver, inf);
        
        super.onCreate();
    }

    /**
     * Only a start that finds no worker does any work; later starts just return
     * START_REDELIVER_INTENT, so the system may redeliver the intent if the process dies.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        Log.d("ASP_ZIPUPDATE", "onStartCommand() mUpdateThread : " + updateThread + " mAnimThread : " + animThread);

        if (updateThread == null) {
            // With no intent there are no parameters, so the service stops without starting
            // threads.
            if (intent == null) {
                Log.e("ASP_ZIPUPDATE", "null intent - stopSelf");
                stopSelf();
                return START_REDELIVER_INTENT;
            }
            
            // Missing extras fall back to the defaults given here; an empty value for any of the
            // four required strings aborts the start below.
            Bundle extras = intent.getExtras();
            isTablet = extras.getBoolean("isTablet", false);

            // Locale arrives as language_country, like the default en_US; applyLocale splits on
            // the underscore.
            String locale = extras.getString("locale", "en_US");
            applyLocale(locale);
            
            serverVersion = extras.getString("zipUpdateServerVer", "");
            downloadUrl = extras.getString("downloadUrl", "");
            downloadPath = extras.getString("downloadPath", "");
            extractPath = extras.getString("extractPath", "");
            
            Log.d("ASP_ZIPUPDATE", "parameter - isTablet : " + isTablet
                    + " locale : " + locale
                    + " zipUpdatedWebVer : " + serverVersion 
                    + " downloadUrl : " + downloadUrl 
                    + " downloadPath : " + downloadPath
                    + " extractPath : " + extractPath);

            if (serverVersion.isEmpty() || downloadUrl.isEmpty() || downloadPath.isEmpty() || extractPath.isEmpty()) {
                Log.e("ASP_ZIPUPDATE", "empty intent parameter - stopSelf");
                stopSelf();
                return START_REDELIVER_INTENT;
            }

            // Takes the last path segment: for a URL ending in /a/web.zip the match is /web.zip
            // and the leading slash is dropped, giving web.zip. If the URL ends with a slash
            // nothing matches and zipFilePath equals downloadPath.
            Matcher matcher = Pattern.compile("/[^/]+$").matcher(downloadUrl);
            String fileName = "";
            if (matcher.find()) {
                fileName = downloadUrl.substring(matcher.start(), matcher.end()).replaceFirst("/", "");
            }

            zipFilePath = downloadPath + fileName;

            // Every 250 ms advances the icon frame and reposts notification 1; advanceAnimation
            // returns false outside 1–99%, so nothing is posted before the first progress or at
            // 100. An interrupt during the sleep ends the loop.
            animThread = new Thread(new Runnable() {
                public final void run() {
                    try {
                        while (isDownloading) {
                            if (notification != null && notification.advanceAnimation() && isDownloading) {
                                if (null != notification.contentView) {
                                    notificationManager.notify("ZipUpdate", 1, notification);
                                }
                            }
                            Thread.sleep(250);
                        }
                    } catch (InterruptedException ie) {
                    }
                }                
            });

            // Worker: download with retries, extract, then swap the progress notification for a
            // completion one and publish the result.
            updateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String statusText = null;

                    if (isTablet) {
                        statusText = localizedStrings.get(R.string.app_zipupdate_updating);
                    }
                    // Built here but first posted by the progress updates in downloadFile or by
                    // the animation thread once progress is above 0.
                    notification = new ZipUpdateNotification(statusText, false);
                    
                    Intent intent = new Intent("com.sec.pcw.hybrid.CloudApp");
                    intent.putExtra("ZIPUPDATE", "PROGRESS");
                    // Request code 1 here and 2 for the completion intent keep the two
                    // PendingIntents distinct.
                    notification.contentIntent = PendingIntent.getActivity(serviceContext, 1, intent, 0);
                    int downloadRetryCount = 10;
                    try {
                        int rc = -99;
                        // Up to 10 attempts; after failed attempt i the thread waits i*10 s (10,
                        // 20, … 100 s, the last wait following the tenth attempt). A -404
                        // (forbidden or not found) stops retrying at once.
                        for (int i = 1; i <= downloadRetryCount; i++) {
                            Log.d("ASP_ZIPUPDATE", ">>> ZipUpdate downloading start");
                            rc = downloadFile();
                            if (rc == 0 || rc == -404) {
                                break;
                            } else {
                                Log.e("ASP_ZIPUPDATE", "<<< ZipUpdate downloading fail. retry after " + i * 10 + "sec");
                                Thread.sleep(i * 10000);
                            }
                        }
                        
                        if (rc == 0) {
                            Log.d("ASP_ZIPUPDATE", "<<< ZipUpdate downloading success");
                            
                            Log.d("ASP_ZIPUPDATE", ">>> ZipUpdate uncompressing start");
                            // Reset so an exception from extractZip leaves a non-zero code and
                            // skips the success branch; the download directory is then removed so
                            // the next run starts fresh.
                            rc = -99;                            

                            try {
                                rc = extractZip();
                            } catch (Exception e) {
                                deleteRecursively(downloadPath);
                            }                            
                        }

                        // The animation thread is interrupted and joined before the notifications
                        // are cancelled, so it cannot repost notification 1 afterwards.
                        if (animThread != null) {
                            try {
                                animThread.interrupt();
                                animThread.join();
                                animThread = null;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Id 1 carries progress and id 2 completion; both are cleared before the
                        // result is shown.
                        notificationManager.cancel("ZipUpdate", 1);
                        notificationManager.cancel("ZipUpdate", 2);

                        if (rc == 0) {
                            Log.d("ASP_ZIPUPDATE", ">>> ZipUpdate uncompressing success");

                            if (isTablet) {
                                statusText = localizedStrings.get(R.string.app_zipupdate_updated);
                            }
                            // A fresh notification with the complete icon; setProgress(100, ...)
                            // then switches its layout to the finished state with a time stamp.
                            notification = new ZipUpdateNotification(statusText, true);
                            
                            Intent completeIntent = new Intent("com.sec.pcw.hybrid.CloudApp");
                            completeIntent.putExtra("ZIPUPDATE", "COMPLETE");
                            notification.contentIntent = PendingIntent.getActivity(serviceContext, 2, completeIntent, 0);
                            notification.setProgress(100, localizedStrings.get(R.string.app_zipupdate_updated));
                            
                            if (null != notification.contentView) {
                                notificationManager.notify("ZipUpdate", 2, notification);
                            }
                            
                            // commit writes synchronously, so version and ready status are stored
                            // before the READY broadcast goes out.
                            final SharedPreferences prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefEditor = prefs.edit();
                            prefEditor.putString("zipUpdatedWebVer", serverVersion);
                            prefEditor.putString("zipUpdateStatus", "ready");
                            prefEditor.commit();
                            
                            Intent readyIntent = new Intent("com.sec.pcw.hybrid.zipupdate");
                            readyIntent.putExtra("ZIPUPDATE", "READY");
                            sendBroadcast(readyIntent);
                        } else {
                            Log.e("ASP_ZIPUPDATE", "<<< ZipUpdate error code : " + rc);
                        }
                    } catch(Exception e){
                        Log.e("ASP_ZIPUPDATE", "<<< ZipUpdate error : " + e.getMessage());
                        notificationManager.cancel("ZipUpdate", 1);
                        notificationManager.cancel("ZipUpdate", 2);
                    }
                    finally
                    {
                        // Runs on success and failure alike, so each start that creates a worker
                        // ends the service after one attempt cycle.
                        stopSelf();
                    }
                }
            });
            // isDownloading is set only after the worker starts and before the animation thread
            // starts; started earlier, its loop would see false and exit at once.
            updateThread.start();

            isDownloading = true;
            animThread.start();
        }

        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("ASP_ZIPUPDATE", "onBind()");
        return null;
    }

    /**
     * Interrupting the worker breaks a retry wait; clearing isDownloading and interrupting the
     * animation thread ends its loop.
     */
    @Override
    public void onDestroy() {
        Log.d("ASP_ZIPUPDATE", "onDestroy()");

        try {
            if (updateThread != null) {
                updateThread.interrupt();
                updateThread = null;
            }

            if (animThread != null) {
                isDownloading = false;
                animThread.interrupt();
                animThread = null;
            }
        } catch(Exception e) {

        }
        super.onDestroy();
    }

    /**
     * Builds a Resources object for the given locale and caches the two status strings. en_US
     * becomes Locale("en", "US"), en becomes Locale("en"), and parts after a second underscore are
     * ignored. If reading a string throws, the cache stays partly filled or empty and later
     * lookups may return null.
     */
    private void applyLocale(String locale) {
        Locale aLocale = null;
        String[] civ = locale.split("_");
        if (civ.length > 1) {
            aLocale = new Locale(civ[0], civ[1]);
        } else {
            aLocale = new Locale(civ[0]);
        }

        Configuration conf = this.getResources().getConfiguration();
        conf.locale = aLocale;
        Resources resources = new Resources(this.getAssets(), null, conf);
        try {
            localizedStrings.clear();
            
            for (int i = 0; i < statusStringIds.length; i++) {
                localizedStrings.put(statusStringIds[i], resources.getString(statusStringIds[i]));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * On a system locale change, reloads the strings and, while the worker is alive, reposts the
     * current notification with the updating text under id 1, or id 2 once progress is 100.
     */
    private final BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                // Locale.toString yields the language_country form, such as en_US, that
                // applyLocale expects.
                String locale = getBaseContext().getResources().getConfiguration().locale.toString();
                Log.d("ASP_ZIPUPDATE", "locale Changed : " + locale);
                applyLocale(locale);

                if (notification != null && updateThread.isAlive()) {
                    int id = (notification.progress != 100) ? 1 : 2; 
                    notification.setStatusText(localizedStrings.get(R.string.app_zipupdate_updating));
                    if (notification.contentView != null) {
                        notificationManager.notify("ZipUpdate", id, notification);
                    }
                }
            }
        }
    };
    
    /**
     * Returns 0 when the zip at zipFilePath is complete, -404 on status 403 or 404, and -99 on any
     * other status, an unwritable file or an exception. Uses two requests on one client: the
     * first, without Range, reads Content-Length on 200; the second fetches the data, with a Range
     * header when a partial file exists.
     */
    final int downloadFile() {
        HttpClient client = new DefaultHttpClient();
        int rc = -99;
        try {
            long totalLength = 0;
            long resumeToLength = 0;

            makeDirs(downloadPath);
            File file = new File(zipFilePath);
            // An existing file is treated as a partial download to resume; otherwise the download
            // directory is emptied and recreated.
            if (file.exists()) {
                resumeToLength = file.length();
            } else {
                deleteRecursively(downloadPath);
                makeDirs(downloadPath);
            }

            Log.d("ASP_ZIPUPDATE", ">>> ZipUpdate download url : " + downloadUrl);
            HttpGet httpGet = new HttpGet(downloadUrl);
            HttpResponse response = client.execute(httpGet);

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                // Only the first Content-Length header is read; a 200 without one throws and the
                // attempt ends with -99.
                totalLength = Integer.parseInt(response.getHeaders("Content-Length")[0].getValue());
            }
            // the connection is free for the second request only once this answer is read
            EntityUtils.consume(response.getEntity());
            // Example: 4 000 000 bytes on disk and a Content-Length of 4 000 000 mean the file is
            // whole and no second request is made.
            if (resumeToLength > 0) {
                if (totalLength == resumeToLength) {
                    return 0;
                }
                // Open-ended range asks for everything from the first missing byte, e.g.
                // bytes=1500000-.
                httpGet.setHeader("Range", "bytes="+String.valueOf(resumeToLength)+"-");
            }

            response = client.execute(httpGet);
            statusCode = response.getStatusLine().getStatusCode();
            Log.d("ASP_ZIPUPDATE", ">>> ZipUpdate http status code : " + statusCode);
            switch (statusCode) {
                // A 200 means the whole file is sent, so the partial file is dropped and writing
                // restarts at offset 0.
                case HttpStatus.SC_OK: // full
                    file.delete(); 
                    file.createNewFile(); 
                    resumeToLength = 0;
                    break;
                case HttpStatus.SC_PARTIAL_CONTENT: break; // partial
                case HttpStatus.SC_FORBIDDEN: // access forbidden
                case HttpStatus.SC_NOT_FOUND: return -404; // file not found
                default: return -99; // all other status codes are an error
            }

            // check if the file is writable
            if (!file.canWrite()) {
                rc = -99;
                return rc;
            }
            // After a 206, Content-Length counts only the bytes still to come, so the bytes on
            // disk are added: 1 500 000 on disk plus 2 500 000 sent gives 4 000 000.
            totalLength = ((Integer.parseInt(response.getHeaders("Content-Length")[0].getValue() ) + resumeToLength));

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                InputStream in = entity.getContent();
                int bytesRead = 0;
                // 1 MiB read buffer.
                byte[] buff = new byte[1048576];

                // Writing starts at resumeToLength, which is 0 after a 200 and the old file length
                // after a 206.
                RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
                randomAccessFile.seek(resumeToLength);

                int p = -1;
                do {
                    bytesRead = in.read(buff);
                    if (bytesRead > 0) {
                        randomAccessFile.write(buff, 0, bytesRead); 
                        resumeToLength += bytesRead;
                        
                        // Maps the download to 0–90%: 2 000 000 of 4 000 000 bytes gives 2 000
                        // 000*90/4 000 000 = 45. The notification is reposted only when this whole
                        // percent changes.
                        Integer np = (int) ((resumeToLength * 90) / totalLength);
                        if (p != np) {
                            p = np;

                            notification.setProgress(p, localizedStrings.get(R.string.app_zipupdate_updating));
                            
                            if (null != notification.contentView) {
                                notificationManager.notify("ZipUpdate", 1, notification);
                            }
                        }
                    }
                } while (bytesRead > 0);

                randomAccessFile.close();
                in.close();
                client.getConnectionManager().shutdown();
            }
            // Success means the stream ended without an exception; the written byte count is not
            // compared with totalLength.
            rc = 0;
        } catch(Exception e){
            
        }
        return rc;
    }

    /**
     * Returns 0 when every entry was counted and the summed sizes match, -7 on a count or size
     * mismatch, -99 if the zip is missing or unreadable or the write loop throws; errors while
     * opening the zip propagate to the caller. extractPath is cleared before writing.
     */
    final int extractZip() throws FileNotFoundException, IOException {
        int rc = -99;
        File zipFile = new File(zipFilePath);
        if (!zipFile.exists() || !zipFile.canRead()) {
            return rc; 
        } else {
            deleteRecursively(extractPath);
        }

        FileInputStream fis = null;
        ZipInputStream zis = null;        
        ZipEntry ze = null;

        long totalSize = 0;
        int totalFileNum = 0;
        long totalExtractSize = 0;
        int totalExtractFileNum = 0;

        // First pass reads the central directory to total entry count and uncompressed sizes;
        // directories count as entries but add no size.
        ZipFile zf = new ZipFile(zipFile);
        Enumeration<? extends ZipEntry> entries = zf.entries();

        while(entries.hasMoreElements()){
            ze = entries.nextElement();
            if (!ze.isDirectory())
                totalSize += ze.getSize();
            totalFileNum++;
        }

        Log.d("ASP_ZIPUPDATE", ">>> ZipUpdate downloaded file : " + zipFilePath + "=> fileNum : " + totalFileNum + ", totalSize : " + totalSize);

        zf.close();

        // Second pass streams entries in order to write them.
        fis = new FileInputStream(zipFile);
        zis = new ZipInputStream(new BufferedInputStream(fis));
        final int BUFFER = 4096; // 4k 

        byte[] buffer = new byte[BUFFER];
        int p = -1;
        try {
            while((ze = zis.getNextEntry()) != null) {
                // An entry such as ../x resolves outside extractPath, and the IOException below
                // aborts the whole extract with -99 through the catch.
                File extractFile = new File(extractPath + ze.getName());
                // reject entries that would be written outside the extract directory
                if (!extractFile.getCanonicalPath().startsWith(new File(extractPath).getCanonicalPath())) {
                    throw new IOException("invalid zip entry : " + ze.getName());
                }
                // As extractPath was just cleared, a target exists only for a directory already
                // made as a parent or a repeated name; a skipped file still counts but adds no
                // bytes, so the size check fails unless it is empty.
                if (!extractFile.exists()) {
                    if (!ze.isDirectory()) { 
                        makeDirs(extractFile.getParent());
                        FileOutputStream fos = new FileOutputStream(extractFile);
                        BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER); 
                        int size=0;
                        while ((size = zis.read(buffer, 0, BUFFER)) != -1) { 
                            bos.write(buffer, 0, size); 
                            totalExtractSize += size;
                        }
                        bos.flush();
                        bos.close(); 
                    } else {
                        makeDirs(extractFile.getAbsolutePath());
                    }
                }
                totalExtractFileNum ++;

                // Maps extraction to 90–100% with integer division: with 40 entries the 20th gives
                // 20*10/40+90 = 95 and the last gives 100, which setProgress renders as the
                // finished layout on notification 1 until the worker cancels it.
                Integer np = (totalExtractFileNum * 10 / totalFileNum) + 90;
                if (p != np) {
                    p = np;

                    notification.setProgress(p, localizedStrings.get(R.string.app_zipupdate_updating));
                    
                    if (null != notification.contentView) {
                        notificationManager.notify("ZipUpdate", 1, notification);
                    }
                }
            }

            // Both the entry count and the summed uncompressed size must equal the totals from the
            // first pass.
            if (totalFileNum == totalExtractFileNum && totalSize == totalExtractSize) {
                rc = 0;
            } else {
                Log.e("ASP_ZIPUPDATE", ">>> ZipUpdate ZipFile Error => totalFileNum : " + totalFileNum 
                        + " totalSize : " + totalSize 
                        + ", extractFileNum : " + totalExtractFileNum
                        + " extractSize : " + totalExtractSize);
                rc = -7;
            }
            // The downloaded zip is deleted after every completed pass, so after a -7 the next run
            // downloads it again in full.
            deleteRecursively(downloadPath);
        } catch (Exception e) {
            e.printStackTrace();
            deleteRecursively(downloadPath);
            rc = -99;
        } finally {
            // Closing the ZipInputStream also closes the wrapped BufferedInputStream and
            // FileInputStream.
            zis.close();
        }
        return rc;
    }

    /**
     * Creates the directory and missing parents unless it is already a directory; the mkdirs
     * result is ignored, so a failure shows only when writing later fails.
     */
    private static void makeDirs(String path) {
        File fd = new File(path);
        if (false == fd.isDirectory())
        {
            fd.mkdirs();
        }
    }

    /**
     * Depth-first: contents go first because File.delete removes only empty directories. For a
     * plain file listFiles returns null and the file is deleted directly; a missing path does
     * nothing.
     */
    private static void deleteRecursively (String dir) {
        File fd = new File(dir);
        File[] files = fd.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteRecursively(f.getAbsolutePath());
                } else {
                    f.delete();
                }
            }
        }
        fd.delete();
    }

    /**
     * Notification with a custom RemoteViews layout; applyProgress rebuilds the view and sets
     * icon, text, percent and bar, and at 100 switches to the finished layout with a time stamp
     * and the complete icon.
     */
    class ZipUpdateNotification extends Notification {
        /**
         * Last percent applied; 100 marks the finished state, which the locale receiver uses to
         * choose id 2.
         */
        public int progress = 0;
        private String statusText = "";
        private int animFrame = 0;
        /**
         * Frame 0 appears twice, so in the 7-step cycle the first frame holds for two 250 ms
         * ticks.
         */
        private int[] animIcons = {R.drawable.stat_sys_download_anim0,
                                   R.drawable.stat_sys_download_anim0,
                                   R.drawable.stat_sys_download_anim1,
                                   R.drawable.stat_sys_download_anim2,
                                   R.drawable.stat_sys_download_anim3,
                                   R.drawable.stat_sys_download_anim4,
                                   R.drawable.stat_sys_download_anim5};
        private int completeIcon = R.drawable.quickpanel_complete;

        public ZipUpdateNotification(String tickerText, boolean isComplete) {
            this.tickerText = tickerText;
            this.contentView = buildRemoteViews();
            this.when = System.currentTimeMillis();
            // Ongoing until applyProgress sets new flags; at 100 it becomes auto-cancel and
            // alert-once.
            this.flags = FLAG_AUTO_CANCEL | FLAG_ONGOING_EVENT;

            if (isComplete) {
                this.icon = completeIcon;
            } else {
                this.icon = animIcons[animFrame];
            }
        }

        private RemoteViews buildRemoteViews() {
            return new RemoteViews(getPackageName(), R.layout.hybrid_zipupdate_layout);
        }

        /**
         * Builds a new RemoteViews on each call, so all views are set afresh. Below 100 the view
         * icon is always frame 0 while this.icon keeps the passed frame, so only the status-bar
         * icon animates. Exceptions are ignored and leave the fields as set so far.
         */
        private void applyProgress(int progress, String statusText, int icon) {
            try {
                if (null != contentView) {
                    this.progress = progress;
                    this.statusText = statusText;
                    this.icon = icon;
                    contentView = buildRemoteViews();

                    if (progress == 100) {
                        flags = FLAG_AUTO_CANCEL | FLAG_ONLY_ALERT_ONCE;
                        this.icon = completeIcon;
                        icon = completeIcon;
    
                        contentView.setViewVisibility(R.id.noti_progress_progress, View.GONE);
                        contentView.setViewVisibility(R.id.noti_progress_percent, View.GONE);
                        contentView.setViewVisibility(R.id.noti_progress_dummy, View.VISIBLE);
                        contentView.setViewVisibility(R.id.noti_progress_time, View.VISIBLE);
                        // Completion time in the device's 12- or 24-hour format.
                        contentView.setTextViewText(R.id.noti_progress_time, DateFormat.getTimeFormat(serviceContext).format(new Date()));
                    } else {
                        flags = FLAG_ONGOING_EVENT;
                        icon = animIcons[0];
                        contentView.setTextViewText(R.id.noti_progress_percent, progress + "%"); 
                    }

                    contentView.setImageViewResource(R.id.noti_icon, icon);
                    contentView.setTextViewText(R.id.noti_progress_msg, statusText);
                    // Not indeterminate, so the bar shows progress out of 100.
                    contentView.setProgressBar(R.id.noti_progress_progress, 100, progress, false);
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Keeps the current icon; only percent and text change.
         */
        public final void setProgress(int progress, String statusText) {
            applyProgress(progress, statusText, this.icon);
        }

        /**
         * Relabels without changing progress; the locale receiver calls it.
         */
        public final void setStatusText(String statusText) {
            applyProgress(this.progress, statusText, this.icon);
        }

        /**
         * Advances only between 1 and 99 percent and returns whether the caller should repost;
         * frame 6 wraps to (6+1)%7 = 0.
         */
        public final boolean advanceAnimation() {
            boolean retVal = false;
            if (progress > 0 && progress < 100) {
                animFrame = (animFrame + 1) % animIcons.length;
                this.icon = animIcons[animFrame];
                applyProgress(progress, statusText, animIcons[animFrame]);
                retVal = true;
            }
            return retVal;
        }
    }
}
