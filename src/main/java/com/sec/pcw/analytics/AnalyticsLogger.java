/*
 * Records user actions as timestamped lines in a rotating log file. A caller passes a category and
 * item code to log, which checks the shared upload settings, formats one line and puts it on a
 * bounded static queue. The first accepted call starts a background thread that takes lines off
 * the queue and appends each one to statistics.log under the configured log path. Before each
 * append, checkOldFile makes sure the directory exists. It also renames the current file to a
 * timestamped name once a twenty-minute slot of the hour has passed since the file was last
 * written, so entries are grouped by slot. The queue and the started flag are the only state
 * shared between caller threads and the writer thread.
 */
package com.sec.pcw.analytics;

import android.content.Context;

import com.sec.pcw.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * Holds only static state, so every caller in the process shares one queue and at most one writer
 * thread.
 */
public class AnalyticsLogger {

    /**
     * Top-level action groups; the number in value, not the constant's name or order, is what log
     * writes as the second field of each line.
     */
    public enum AnalyticsCategory {
        ENTER_DEVICES_OR_STORAGES(100),
        ENTER_CONTENT_VIEW_PAGES(101),
        SEND_DOWNLOAD_CONTENTS(102),
        SHARE_CONTENTS(103),
        PLAY_CONTENTS(104),
        USE_CHANGEPLAYER(105),
        DELETE_CONTENTS(106),
        LONG_PRESS_ON_MAINPAGE(107),
        ACTION_ON_MAINPAGE(108),
        CHANGE_SORT_OPTIONS(109),
        CHANGE_SETTINGS(110),
        SEARCH(111),
        DRAWER(112),
        GEO_LOCATION_USAGE_STATISTICS(113),
        ;

        /**
         * Read directly by log, since private members of a nested enum are visible to the
         * enclosing class.
         */
        private final int value;

        private AnalyticsCategory(int value) {
            this.value = value;
        }
    }

    /**
     * Individual actions, each a six-digit code whose first three digits repeat the matching
     * AnalyticsCategory value, e.g. SEARCH is 111 and SELECTING_SEARCH_BUTTON is 111001; log does
     * not check that a pair matches and writes both numbers as given.
     */
    public enum AnalyticsItemCode {
        ENTER_SUGARSYNC(100001), ENTER_DROPBOX(100002), ENTER_NDRIVE(100003), ENTER_VDISK(100004), ENTER_SKYDRIVE(
                100005), ENTER_CURRENT_DEVICE(100006), ENTER_NOT_CURRENT_DEVICE(100007), ENTER_BAIDU(100008), ENTER_BOX(
                100009), ENTER_PC(100010), ENTER_SMARTPHONE(100011), ENTER_TABLET(100012), ENTER_BD(100013), ENTER_HOMESYNC(
                100014), ENTER_TV(100015), ENTER_GUIDEPAGE(100016),

