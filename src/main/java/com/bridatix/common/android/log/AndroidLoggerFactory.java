/*
 * Creates and caches AndroidLogger instances keyed by full logger name, and gives each a numeric
 * level from a name-to-level table. A level lookup walks from the name up through its
 * dot-separated ancestors to the empty name, and falls back to DEFAULT_LOG_LEVEL if none has an
 * entry. The table can be loaded from or saved to LogLevels.txt in external storage, or edited
 * through setLogLevel and the clear methods. Each change pushes recomputed levels into every
 * cached logger. The logger cache is a ConcurrentMap, while the level table is a plain HashMap
 * guarded by synchronizing on the factory.
 */
package com.bridatix.common.android.log;

import android.content.Context;
import android.os.Environment;

import com.sec.pcw.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public class AndroidLoggerFactory implements ILoggerFactory {
    private static final String TAG = "mfl_AndroidLoggerFactory";

    private static final int DEFAULT_LOG_LEVEL = 2;

    /**
     * Upper bound on tag length produced by getTag.
     */
    private static final int TAG_MAX_LENGTH = 23;
    private static final String LOG_FILENAME = "LogLevels.txt";

    /**
     * Keyed by the full name passed to getLogger, not the shortened tag, so names with the same
     * last segment get separate loggers that may share a tag.
     */
    protected final ConcurrentMap<String, AndroidLogger> nameToLogMap = new ConcurrentHashMap<String, AndroidLogger>();
    /**
     * Exact names to configured levels; only read or written while holding this factory's lock.
     */
    private final Map<String, Integer> nameToLevelMap = new HashMap<String, Integer>();

    public AndroidLoggerFactory() {

    }

    public Logger getLogger(String name) {
        // Cached loggers are returned without taking any lock.
        AndroidLogger log = nameToLogMap.get(name);
        if (log == null) {
            final String tag = getTag(name);
            log = createLogger(tag);
            // If two threads race, putIfAbsent keeps the first logger and the other thread's
            // instance is discarded, so each name maps to one logger.
            final AndroidLogger existingLog = nameToLogMap.putIfAbsent(name, log);
            if (existingLog != null) {
                // someone beat us to it
                log = existingLog;
            } else {
                // we created it
                synchronized (this) {
                    // Looking up and applying the level under the factory lock keeps a concurrent
                    // setLogLevel or load from running between the two steps and being overwritten
                    // with a stale level.
                    log.setLevel(getLogLevel(name));
                }
            }
        }
        return log;
    }

    /**
     * Subclasses can override this to return their own AndroidLogger subtype.
     */
    protected AndroidLogger createLogger(final String tag) {
        return new AndroidLogger(tag);
    }

    /**
     * Returns the tag to use for calls to the android logging system. If the name contains a dot that is neither the first character nor
     * among the last two, the part after the last dot is prefixed with "mfl_" and truncated to 23 characters; otherwise the name is used as is.
     * 
     * @param name
     * @return the tag for the given logger name
     */
    private final String getTag(final String name) {
        String tag = name;
        if (tag != null) {
            final int indexOfLastDot = tag.lastIndexOf('.');
            // E.g. "com.app.net.HttpClient" becomes "mfl_HttpClient", while "a.b" (dot just before
            // the last character) and "Main" (no dot) stay unchanged; a null name yields a null
            // tag.
            if (indexOfLastDot > 0 && indexOfLastDot < (tag.length() - 2)) {
                tag = tag.substring(indexOfLastDot + 1);
                tag = "mfl_" + tag;
                if (tag.length() > TAG_MAX_LENGTH) {
                    tag = tag.substring(0, TAG_MAX_LENGTH);
                }
            }
        }
        return tag;
    }

    /**
     * Returns the most specific configured level: for "a.b.c" it tries "a.b.c", "a.b", "a", then
     * the empty name, and stops once the parent becomes null.
     */
    public synchronized int getLogLevel(String logName) {
        Integer level = nameToLevelMap.get(logName);
        while (level == null && logName != null) {
            logName = getParentLoggerName(logName);
            level = nameToLevelMap.get(logName);
        }
        if (level == null) {
            level = DEFAULT_LOG_LEVEL;
        }

        return level;
    }

    /**
     * Checks only the exact name; a level inherited from an ancestor does not count.
     */
    public synchronized boolean isLogLevelDefined(final String logName) {
        return nameToLevelMap.containsKey(logName);
    }

    /**
     * Parent of "a.b.c" is "a.b"; a name without a dot has the empty name as parent, and an empty
     * or null name has a null parent, which ends the ancestor walks.
     */
    private String getParentLoggerName(final String logName) {
        return StringUtils.isEmpty(logName) ? null : logName.contains(".") ? StringUtils.substringBeforeLast(logName, ".") : "";
    }

    public synchronized void loadLogLevels(final Context context) {
        int level;
        String name;
        String[] names;

        final File logLevelsFile = new File(Environment.getExternalStorageDirectory(), LOG_FILENAME);
        // If the file is absent nothing changes, not even the levels of existing loggers.
        if (logLevelsFile.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(logLevelsFile), "UTF-8"));

                // The table is cleared only after the file has opened, so a file that cannot be
                // opened keeps the old levels; a read error midway leaves only the lines parsed so
                // far.
                nameToLevelMap.clear();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line must be a name and an integer separated by one space, e.g.
                    // "com.app 3"; a doubled space yields more than two fields and the line is
                    // skipped.
                    names = line.split(" ");
                    if (names.length == 2) {
                        try {
                            name = names[0];
                            level = Integer.parseInt(names[1]);
                            nameToLevelMap.put(name, level);
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "Ignoring malformed line in logLevelsFile: " + line);
                        }
                    } else {
                        Log.w(TAG, "Ignoring malformed line in logLevelsFile: " + line);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Trouble reading " + logLevelsFile, e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }

                // Runs even after a read failure, so cached loggers match whatever the table now
                // holds.
                updateExistingLoggers();
            }

            Log.i(TAG, "Read " + nameToLevelMap.size() + " entries from " + logLevelsFile);
        }
    }

    public synchronized void saveLogLevels(final Context context) {
        final File logLevelsFile = new File(Environment.getExternalStorageDirectory(), LOG_FILENAME);

        BufferedWriter writer = null;
        try {
            // Overwrites the file (append false) in the same name-space-level format that
            // loadLogLevels parses.
            writer = new BufferedWriter(new FileWriterWithEncoding(logLevelsFile, "UTF-8", false));
            for (final Map.Entry<String, Integer> entry : nameToLevelMap.entrySet()) {
                writer.write(entry.getKey());
                writer.write(" ");
                writer.write(String.valueOf(entry.getValue()));
                writer.newLine();
            }
            writer.flush();
            writer.close();
        } catch (Exception e) {
            Log.e(TAG, "Trouble saving logLevelsFile to " + logLevelsFile, e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        Log.i(TAG, "Saved " + nameToLevelMap.size() + " entries to " + logLevelsFile);
    }

    /**
     * Combines the names of created loggers and configured levels, then adds every ancestor, e.g.
     * "a.b" also adds "a" and the empty name.
     */
    public synchronized Set<String> getAllLoggerNames() {
        Set<String> names = new HashSet<String>();
        names.addAll(nameToLogMap.keySet());
        names.addAll(nameToLevelMap.keySet());

        // Add all the parent loggers
        final Set<String> temp = new HashSet<String>(names);
        // Iterates over the copy because names grows inside the loop.
        for (final String name : temp) {
            String parentName = getParentLoggerName(name);
            while (parentName != null) {
                names.add(parentName);
                parentName = getParentLoggerName(parentName);
            }
        }

        return names;
    }

    /**
     * Takes effect at once for cached loggers, including descendants that inherit this level.
     */
    public synchronized void setLogLevel(final String loggerName, final int level) {
        nameToLevelMap.put(loggerName, level);
        updateExistingLoggers();
    }

    public synchronized void clearLogLevel(final String loggerName) {
        nameToLevelMap.remove(loggerName);
        updateExistingLoggers();
    }

    public synchronized void clearAllLogLevels() {
        nameToLevelMap.clear();
        updateExistingLoggers();
    }

    /**
     * Recomputes every cached logger's level from the table; each caller already holds the factory
     * lock, which getLogLevel also takes.
     */
    private void updateExistingLoggers() {
        for (final Map.Entry<String, AndroidLogger> logEntry : nameToLogMap.entrySet()) {
            logEntry.getValue().setLevel(getLogLevel(logEntry.getKey()));
        }
    }
}
