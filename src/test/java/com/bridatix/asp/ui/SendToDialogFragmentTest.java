/*
 * These Robolectric tests drive SendToDialogFragment over a bare activity. Each test readies the
 * host apps, signs in and runs media sync. It then inserts any devices through the device content
 * provider and waits until DataModel lists them. Only then does it show the dialog. The dialog is
 * opened beside a Caller fragment added under the tag "send_file", the same value the arguments
 * carry as "sendto_diag_frag_key". Results are read from three places: the dialog's ListView rows,
 * the Caller's chosen device and the alert message text. Device capacities are read back from
 * DataModel after a device answers the info request.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.Device;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The older send-to dialog lists the online PC for a shared file and hands the picked PC to the fragment that opened it. */
@RunWith(RobolectricTestRunner.class)
public class SendToDialogFragmentTest {
    /**
     * The Robolectric application supplies the cache dir for the shared file, the content resolver
     * for device rows and the expected strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The opening fragment, registered under the dialog's key; no screen of the program implements the listener. */
    public static class Caller extends Fragment implements SendToDialogFragment.SendToDialogFragListener {
        /**
         * Stays null until onDeviceChosen runs, so a non-null value proves the dialog reached this
         * fragment.
         */
        Device chosen;

        public void onDeviceChosen(String key, Device selectedDevice, boolean isPersonal, boolean isSignIn) {
            chosen = selectedDevice;
        }

        public void onCancelled(String key) {
        }

        public void onNoDevices(String key) {
        }

        public void onInsufficientSpace(String key) {
        }
    }

    @Test
    public void handsThePickedDeviceToTheCaller() throws Exception {
        // Every test here readies the host apps, signs in and syncs before it inserts a device or
        // shows the dialog.
        HostApps.ready(30059);
        HostApps.signIn();
        StartedServices.runMediaSync();
        // The helper returns only once DataModel lists the PC, so the dialog's list can already
        // include it.
        final int pcId = addOnlinePc();
        // The shared item must exist on disk, because the dialog sizes it to fill its file info.
        File file = new File(app.getCacheDir(), "notes.pdf");
        file.createNewFile();

        Caller caller = new Caller();
        SendToDialogFragment dialog = show(caller, sendFileArgs(Uri.fromFile(file)));
        final ListView rows = dialog.getDialog().findViewById(R.id.list_id);
        // file info (once sized), device label, the PC
        TestHost.waitFor(() -> rows.getChildCount() == 3 && dialog.fileInfoText.length() > 0);
        assertEquals("Office PC", ((TextView) rows.getChildAt(2).findViewById(R.id.device_name_id)).getText().toString());

        // Clicking the content layout of the PC row, not the row itself, is what hands the device
        // to the caller.
        rows.getChildAt(2).findViewById(R.id.sendto_content_linear_layout_id).performClick();
        assertNotNull(caller.chosen);
        assertEquals(pcId, caller.chosen.getId());
        // The dialog's dismissal is a fragment transaction, so it must be applied before isAdded
        // can read false.
        caller.getFragmentManager().executePendingTransactions();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void pcCapacityIsTheSumOfItsDrives() throws Exception {
        // Drives C and D hold 2000 + 3000 = 5000 bytes total and 500 + 1000 = 1500 used, which
        // equals the totalMemory block, so the expected 5000 and 1500 hold either way.
        final int pcId = showWithDeviceAnswering(SlinkDevicePhysicalType.PC, "{\"pc\":{\"driveName\":[{\"name\":\"C\"},{\"name\":\"D\"}],\"totalMemory\":{\"total\":5000,\"used\":1500},"
                + "\"C\":{\"total\":2000,\"used\":500},\"D\":{\"total\":3000,\"used\":1000}}}");
        // The device's answer arrives asynchronously, so the test polls until a non-zero capacity
        // is stored.
        TestHost.waitFor(() -> DataModel.getInstance().getDeviceById(pcId).getCapacityInBytes() > 0);
        assertEquals(5000L, DataModel.getInstance().getDeviceById(pcId).getCapacityInBytes());
        assertEquals(1500L, DataModel.getInstance().getDeviceById(pcId).getUsedCapacityInBytes());
    }

    @Test
    public void spcReplyWithoutItsInfoLeavesTheCapacityUnknown() throws Exception {
        // The answer is an empty JSON object with no member for the SPC.
        int spcId = showWithDeviceAnswering(SlinkDevicePhysicalType.SPC, "{}");
        // Nothing turns true when the capacity stays unknown, so the test idles and sleeps for a
        // fixed 20 rounds of 50 ms (about one second) instead of polling.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // A capacity of zero is how the model shows that the capacity is unknown.
        assertEquals(0L, DataModel.getInstance().getDeviceById(spcId).getCapacityInBytes());
    }

    @Test
    public void authFailureWhileNoDevicesAreListedIsTaken() throws Exception {
        HostApps.ready(30059);
        HostApps.signIn();
        StartedServices.runMediaSync();
        // These arguments carry only the key: no action and no shared item. With no device
        // inserted, the dialog shows its no-devices message.
        Bundle args = new Bundle();
        args.putString("sendto_diag_frag_key", "send_file");
        SendToDialogFragment dialog = show(new Caller(), args);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.no_sendto_devices), messageOf((AlertDialog) dialog.getDialog()));