        ENTER_PHOTO_TAB_STORAGE(101001), ENTER_MUSIC_TAB_STORAGE(101002), ENTER_VIDEO_TAB_STORAGE(101003), ENTER_FILE_TAB_STORAGE(
                101004), ENTER_PHOTO_TAB_CURRENT_DEVICE(101005), ENTER_MUSIC_TAB_CURRENT_DEVICE(101006), ENTER_VIDEO_TAB_CURRENT_DEVICE(
                101007), ENTER_FILE_TAB_CURRENT_DEVICE(101008), ENTER_PHOTO_TAB_NOT_CURRENT_DEVICE(101009), ENTER_MUSIC_TAB_NOT_CURRENT_DEVICE(
                101010), ENTER_VIDEO_TAB_NOT_CURRENT_DEVICE(101011), ENTER_FILE_TAB_NOT_CURRENT_DEVICE(101012), ENTER_DOCUMENT_TAB_STORAGE(
                101013), ENTER_DOCUMENT_CURRENT_DEVICE(101014), ENTER_DOCUMENT_NOT_CURRENT_DEVICE(101015), ENTER_PHOTO_TAB_ALL_CONTENT_VIEW(
                101016), ENTER_MUSIC_TAB_ALL_CONTENT_VIEW(101017), ENTER_VIDEO_TAB_ALL_CONTENT_VIEW(101018), ENTER_DOCUMENT_TAB_ALL_CONTENT_VIEW(
                101019), ENTER_PHOTO_TAB_PC(101020), ENTER_MUSIC_TAB_PC(101021), ENTER_VIDEO_TAB_PC(101022), ENTER_FILE_TAB_PC(
                101023), ENTER_DOCUMENT_TAB_PC(101024), ENTER_PHOTO_TAB_OTHER_SMARTPHONE(101025), ENTER_MUSIC_TAB_OTHER_SMARTPHONE(
                101026), ENTER_VIDEO_TAB_OTHER_SMARTPHONE(101027), ENTER_FILE_TAB_OTHER_SMARTPHONE(101028), ENTER_DOCUMENT_TAB_OTHER_SMARTPHONE(
                101029), ENTER_PHOTO_TAB_TABLET(101030), ENTER_MUSIC_TAB_TABLET(101031), ENTER_VIDEO_TAB_TABLET(101032), ENTER_FILE_TAB_TABLET(
                101033), ENTER_DOCUMENT_TAB_TABLET(101034), ENTER_PHOTO_TAB_HOME_SYNC(101035), ENTER_MUSIC_TAB_HOME_SYNC(
                101036), ENTER_VIDEO_TAB_HOME_SYNC(101037), ENTER_FILE_TAB_HOME_SYNC(101038), ENTER_DOCUMENT_TAB_HOME_SYNC(
                101039), ENTER_PHOTO_TAB_BD(101040), ENTER_MUSIC_TAB_BD(101041), ENTER_VIDEO_TAB_BD(101042),

        SEND_PHOTO_FROM_CURRENT_DEVICE_TO_STORAGE(102001), SEND_MUSIC_FROM_CURRENT_DEVICE_TO_STORAGE(102002), SEND_VIDEO_FROM_CURRENT_DEVICE_TO_STORAGE(
                102003), SEND_FILE_FROM_CURRENT_DEVICE_TO_STORAGE(102004), SEND_PHOTO_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE(
                102005), SEND_MUSIC_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE(102006), SEND_VIDEO_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE(
                102007), SEND_FILE_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE(102008), DOWNLOAD_PHOTO_FROM_STORAGE_TO_CURRENT_DEVICE(
                102009), DOWNLOAD_MUSIC_FROM_STORAGE_TO_CURRENT_DEVICE(102010), DOWNLOAD_VIDEO_FROM_STORAGE_TO_CURRENT_DEVICE(
                102011), DOWNLOAD_FILE_FROM_STORAGE_TO_CURRENT_DEVICE(102012), DOWNLOAD_PHOTO_FROM_PC_TO_CURRENT_DEVICE(
                102013), DOWNLOAD_MUSIC_FROM_PC_TO_CURRENT_DEVICE(102014), DOWNLOAD_VIDEO_FROM_PC_TO_CURRENT_DEVICE(
                102015), DOWNLOAD_FILE_FROM_PC_TO_CURRENT_DEVICE(102016), DOWNLOAD_PHOTO_FROM_NOT_PC_TO_CURRENT_DEVICE(
                102017), DOWNLOAD_MUSIC_FROM_NOT_PC_TO_CURRENT_DEVICE(102018), DOWNLOAD_VIDEO_FROM_NOT_PC_TO_CURRENT_DEVICE(
                102019), DOWNLOAD_FILE_FROM_NOT_PC_TO_CURRENT_DEVICE(102020),

