/*
 * Drives two MagnetService instances, one inside each MagnetClient, through their Messengers and
 * checks the replies each client collects. setUp marks Wi-Fi connected and builds both clients,
 * and tearDown destroys both services. Most tests first register both clients and join a shared
 * channel. They then send a request from a and wait for the reply on a and the delivery on b,
 * matched by message code and bundle contents. Each await removes the message it matches from that
 * client's list, so a second await for the same code needs a second message.
 */
package com.samsung.magnet.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.samsung.magnet.codec.BundleCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/**
 * The jobs of the service through its Messenger, between two clients on two services (two
 * nodes of the mesh on this machine).
 */
@RunWith(RobolectricTestRunner.class)
public class MagnetServiceTest {

    /**
     * Each client creates and owns its own service, so a and b are two separate nodes, and setUp
     * builds a new pair for every test.
     */
    private MagnetClient a;
    private MagnetClient b;
    /**
     * Node names that the services report at registration. They are set only by registerBoth and
     * are compared with the origin field of what the other side receives.
     */
    private String nameA;
    private String nameB;

    @Before
    public void setUp() {
        // Called before either client is built, because each service is created inside the
        // MagnetClient constructor.
        MagnetClient.wifiOn();
        a = new MagnetClient(null);
        b = new MagnetClient(null);
    }

    @After
    public void tearDown() {
        // Ends both services so that the next test starts from a new pair.
        a.controller.destroy();
        b.controller.destroy();
    }

    /**
     * a finishes its whole registration before b starts. Both services already exist from setUp,
     * which is when a waits for its peer-found reply.
     */
    private void registerBoth() throws Exception {
        nameA = a.register();
        nameB = b.register();
    }

    /**
     * Both joins are sent before either side waits. Each predicate also checks the channel, so a
     * JOIN event for a different channel is left in the list.
     */
    private void joinBoth(String channel) throws Exception {
        a.send(20, "channel", channel);
        b.send(20, "channel", channel);
        a.await(99, d -> "JOIN".equals(d.getString("event")) && channel.equals(d.getString("channel")));
        b.await(99, d -> "JOIN".equals(d.getString("event")) && channel.equals(d.getString("channel")));
    }