        // a storage's sign-in fails somewhere in the app while the no-devices notice is up
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_FAILURE").putExtra("DEVICE_ID_EXTRA_KEY", 7));
        ShadowLooper.idleMainLooper();
        // The no-devices dialog must still be showing after the failure broadcast.
        assertTrue(dialog.getDialog().isShowing());
    }

    private static String messageOf(AlertDialog dialog) {
        // Returns null when there is no dialog or no message view, so the waitFor predicates can
        // poll before an alert exists.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void sharedContentWithoutPathShowsTheLoadError() throws Exception {
        HostApps.ready(30059);
        HostApps.signIn();
        StartedServices.runMediaSync();
        final int pcId = addOnlinePc();
        // Registers HomeSyncSupportActivityTest's NoPathProvider under the authority that the
        // content URI below points at.
        Robolectric.setupContentProvider(HomeSyncSupportActivityTest.NoPathProvider.class, "com.example.files");

        final SendToDialogFragment dialog = show(new Caller(), sendFileArgs(Uri.parse("content://com.example.files/report.pdf")));
        final String loadError = app.getString(R.string.sendto_load_files_dialog_error);
        // The load error appears in a separate alert, so the test waits for the latest alert to
        // carry that text.
        TestHost.waitFor(() -> loadError.equals(messageOf(ShadowAlertDialog.getLatestAlertDialog())));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(loadError, messageOf(error));
        // OK, as the user does; it clears the error flag every send-to dialog shares
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's queued work before the test ends.
        ShadowLooper.idleMainLooper();
    }

    /** The dialog for a shared file, listing an online device of the given type that answers its info request with the document; the device's id. */
    private int showWithDeviceAnswering(SlinkDevicePhysicalType type, String answer) throws Exception {
        HostApps.ready(30059);
        HostApps.signIn();
        StartedServices.runMediaSync();
        // The fake DeviceInfo provider is registered under the platform's authority. Its static
        // answer is set next, before the dialog can query it.
        Robolectric.setupContentProvider(RemoteDeviceInfoTest.PlatformDeviceInfo.class, HostApps.PLATFORM + ".provider.DeviceInfo");
        // This is a static field, so each test that uses the helper overwrites the value of the
        // one before.
        RemoteDeviceInfoTest.PlatformDeviceInfo.answer = answer;
        ContentValues values = new ContentValues();
        values.put("transport_type", SlinkDeviceTransportType.SLINK.name());
        values.put("physical_type", type.name());
        values.put("alias_name", "Remote");
        // Writes WIFI into the network mode columns so the device is listed as reachable.
        SlinkNetworkMode.WIFI.toContentValues(values);
        // The insert returns the new row's URI, and its last path segment is the device id.
        final int id = Integer.parseInt(app.getContentResolver().insert(ASPMediaStore.Device.CONTENT_URI, values).getLastPathSegment());
        TestHost.waitFor(() -> DataModel.getInstance().getDeviceById(id) != null);
        File file = new File(app.getCacheDir(), "notes.pdf");
        file.createNewFile();

        final SendToDialogFragment dialog = show(new Caller(), sendFileArgs(Uri.fromFile(file)));
        final ListView rows = dialog.getDialog().findViewById(R.id.list_id);
        // Three rows, as in the first test: file info, device label and the device. The file info
        // text must also be filled before the caller asserts anything.
        TestHost.waitFor(() -> rows.getChildCount() == 3 && dialog.fileInfoText.length() > 0);
        return id;
    }

    /** An online PC of 1000 bytes, 100 used, in the device table; its id once the data model lists it. */
    private int addOnlinePc() throws Exception {
        ContentValues pc = new ContentValues();
        pc.put("transport_type", SlinkDeviceTransportType.SLINK.name());
        pc.put("physical_type", SlinkDevicePhysicalType.PC.name());
        pc.put("alias_name", "Office PC");
        // Sets 1000 bytes of capacity and, on the next line, 100 bytes used.
        pc.put("web_storage_total_capacity_id", 1000L);
        pc.put("web_storage_used_capacity_id", 100L);
        SlinkNetworkMode.WIFI.toContentValues(pc);
        final int pcId = Integer.parseInt(app.getContentResolver().insert(ASPMediaStore.Device.CONTENT_URI, pc).getLastPathSegment());
        TestHost.waitFor(() -> DataModel.getInstance().getDeviceById(pcId) != null);
        return pcId;
    }

    /** The arguments of the dialog for one shared item. */
    private static Bundle sendFileArgs(Uri shared) {
        Bundle args = new Bundle();
        // This key must equal the tag the caller is added under in show, or the dialog cannot find
        // its listener.
        args.putString("sendto_diag_frag_key", "send_file");
        args.putString("sva_action", Intent.ACTION_SEND);
        args.putParcelable("sva_parcel", shared);
        return args;
    }

    /** The dialog shown over a new screen, opened by the caller registered under the dialog's key. */
    private static SendToDialogFragment show(Caller caller, Bundle args) {
        // Each call builds a fresh activity, so every dialog gets its own fragment manager.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow adds the caller at once, so it is in place before the dialog looks it up.
        host.getFragmentManager().beginTransaction().add(caller, "send_file").commitNow();
        SendToDialogFragment dialog = new SendToDialogFragment();
        dialog.setArguments(args);
        dialog.show(host.getFragmentManager(), "dialog");
        // Applies the show transaction so that getDialog returns the dialog straight after this
        // call.
        host.getFragmentManager().executePendingTransactions();
        return dialog;
    }
}