        SHARE_PHOTO_CURRENT_DEVICE(103001), SHARE_MUSIC_CURRENT_DEVICE(103002), SHARE_VIDEO_CURRENT_DEVICE(103003), SHARE_FILES_CURRENT_DEVICE(
                103004), SHARE_PHOTO_STORAGE(103005), SHARE_MUSIC_STORAGE(103006), SHARE_VIDEO_STORAGE(103007), SHARE_FILES_STORAGE(
                103008), SHARE_PHOTO_DEVICES_NOT_CURRENT_DEVICE(103009), SHARE_MUSIC_DEVICES_NOT_CURRENT_DEVICE(103010), SHARE_VIDEO_DEVICES_NOT_CURRENT_DEVICE(
                103011), SHARE_FILES_DEVICES_NOT_CURRENT_DEVICE(103012), SHARE_PHOTO_PC(103013), SHARE_MUSIC_PC(103014), SHARE_VIDEO_PC(
                103015), SHARE_FILES_PC(103016), SHARE_PHOTO_NOT_CURRENT_NOT_PC(103017), SHARE_MUSIC_NOT_CURRENT_NOT_PC(103018), SHARE_VIDEO_NOT_CURRENT_NOT_PC(
                103019), SHARE_FILES_NOT_CURRENT_NOT_PC(103020),

        PLAY_PHOTO_CURRENT_DEVICE(104001), PLAY_MUSIC_CURRENT_DEVICE(104002), PLAY_VIDEO_CURRENT_DEVICE(104003), PLAY_FILE_CURRENT_DEVICE(
                104004), PLAY_PHOTO_STORAGE(104005), PLAY_MUSIC_STORAGE(104006), PLAY_VIDEO_STORAGE(104007), PLAY_FILE_STORAGE(
                104008), PLAY_PHOTO_DEVICES_NOT_CURRENT_DEVICE(104009), PLAY_MUSIC_DEVICES_NOT_CURRENT_DEVICE(104010), PLAY_VIDEO_DEVICES_NOT_CURRENT_DEVICE(
                104011), PLAY_FILE_DEVICES_NOT_CURRENT_DEVICE(104012), OPEN_DOCUMENT_CURRENT_DEVICE(104013), OPEN_DOCUMENT_STORAGE(
                104014), PLAY_PHOTO_PC(104015), PLAY_MUSIC_PC(104016), PLAY_VIDEO_PC(104017), PLAY_FILE_PC(104018), OPEN_DOCUMENT_PC(
                104019), PLAY_PHOTO_NOT_CURRENT_NOT_PC(104020), PLAY_MUSIC_NOT_CURRENT_NOT_PC(104021), PLAY_VIDEO_NOT_CURRENT_NOT_PC(
                104022), PLAY_FILE_NOT_CURRENT_NOT_PC(104023), OPEN_DOCUMENT_NOT_CURRENT_NOT_PC(104024),

        USE_CHANGE_PLAYER_PHOTO_CURRENT_DEVICE(105001), USE_CHANGE_PLAYER_MUSIC_CURRENT_DEVICE(105002), USE_CHANGE_PLAYER_VIDEO_CURRENT_DEVICE(
                105003), USE_CHANGE_PLAYER_PHOTO_STORAGE(105004), USE_CHANGE_PLAYER_MUSIC_STORAGE(105005), USE_CHANGE_PLAYER_VIDEO_STORAGE(
                105006), USE_CHANGE_PLAYER_PHOTO_DEVICES_NOT_CURRENT_DEVICE(105007), USE_CHANGE_PLAYER_MUSIC_DEVICES_NOT_CURRENT_DEVICE(
                105008), USE_CHANGE_PLAYER_VIDEO_DEVICES_NOT_CURRENT_DEVICE(105009), USE_CHANGE_PLAYER_PHOTO_PC(105010), USE_CHANGE_PLAYER_MUSIC_PC(
                105011), USE_CHANGE_PLAYER_VIDEO_PC(105012), USE_CHANGE_PLAYER_PHOTO_NOT_CURRENT_DEVICE_NOT_PC(105013), USE_CHANGE_PLAYER_MUSIC_NOT_CURRENT_DEVICE_NOT_PC(
                105014), USE_CHANGE_PLAYER_VIDEO_NOT_CURRENT_DEVICE_NOT_PC(105015),