    /**
     * Fills the file with random bytes seeded by the size, so equal sizes give equal contents. For
     * example, file(200000) writes 200000 bytes.
     */
    private static File file(int size) throws Exception {
        File file = File.createTempFile("magnet", ".zip");
        file.deleteOnExit();
        byte[] content = new byte[size];
        new Random(size).nextBytes(content);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    @Test
    public void registerGivesAnAgentIdAndTheNodeAndRefusesAnUnknownSdkVersion() throws Exception {
        // An sdk_version of 99 gets reply -1, and a later registration on the same client still
        // succeeds.
        a.send(1, "sdk_version", 99);
        a.await(-1);

        registerBoth(); // each gets an agent id, its node's name and then peers found
        // The two services report different node names.
        assertFalse(nameA.equals(nameB));
    }

    @Test
    public void joinAndLeaveAChannelAreSeenByThePeer() throws Exception {
        registerBoth();
        joinBoth("slides");
        // a joins "slides" a second time after joinBoth, and the test expects request code 20 back
        // as the reply.
        a.send(20, "channel", "slides");
        a.await(20); // a duplicate join is echoed

        // b leaves the channel, and a receives a PART event with b's node name as its origin.
        b.send(21, "channel", "slides");
        Bundle part = a.await(99, d -> "PART".equals(d.getString("event"))).getData();
        assertEquals(nameB, part.getString("origin"));
        assertEquals("slides", part.getString("channel"));
    }

    @Test
    public void sendDataReachesThePeer() throws Exception {
        registerBoth();
        joinBoth("slides");
        Bundle payload = new Bundle();
        // The two byte arrays go into payload. It is passed under the key "", and send() merges a
        // Bundle with putAll, so that key is never used.
        BundleCodec.encode(new byte[][] { { 1, 2 }, { 3 } }, payload);
        a.send(31, "channel", "slides", "trans_id", 5, "type", "SLIDE", "", payload);

        // The sender's reply echoes trans_id 5 without an error. The receiver's message 54 carries
        // origin, channel and type, and its parts decode in their original order.
        Bundle reply = a.await(10).getData();
        assertEquals(5, reply.getInt("trans_id"));
        assertFalse(reply.containsKey("error"));
        Bundle data = b.await(54).getData();
        assertEquals(nameA, data.getString("origin"));
        assertEquals("slides", data.getString("channel"));
        assertEquals("SLIDE", data.getString("type"));
        byte[][] parts = BundleCodec.decode(data);
        assertArrayEquals(new byte[] { 1, 2 }, parts[0]);
        assertArrayEquals(new byte[] { 3 }, parts[1]);
    }

    @Test
    public void sendFileReachesThePeerWithProgressAndTheSenderHearsItCompleted() throws Exception {
        registerBoth();
        joinBoth("slides");
        File file = file(200000);
        a.send(30, "channel", "slides", "trans_id", 7, "type", "application/zip", "path", file.getPath(),
                "exchange_id", "x1");

        // The first reply 10 carries error 69, which the test treats as accepted. A second reply
        // 10 without an error comes at the end.
        assertEquals(69, a.await(10).getData().getInt("error")); // accepted
        Bundle started = a.await(11).getData();
        assertEquals(7, started.getInt("trans_id"));
        // The nodes array contains only b, the other member of the channel.
        assertArrayEquals(new String[] { nameB }, started.getStringArray("nodes"));
        Bundle notified = b.await(50).getData();
        assertEquals(nameA, notified.getString("origin"));
        assertEquals(file.getName(), notified.getString("originalName"));
        assertEquals("x1", notified.getString("exchange_id"));
        assertEquals("application/zip", notified.getString("type"));
        assertEquals(200000, notified.getLong("file_size"));
        // Progress messages with a smaller offset are skipped and stay in b's list. The wait ends
        // on the one whose offset equals all 200000 bytes.
        b.await(51, d -> d.getLong("offset") == 200000);
        Bundle received = b.await(52).getData();
        // The hash in the notification matches the one in the completion, and the bytes of the
        // copy are then compared with the source.
        assertEquals(notified.getString("hash"), received.getString("hash"));
        File copy = new File(received.getString("path"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));
        // The received copy is not covered by deleteOnExit, so it is removed here.
        copy.delete();

        Bundle completed = a.await(10).getData();
        assertEquals(7, completed.getInt("trans_id"));
        assertEquals("slides", completed.getString("channel"));
        assertFalse(completed.containsKey("error"));
    }

    @Test
    public void aPropertySetOnOneNodeIsReadOnTheOther() throws Exception {
        registerBoth();
        // Request 8 sets the property on a's node, and request 9 reads it back there with trans_id
        // 1.
        a.send(8, "prop_key", "title", "prop_value", new byte[] { 42 });
        a.send(9, "trans_id", 1, "prop_key", "title");
        assertArrayEquals(new byte[] { 42 }, a.await(9).getData().getByteArray("prop_value"));

        // b asks for a's property with a new trans_id on each pass. A reply with no value means
        // the property has not arrived yet, and the assert fails on the reply to trans_id 1000.
        for (int i = 2;; i++) {
            b.send(9, "trans_id", i, "prop_key", "title", "origin", nameA);
            Bundle got = b.await(9).getData();
            assertEquals(nameA, got.getString("origin"));
            if (got.getByteArray("prop_value") != null) {
                assertArrayEquals(new byte[] { 42 }, got.getByteArray("prop_value"));
                break;
            }
            assertTrue("the property never came", i < 1000);
        }
    }

    @Test
    public void listChannelsNamesTheAgentsChannels() throws Exception {
        registerBoth();
        a.send(20, "channel", "slides");
        a.send(7, "trans_id", 3);
        Bundle list = a.await(7).getData();
        assertEquals(3, list.getInt("trans_id"));
        // The list also holds "Magnet", which a never joins in this test. Sorting makes the check
        // independent of order.
        assertEquals(Arrays.asList("Magnet", "slides"), list.getStringArrayList("channels").stream().sorted().toList());
    }

    @Test
    public void cancelStopsAFileTransferAtBothEnds() throws Exception {
        registerBoth();
        joinBoth("slides");
        // A cancel on a channel that was never joined gets reply 11 with error -5.
        a.send(6, "channel", "unknown", "trans_id", 8);
        assertEquals(-5, a.await(11).getData().getInt("error"));

        // 16 << 20 is 16 MiB, large enough that a cancel sent right away is expected to arrive
        // before the transfer completes.
        File file = file(16 << 20);
        a.send(30, "channel", "slides", "trans_id", 9, "type", "application/zip", "path", file.getPath());
        a.send(6, "channel", "slides", "trans_id", 9);

        // Skips the reply 10 that carries 69 (accepted) and takes the completion. That completion
        // carries error 2, and b also gets message 53 with error 2.
        Bundle completed = a.await(10, d -> !d.containsKey("error") || d.getInt("error") != 69).getData();
        assertEquals(9, completed.getInt("trans_id"));
        assertEquals(2, completed.getInt("error")); // cancelled
        assertEquals(2, b.await(53).getData().getInt("error"));
    }
}
