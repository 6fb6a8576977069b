/*
 * Routes server log messages to Logger by numeric level and forwards every message to the
 * NodeServerService instance as a progress notification. Levels 1 to 5 map to detail, info, debug,
 * verbose and error. Request start and end events are forwarded at level 1 without logging. Start
 * completion is reported as a running notification carrying the config file.
 */
package com.sec.pcw.server;

import com.sec.pcw.util.Logger;

public class NodeServerLog
{
    public static void serverLog(int level, String tag, String message)
    {
        switch (level) {
            case 1:
                Logger.detail(tag, message);
                break;
            case 2:
                Logger.info(tag, message);
                break;
            case 3:
                Logger.debug(tag, message);
                break;
            case 4:
                Logger.verbose(tag, message);
                break;
            case 5:
                Logger.error(tag, message);
                break;
            default:
                // Other levels are not logged but are still forwarded below.
                break;
        }

        NodeServerService.getInstance().notifyProgress(level, tag, message);
    }

    public static void requestStart(String tag, String message)
    {
        // requestEnd sends the same level 1 notification, so only tag and message tell the two
        // apart.
        NodeServerService.getInstance().notifyProgress(1, tag, message);
    }

    public static void requestEnd(String tag, String message)
    {
        NodeServerService.getInstance().notifyProgress(1, tag, message);
    }

    public static void serverStartComplete(String configFile)
    {
        NodeServerService.getInstance().notifyRunning(configFile);
    }
}