        DELETE_PHOTO_CURRENT_DEVICE(106001), DELETE_MUSIC_CURRENT_DEVICE(106002), DELETE_VIDEO_CURRENT_DEVICE(106003), DELETE_FILE_CURRENT_DEVICE(
                106004), DELETE_PHOTO_STORAGE(106005), DELETE_MUSIC_STORAGE(106006), DELETE_VIDEO_STORAGE(106007), DELETE_FILE_STORAGE(
                106008), DELETE_PHOTO_DEVICES_NOT_CURRENT_DEVICE(106009), DELETE_MUSIC_DEVICES_NOT_CURRENT_DEVICE(106010), DELETE_VIDEO_DEVICES_NOT_CURRENT_DEVICE(
                106011), DELETE_FILE_DEVICES_NOT_CURRENT_DEVICE(106012), DELETE_DOCUMENT_CURRENT_DEVICE(106013), DELETE_DOCUMENT_STORAGE(
                106014), DELETE_DOCUMENT_PC(106015), DELETE_PHOTO_NOT_CURRENT_DEVICE_NOT_PC(106016), DELETE_MUSIC_NOT_CURRENT_DEVICE_NOT_PC(
                106017), DELETE_VIDEO_NOT_CURRENT_DEVICE_NOT_PC(106018), DELETE_FILE_NOT_CURRENT_DEVICE_NOT_PC(106019), DELETE_DOCUMENT_NOT_CURRENT_DEVICE_NOT_PC(
                106020),

        CHANGE_DEVICE_NAME_MAIN_PAGE_LONG_PRESS(107001), DEREGISTER_DEVICE_MAIN_PAGE_LONG_PRESS(107002), DISPLAY_DEVICE_INFORMATION_MAIN_PAGE_LONG_PRESS(
                107003), SIGNING_OUT_STORAGE_MAIN_PAGE_LONG_PRESS(107004), DISPLAY_STORAGE_INFORMATION_MAIN_PAGE_LONG_PRESS(
                107005),

        SELECT_STORAGE_ADD_BUTTON_MAIN_PAGE(108001), SELECT_PC_REGISTER_GUIDE_BUTTON_MAIN_PAGE(108002), SELECT_SETTINGS_HARDWARE_KEY(
                108003), SELECT_FAQ_HARDWARE_KEY(108004),

                CHANGE_SORT_OPTIONS_TO_DATE_MODIFIED_PHOTO_TAB(109001), CHANGE_SORT_OPTIONS_TO_DATE_CREATED_PHOTO_TAB(
                        109002), CHANGE_SORT_OPTIONS_TO_DATE_MODIFIED_MUSIC_TAB(109003), CHANGE_SORT_OPTIONS_TO_ALBUM_MUSIC_TAB(
                        109004), CHANGE_SORT_OPTIONS_TO_ARTIST_MUSIC_TAB(109005), CHANGE_SORT_OPTIONS_TO_GENRE_MUSIC_TAB(
                        109006), CHANGE_SORT_OPTIONS_TO_A_Z_MUSIC_TAB(109007), CHANGE_SORT_OPTIONS_TO_DATE_MODIFIED_VIDEO_TAB(
                        109008), CHANGE_SORT_OPTIONS_TO_SIZE_VIDEO_TAB(109009), CHANGE_SORT_OPTIONS_TO_A_Z_VIDEO_TAB(
                        109010), CHANGE_SORT_OPTIONS_TO_DATE_MODIFIED_FILE_TAB(109011), CHANGE_SORT_OPTIONS_TO_A_Z_FILE_TAB(
                        109012), CHANGE_SORT_OPTIONS_TO_FILE_TYPE_FILE_TAB(109013), CHANGE_SORT_OPTIONS_TO_SIZE_FILE_TAB(
                        109014), CHANGE_SORT_OPTIONS_TO_LOCATION_PHOTO_TAB(109015),

