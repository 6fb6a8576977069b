/*
 * Tests NetworkTraversal, a process-wide singleton, against what it needs from the rest of the
 * platform. Before each test the setup stores a group GUID, a local device row and a remote SLINK
 * device row with an unknown peer id, plus server settings, then records the actions of the four
 * lifecycle broadcasts in arrival order. The tests check that initialize succeeds with a signed-in
 * account, fails and terminates without its token, and that a request to the unknown peer brings
 * the core up, fails with connect-error broadcasts and leaves the core running. tearDown
 * terminates the core so the next test starts from scratch.
 */
package pcloud.net.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.AuthInfoHelper;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.NTSSettingsStorageHelper;
import com.bridatix.asp.nts.LifecycleManagingNetworkTraversal;
import com.bridatix.asp.nts.NTSUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** N1: the NAT-traversal core started from the app, through the seclib stand-in (a core with no peers). */
@RunWith(RobolectricTestRunner.class)
public class NetworkTraversalTest {
    /**
     * The four local broadcasts the core sends as it moves through its life, matched by the
     * receiver registered in setUp.
     */
    private static final String STATE = LifecycleManagingNetworkTraversal.BROADCAST_NTS_INITIALIZING_STATE_CHANGED;
    private static final String INITIALIZED = LifecycleManagingNetworkTraversal.BROADCAST_NTS_INITIALIZED;
    private static final String TERMINATED = LifecycleManagingNetworkTraversal.BROADCAST_NTS_TERMINATED;
    private static final String CONNECT_ERROR = LifecycleManagingNetworkTraversal.BROADCAST_NTS_CONNECT_ERROR;

    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The platform's part: this device registered under the user's group, with its peer id.
        app.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE).edit().putString("GUID", "group-guid").commit();
        // The LOCAL row carries this device's own peer id, and the SLINK row is the remote device
        // the third test asks for.
        ContentValues local = new ContentValues();
        local.put("transport_type", "LOCAL");
        local.put("peer_id", "local-peer");
        app.getContentResolver().insert(ASPMediaStore.Device.CONTENT_URI, local);
        ContentValues remote = new ContentValues();
        remote.put("transport_type", "SLINK");
        remote.put("peer_id", "unknown-peer");
        app.getContentResolver().insert(ASPMediaStore.Device.CONTENT_URI, remote);
        // What the NTS server-settings sync stores.
        new NTSSettingsStorageHelper().save(new JSONObject("{\"serverInfo\":{\"TURNServer\":\"127.0.0.1:3478\","
                + "\"PresenceServer\":\"127.0.0.1:5222\",\"STUNServer\":\"127.0.0.1:3478\",\"ConnPort\":\"5050\"}}"));
        // Runs whatever the inserts and the save posted to the main looper, so it is done before
        // any test starts.
        shadowOf(Looper.getMainLooper()).idle();

        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(STATE, INITIALIZED, TERMINATED, CONNECT_ERROR)) {
            filter.addAction(action);
        }
        // The receiver appends each matching action, so the tests can compare both order and
        // count.
        ServiceLocator.get(LocalBroadcastManager.class).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // The singleton outlives a single test, so its core is shut down after each one; otherwise
        // the next test would find it already up.
        NetworkTraversal.getInstance().terminateCore();
    }

    /** The account app's part: a signed-in Samsung account holding its token. */
    private void signIn() {
        AccountManager am = AccountManager.get(app);
        // The same account-type string is used as the auth-token type.
        Account account = new Account("user@example.com", AuthInfoHelper.ACCOUNT_TYPE);
        am.addAccountExplicitly(account, null, null);
        am.setAuthToken(account, AuthInfoHelper.ACCOUNT_TYPE, "osp-token");
    }

    private List<String> received() {
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so the
        // looper is run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    @Test
    public void initializeRunsWithTheAccountAndBroadcastsItsState() throws Exception {
        signIn();
        NetworkTraversal nat = NetworkTraversal.getInstance();

        nat.initialize();

        assertTrue(nat.isNTSInitialized());
        assertFalse(nat.isInitializing());
        assertEquals("group-guid", nat.getNtsGroupId());
        // A state change comes before and after the INITIALIZED broadcast.
        assertEquals(Arrays.asList(STATE, INITIALIZED, STATE), received());
        assertEquals("user@example.com", ServiceLocator.get(AuthInfoHelper.class).getEmailID());
    }

    @Test
    public void withoutTheAccountTokenTheCoreRefusesAndIsTerminated() throws Exception {
        NetworkTraversal nat = NetworkTraversal.getInstance();
        try {
            nat.initialize();
            fail("initialized without a signed-in account");
        } catch (ConnectException e) {
            // The refusal surfaces as ConnectException, with the core's code as its message.
            assertEquals("-5", e.getMessage());
        }
        assertFalse(nat.isNTSInitialized());
        // The same pair of state changes surrounds TERMINATED instead of INITIALIZED.
        assertEquals(Arrays.asList(STATE, TERMINATED, STATE), received());
    }

    @Test
    public void aRequestToAPeerTheCoreDoesNotKnowFails() throws Exception {
        signIn();
        try {
            // No initialize call comes first: the request itself brings the core up, as the
            // INITIALIZED broadcast checked below shows.
            new NTSUtils().executeJSONGetRequest(DataModel.getInstance().getDeviceByPeerId("unknown-peer"), "/api/pCloud/device/info");
            fail("reached a peer the core doesn't know");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("unknown-peer"));
        }
        // the core stays up; each attempt (the client's own retries included) is reported
        assertTrue(NetworkTraversal.getInstance().isNTSInitialized());
        List<String> received = received();
        assertEquals(Arrays.asList(STATE, INITIALIZED, STATE), received.subList(0, 3));
        // Every broadcast after the first three must be CONNECT_ERROR. How many there are depends
        // on the client's retries, so only the kind is checked, and the next line requires at
        // least one.
        assertEquals(Collections.nCopies(received.size() - 3, CONNECT_ERROR), received.subList(3, received.size()));
        assertTrue(received.size() > 3);
        // The core reports a connection type of 0 for the peer it could not reach.
        assertEquals(0, NetworkTraversal.getInstance().getConnectionType("unknown-peer"));
    }
}
