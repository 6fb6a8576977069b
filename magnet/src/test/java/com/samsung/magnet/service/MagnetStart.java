package com.samsung.magnet.service;

import android.os.Bundle;

import com.samsung.magnet.codec.BundleCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * The start (README): two devices on Wi-Fi each start the service; an app on each binds it,
 * registers, joins the channel "demo", and a sends b a message. Every reply is printed as
 * "<client> <- <what> <data>". Run with: mvn -f magnet/pom.xml -q test -Dtest=MagnetStart
 */
@RunWith(RobolectricTestRunner.class)
public class MagnetStart {

    @Test
    public void start() throws Exception {
        MagnetClient.wifiOn();
        MagnetClient a = new MagnetClient("a");
        MagnetClient b = new MagnetClient("b");
        a.register();
        b.register();
        a.send(20, "channel", "demo");
        b.send(20, "channel", "demo");
        a.await(99);
        b.await(99);
        Bundle payload = new Bundle();
        BundleCodec.encode(new byte[][] { "hello".getBytes(StandardCharsets.UTF_8) }, payload);
        a.send(31, "channel", "demo", "trans_id", 1, "type", "TEXT", "", payload);
        a.await(10);
        System.out.println("b got: " + new String(BundleCodec.decode(b.await(54).getData())[0], StandardCharsets.UTF_8));
        a.controller.destroy();
        b.controller.destroy();
    }
}