        REGISTER_A_STORAGE_FROM_SETTINGS(110001), DEREGISTER_A_STORAGE_FROM_SETTINGS(110002), CHANGING_DEVICE_NAME_FROM_SETTINGS(
                110003), CHANGING_LOCATION_TO_FILE_SAVE_FROM_SETTINGSS(110004), TURNING_ON_VIDEO_OPTIMIZATION_FROM_SETTINGS(
                110005), SETTING_A_LOCK_FROM_SETTINGS(110006), ENTER_SAMSUNG_ACCOUNT_INFORMATION_FROM_SETTINGS(110007), ENTER_CUSTOMER_SUPPORT_FROM_SETTINGS(
                110008), ENTER_SERVICE_INFORMATTION_FROM_SETTINGS_INFORMATION(110009), DEVICE_USING_AUTO_UPLOAD(110011), DEVICE_NOT_USING_AUTO_UPLOAD(
                110511), DEVICE_SAVE_PHOTOS_IN_PC(110012), DEVICE_SAVE_PHOTOS_IN_SUGARSYNC(110013), DEVICE_SAVE_PHOTOS_IN_DROPBOX(
                110014), DEVICE_SAVE_PHOTOS_IN_NDRIVE(110015), DEVICE_SAVE_PHOTOS_IN_VDISK(110016), DEVICE_SAVE_PHOTOS_IN_SKYDRIVE(
                110017), AUTO_UPLOAD_ON_LOCATION_TO_SAVE_PHOTO_NOT_SELECTED(110018), DEVICE_ONLY_PHOTO_TO_BE_UPLOADED(
                110019), DEVICE_VIDEO_AND_PHOTO_TO_BE_UPLOADED(110020), DEVICE_UPLOAD_CONTENTS_WITH_ONLY_WI_FI(110021), DEVICE_UPLOAD_CONTENTS_WITH_3G_LTE_WI_FI(
                110022), NUMBER_DEVICES_BAIDU_LOCATION_TO_SAVE_PHOTO(110023), NUMBER_DEVICES_BOX_LOCATION_TO_SAVE_PHOTO(
                110024), NUMBER_DEVICES_HOME_SYNC_LOCATION_TO_SAVE_PHOTO(110025), NUMBER_DEVICES_UPLOAD_FROM_NOW(110026), NUMBER_DEVICES_UPLOAD_ALL_CONTENTS(
                110027), ENTER_NOTIFICATIONS_SETTING(110028), NUMBER_DEVICES_UNSELECT_AUTO_UPLOAD(110029), NUMBER_DEVICES_UNSELECT_SERVICE_INFO(
                110030),

        SELECTING_SEARCH_BUTTON(111001),

        CHANGE_DEVICE_NAME_BY_DROP_DOWN_MENU(112001), DEREGISTER_DEVICE_BY_DROP_DOWN_MENU(112002), ENTER_DEVICE_INFO_BY_DROP_DOWN_MENU(
                112003), DEREGISTER_STORAGE_BY_DROP_DOWN_MENU(112004), ENTER_STORAGE_INFO_BY_DROP_DOWN_MENU(112005), SELECT_STORAGE_ADD_BUTTON(
                112006), SELECT_REMOTE_WAKEUP_PC_ON_BY_DROP_DOWN_MENU(112007), SELECT_REMOTE_WAKEUP_PC_OFF_BY_DROP_DOWN_MENU(
                112008),

        NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_PHOTO(113001), NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_VIDEO(113002),
        NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_PHOTO_RETURN_EMPTY(113003), NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_VIDEO_RETURN_EMPTY(
                113004), NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_PHOTO_RETURN_SUCCESS(113005), NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_VIDEO_RETURN_SUCCESS(
                113006), NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_PHOTO_EXC_SERVICE_NOT_AVAIL(113007), NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_VIDEO_EXC_SERVICE_NOT_AVAIL(
                113008), NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_PHOTO_EXC_OTHERS(113009), NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_VIDEO_EXC_OTHERS(
                113010),

        /**
         * Only entry with a negative value; log writes -1 for it like any other code.
         */
        NONE(-1);

        private final int value;

        private AnalyticsItemCode(int value) {
            this.value = value;
        }
    };

