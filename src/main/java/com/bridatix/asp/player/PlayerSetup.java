/*
 * Registers the embedded player's shared services in the ServiceLocator at start-up, but only when
 * the embedded player is installed; otherwise it logs and registers nothing. Each service is
 * created once and bound under its lookup type, so later code fetches it with ServiceLocator.get.
 * The application object must already be bound under IASPApplication, and a LocalBroadcastManager
 * must already be bound, before initializePlayer runs.
 */
package com.bridatix.asp.player;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.ForegroundManager;
import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.compatibility.asf.AsfConst;
import com.bridatix.asp.compatibility.asf.impl.RemoteAudioPlayerBeforeL;
import com.bridatix.asp.compatibility.asf.impl.RemoteAudioPlayerForL;
import com.bridatix.asp.dlna.RemoteAudioPlayer;
import com.bridatix.asp.nts.NTSUtils;
import com.bridatix.asp.sync.NTSServerSettingSyncManager;
import com.bridatix.asp.ui.NotificationMiniPlayer;
import com.bridatix.asp.util.AudioPlayer;
import com.sec.pcw.util.Log;
import com.lorsavel.asp.player.PlayerController;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pcloud.net.nat.NetworkTraversal;

public class PlayerSetup {

    private static final String TAG = "mfl_" + PlayerSetup.class.getSimpleName();
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    public static void initializePlayer() {
        if (IASPApplication.IS_EMBEDDED_PLAYER_INSTALLED) {
        	// The object registered under IASPApplication with the name "ASPApplication" serves as
        	// the Application for every service built below.
        	final Application aspApplication = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");

            ServiceLocator.bind(
                new ForegroundManager(aspApplication, ServiceLocator.get(LocalBroadcastManager.class),
                    (PowerManager) aspApplication.getSystemService(Context.POWER_SERVICE)), ForegroundManager.class);
            ServiceLocator.bind(new NTSUtils(), NTSUtils.class);
            ServiceLocator.bind(new AudioPlayer(aspApplication), AudioPlayer.class);
            ServiceLocator.bind(new NotificationMiniPlayer(aspApplication), NotificationMiniPlayer.class);

            // Both implementations are bound under the RemoteAudioPlayer type, so callers get the
            // one that matches the platform level without checking it themselves.
            if (AsfConst.IS_L_OR_LATER) {
                ServiceLocator.bind(new RemoteAudioPlayerForL(aspApplication), RemoteAudioPlayer.class);
            } else {
                ServiceLocator.bind(new RemoteAudioPlayerBeforeL(aspApplication), RemoteAudioPlayer.class);
            }

            // This one cached thread pool is shared by every caller that looks up ExecutorService.
            ServiceLocator.bind(Executors.newCachedThreadPool(), ExecutorService.class);
            final NTSServerSettingSyncManager ntsServerSettingSyncManager = new NTSServerSettingSyncManager();
            ServiceLocator.bind(ntsServerSettingSyncManager, NTSServerSettingSyncManager.class);
            ServiceLocator.bind(new PlayerController(), PlayerController.class);
            // The returned instance is not kept; the call makes the traversal singleton get
            // created during setup.
            NetworkTraversal.getInstance();

        } else {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "::initializePlayer: embedded player dosen't be installed. initialze ignored");
            }
        }
    }
}
