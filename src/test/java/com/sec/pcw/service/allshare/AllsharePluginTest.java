/*
 * Drives AllsharePlugin the way the node server does. It registers a fake media server with
 * DeviceFinder, discovers it, then browses from the root folder down to a song, and checks that an
 * unknown server is refused. Each plugin call goes through call, which runs it on a new thread,
 * keeps the main looper draining until it finishes, then parses the returned string as JSON.
 */
package com.sec.pcw.service.allshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sec.android.allshare.DeviceFinder;
import com.sec.android.allshare.Item;
import com.sec.android.allshare.media.Provider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class AllsharePluginTest {

    /** As the node server calls the plugin: on its own thread, while Android's main thread runs. */
    private static JSONObject call(Callable<String> plugin) throws Exception {
        FutureTask<String> task = new FutureTask<String>(plugin);
        new Thread(task).start();
        // If a plugin call waits for work posted to the main thread, that work runs only when this
        // loop idles the looper, every 10 ms.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // task.get rethrows any exception from the plugin wrapped in an ExecutionException, which
        // fails the test.
        return new JSONObject(task.get());
    }

    /** A media server on the LAN is found and its folders browsed down to a song. */
    @Test
    public void findsAMediaServerAndBrowsesItsFolders() throws Exception {
        Provider nas = new Provider("uuid:nas", "Living room NAS", "192.168.0.20");
        Item music = Item.createFolder("Music", false);
        // Builds the tree root → Music folder → Song, so a two-level browse is needed to reach the
        // song.
        nas.addItem(nas.getRootFolder(), music);
        nas.addItem(music, new Item.LocalContentBuilder("/music/song.mp3", "audio/mpeg").setTitle("Song").build());
        DeviceFinder.addDevice(nas);

        JSONObject devices = call(new Callable<String>() {
            public String call() {
                return AllsharePlugin.discoverDevices("PROVIDER");
            }
        });
        // The device is matched by the uuid given as the first Provider constructor argument.
        assertEquals("uuid:nas", devices.getJSONArray("devices").getJSONObject(0).getString("uuid"));

        final JSONObject root = call(new Callable<String>() {
            public String call() {
                return AllsharePlugin.browseItemList("uuid:nas", "/", 0, 10);
            }
        });
        JSONObject folder = root.getJSONArray("items").getJSONObject(0);
        assertEquals("Music", folder.getString("title"));
        JSONObject songs = call(new Callable<String>() {
            public String call() throws Exception {
                // The folder id is taken from the root listing rather than written as a literal,
                // so the test follows whatever id the plugin assigns.
                return AllsharePlugin.browseItemList("uuid:nas", root.getJSONArray("items").getJSONObject(0).getString("id"), 0, 10);
            }
        });
        assertEquals("Song", songs.getJSONArray("items").getJSONObject(0).getString("title"));

        // an unknown server is refused
        assertEquals("-417303", call(new Callable<String>() {
            public String call() {
                return AllsharePlugin.browseItemList("uuid:none", "/", 0, 10);
            }
        }).getString("result"));
    }
}