    /**
     * Rotation slot length: 20 × 60 × 1000 ms.
     */
    static final long MSEC_TWENTY_MINUTES = 1200000L;
    /**
     * Used to reduce a timestamp to its offset within its hour counted from the epoch.
     */
    static final long MSEC_ONE_HOUR = 3600000L;
    static final String LOG_EXTENTION = ".log";
    /**
     * Milliseconds log waits for room in the queue before giving up on an entry.
     */
    static final int QUEUE_WAIT_TIME = 250; // Add To Queue Wait Time
    private static final String TAG = "mfl_AnalyticsLogger";
    /**
     * Read and written only on the synchronized log path, which keeps two callers from starting
     * two writer threads.
     */
    private static boolean isLogwriterStarted = false;
    /**
     * Holds at most ten formatted lines; log callers are the producers and the thread from
     * startWriting is the single consumer.
     */
    private static BlockingQueue<String> itemsToLog = new ArrayBlockingQueue<String>(10);

    // log to file.
    public static synchronized boolean log(Context context, AnalyticsCategory categoryCode,
            AnalyticsItemCode itemCode) {
        // Returns true once the context is non-null and the settings allow logging, whether or not
        // the line reaches the file; categoryCode and itemCode must be non-null, as their value
        // fields are read outside the try block.
        Log.i(TAG, "Enter log() : categoryCode:" + categoryCode + " itemCode:" + itemCode);

        boolean rst = false;

        if (context == null) {
            Log.e(TAG, "Initialization is not proper. context is null");
        } else {
            // Settings are reloaded on every call, so a change to isLogAllowed takes effect on the
            // next call.
            AnalyticsUploaderSetting setting = AnalyticsUploaderSetting.getInstance();
            setting.reloadSetting(context);
            if (setting.isLogAllowed()) {
                StringBuilder newLogData = new StringBuilder();
                // A new formatter per call, since SimpleDateFormat is not thread-safe; it formats
                // in the default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                String strDate = sdf.format(new Date());

                // Line format is time, category and item separated by spaces, e.g. SEARCH with
                // SELECTING_SEARCH_BUTTON gives fourteen time digits followed by " 111 111001" and
                // a newline.
                newLogData.append(strDate).append(" ").append(categoryCode.value).append(" ").append(itemCode.value)
                        .append("\n");

                try {
                    // offer blocks up to 250 ms while ten lines are waiting and then returns
                    // false, leaving that line out of the file; because log is synchronized, other
                    // callers wait behind it meanwhile.
                    itemsToLog.offer(newLogData.toString(), QUEUE_WAIT_TIME, TimeUnit.MILLISECONDS);
                    // The writer starts only after the first line is queued; that line waits in
                    // the queue until the new thread takes it.
                    if (!isLogwriterStarted) {
                        startWriting();
                    }
                } catch (InterruptedException e) {
                    // Reached only if the calling thread is interrupted while offer is waiting.
                    Log.e(TAG, "::Queue Full for Data : " + newLogData.toString());
                } catch (NullPointerException npe) {
                    Log.e(TAG, "::Logger : " + npe);
                }

                rst = true;
            } else {
                Log.w(TAG, "AnalyticsLogger.log() is ignored");
            }
        }
        return rst;
    }

    /**
     * Creates a single-thread executor that is never shut down, so its thread runs for the rest of
     * the process; it must run only once, which the flag checked in log ensures.
     */
    private static void startWriting() {
        ExecutorService execServ = Executors.newSingleThreadExecutor();
        execServ.submit(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "Analytics Log Data File Writer Started ....");

                try {
                    // take blocks while the queue is empty; lines are written one at a time in
                    // queue order, so file order matches the order in which log queued them.
                    while (true) {
                        String analyticsData = itemsToLog.take();
                        Log.v(TAG, "Read From Queue: " + analyticsData);

                        writeTofile(analyticsData);
                    }
                } catch (InterruptedException ie) {
                    // An interrupt is the only thing that ends this loop and the thread.
                    Log.e(TAG, "::log: exception: " + ie);
                }
            }
        });
        // Set while log still holds its lock, so no other caller can see the flag as false after
        // the thread was submitted.
        isLogwriterStarted = true;
    }

    /**
     * Appends one queued line, run only on the writer thread, so file access never overlaps with
     * itself.
     */
    private static void writeTofile(String analyticsData) {
        Log.v(TAG, "Enter writeTofile() : analyticsData :" + analyticsData);

        // False means the directory could not be made or rotation failed; the line is then skipped
        // rather than appended to the unrotated file.
        if (checkOldFile()) {
            // getLogPath is joined to the name with no separator, so it must end with one for the
            // file to land inside the log directory.
            String logFilename = AnalyticsUploaderSetting.getInstance().getLogPath() + "statistics"
                    + LOG_EXTENTION;

            File logFile = new File(logFilename); // append
            FileWriter myWriter = null;
            try {
                // true opens in append mode, creating the file when it is absent, e.g. right after
                // a rotation renamed the previous one.
                myWriter = new FileWriter(logFile, true);
                myWriter.write(analyticsData);
                myWriter.close();
            } catch (Exception e) {
                Log.e(TAG, "::log: exception: " + e);
            } finally {
                // Closes the writer when write throws before close; after a successful close it
                // does nothing more, and it accepts null when the constructor failed.
                IOUtils.closeQuietly(myWriter);
            }
        }
    }

    /**
     * Returns true when writeTofile may append to statistics.log, rotating it first when its last
     * write lies in an earlier twenty-minute slot.
     */
    private static boolean checkOldFile() {
        Log.v(TAG, "Enter checkOldFile()");
        boolean rst = true;

        String logPath = AnalyticsUploaderSetting.getInstance().getLogPath();

        File logs_dir = new File(logPath);
        // The directory is created on demand, so the first write after it is removed recreates it.
        if (!logs_dir.exists()) {
            if (!logs_dir.mkdirs()) {
                Log.e(TAG, "::checkOldFile:cannot make logs directory!" + logPath);
                return false;
            }
        }

        File cur_file = new File(logPath + "statistics" + LOG_EXTENTION);
        if (cur_file.exists()) {
            // lastModified is the time of the most recent append, so the slot is decided by the
            // last entry, not by when the file was created.
            long time_created = cur_file.lastModified();
            long cur_time = System.currentTimeMillis();

            long ellapsed_time = cur_time - time_created;

            // Offset of that time within its hour, i.e. the time modulo one hour, from 0 to
            // 3599999.
            long remain_msec_a = time_created - (time_created / MSEC_ONE_HOUR) * MSEC_ONE_HOUR;
            // Same offset moved forward by the elapsed time; it may pass one hour, which still
            // gives a larger slot count.
            long remain_msec_b = remain_msec_a + ellapsed_time;

            // E.g. a last write at 15 minutes past the hour gives 900000 / 1200000 = slot 0; ten
            // minutes later remain_msec_b is 1500000, slot 1, so the file rotates, while at 19
            // minutes past it is 1140000, still slot 0, and the file is kept. A gap of over an
            // hour always rotates, since count_a is at most 2.
            long count_a = remain_msec_a / MSEC_TWENTY_MINUTES;
            long count_b = remain_msec_b / MSEC_TWENTY_MINUTES;

            // Rotate the log once it crosses a twenty-minute boundary
            if (count_a != count_b) {

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                // The archive name carries the last-modified time in the same format as the log
                // lines: statistics_, fourteen digits, then .log.
                String strDate = sdf.format(new Date(time_created));

                StringBuilder oldLogFileName = new StringBuilder();
                oldLogFileName.append(logPath);
                oldLogFileName.append("statistics").append("_").append(strDate)
                        .append(LOG_EXTENTION);

                // Renaming lets writeTofile start a fresh statistics.log; on failure the false
                // result drops this entry, and the next call, seeing the same lastModified, tries
                // the rotation again.
                if (cur_file.renameTo(new File(oldLogFileName.toString()))) {
                    Log.v(TAG, "Analytics log created : " + oldLogFileName.toString());
                } else {
                    Log.e(TAG, "::checkOldFile:cannot rename file to " + oldLogFileName.toString() + "!");
                    rst = false;
                }
            }
        }
        return rst;
    }
}
