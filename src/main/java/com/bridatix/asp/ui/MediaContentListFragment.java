/*
 * Base list fragment for media items that decides, per device, how play and delete requests are
 * carried out. Playback goes either to a native player on the device, started on a worker thread
 * with the result posted back to the UI thread, or to the in-app player through startPlayer or
 * onPlayAction. Delete builds a query from the subclass's delete adapter and launches the modal
 * delete activity. In the all-devices view, the selected rows are checked first, and a device
 * picker is shown when they span devices. The player-selector callbacks reset isPlaying, either
 * directly or once the background start finishes. onActivityResult passes the deleted song ids to
 * the embedded audio player.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.bridatix.asp.util.SPCUtils;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkFileDeleteUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;
import com.sec.pcw.R;
import com.sec.pcw.util.Log;
import com.lorsavel.asp.player.IPCRemoteAudioPlayer;
import com.lorsavel.asp.player.IPlayerController;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MediaContentListFragment extends CursorBasedContentListFragment implements
        SPCPlayerSelectorFragment.SPCPlayerSelectorListener, CrossDeviceDeleteSelectorFragment.CrossDeviceDeleteSelectorFragmentListener {
    private static final Logger logger = LoggerFactory.getLogger(MediaContentListFragment.class);

    public MediaContentListFragment() {
    }

    /**
     * Narrowing cast: getContentAdapter must return a SingleMediaTypeContentAdapter here, or a
     * ClassCastException is thrown.
     */
    protected final SingleMediaTypeContentAdapter getMediaContentAdapter() {
        return (SingleMediaTypeContentAdapter) getContentAdapter();
    }
      
    protected void playOnSPCDevice() {
        playOnSPCDevice(getContentAdapter());
    }

    /**
     * Shows the loading indicator, then runs the native start call on a worker thread so the UI
     * thread is not held by it. The outcome is posted to the handler so that hiding the indicator
     * and showing dialogs happen on the UI thread.
     */
    protected void playOnSPCDevice(final ContentAdapter<?> contentAdapter) {
        showLoading(LoadingProgressManager.FLAG_LOADING_GENERAL_WORKING);

        new Thread(new Runnable() {
            // Built when the Runnable is constructed, which happens on the calling thread before
            // start(), so the adapter is read there and not on the worker thread.
            private final JSONObject payload = SPCUtils.createNativePlayPayload(contentAdapter, getSendToDialogFragValue(), getSPCPlayerSortType());

            @Override
            public void run() {
                // A false return from the start call is treated as an error.
                final boolean isError = !SPCUtils.startSPCNativePlayer(getActivity(), getDevice(), payload);
                
                // Back on the UI thread...
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading(LoadingProgressManager.FLAG_LOADING_GENERAL_WORKING);
                        if (isError) {
                            ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.play_noti_noplay);
                        } else {
                            SPCUtils.startMiniControllerForNScreen(getActivity(), getDevice());
                        }
                        // Reset whether the start succeeded or failed; on the SPC path this is the
                        // only place the flag is cleared.
                        isPlaying = false;
                    }
                });
            }
        }).start();
    }

    @Override
    public void onSPCPlayerSelectorDialogDismissed(int startIndex, Boolean startPlayback, SPCPlayerSelectorFragment.SPCPlayerType playerType, int controllerType) {
        logger.debug("onPlayerSelectAction: onSPCPlayerSelectorDialogDismissed: playerType: {}", playerType.name());
        // SPC hands playback to the native player and leaves the screen. Any other type plays
        // in-app: with a non-null startPlayback it calls startPlayer at startIndex with no remote
        // display id, and otherwise it falls back to onPlayAction.
        switch (playerType) {
            case SPC:
                playOnSPCDevice();
                onBackPressed();
                break;

            default:
                if (startPlayback != null) {
                    startPlayer(startIndex, null, getContentAdapter(), startPlayback, controllerType);
                } else {
                    onPlayAction();
                }
                isPlaying = false;
                break;
        }
    }

    @Override
    public void onSPCPlayerSelectorDialogError() {
        // Error and cancel both leave the screen and reset isPlaying, without playing anything.
        onBackPressed();
        isPlaying = false;
    }

    @Override
    public void onSPCPlayerSelectorDialogCanceled() {
        logger.debug("onPlayerSelectAction: onSPCPlayerSelectorDialogCanceled invoked.");
        onBackPressed();
        isPlaying = false;
    }

    @Override
    protected ContentListFragment.ContentListAdapter getContentListAdapter() {
        return null;
    }

    /**
     * This null is passed into the native play payload in playOnSPCDevice unless a subclass
     * overrides it.
     */
    @Override
    protected String getSendToDialogFragValue() {
        return null;
    }

    /**
     * Adds checks only in the all-devices view. The loop scans the selected rows, keeps the
     * device_id of the first row it can position on, and sets multiDevice once a row shows a
     * different device_id or a num_devices count above 1. Example: rows on devices 3, 3 and 5 set
     * it at the third row, so the picker is shown. Rows all on device 3 with num_devices 1 do not,
     * and the prompt goes ahead only if device 3 is present.
     */
    @Override
    public void onDeletePrompt() {
    	SingleMediaTypeContentAdapter mMediaContentAdapter = getMediaContentAdapter();
        if (getDevice().isAllDevicesDevice()) {
            // 0 means "not yet taken", so when a row's own device_id is 0, the next positioned row
            // supplies the id instead.
            int device_id = 0;
            boolean multiDevice=false;
            int[] selectIds = mMediaContentAdapter.getAllSelectedRows();
            int num_device_idx = mMediaContentAdapter.getColumnIndex("num_devices");
            for (int i = 0; i < selectIds.length && !multiDevice; i++) {
                if (mMediaContentAdapter.moveToPosition(selectIds[i])) {
                    if (device_id == 0) {
                        device_id = CursorUtils.getInt(mMediaContentAdapter, "device_id");
                    }
                    if (num_device_idx >= 0) {
                        if (device_id != CursorUtils.getInt(mMediaContentAdapter, "device_id") || mMediaContentAdapter.getInt(num_device_idx) > 1) {
                            multiDevice = true;
                        }
                    } else {
                        // Without a num_devices column, the loop ends after the first positioned
                        // row; multiDevice stays false and device_id comes from that row.
                        break;
                    }
                }
            }
            if (multiDevice) {
                CrossDeviceDeleteSelectorFragment fragment = new CrossDeviceDeleteSelectorFragment();
                Bundle args = new Bundle();
                // The picker gets an all-devices delete adapter narrowed to the device_id column,
                // together with this fragment's tag.
                SingleMediaTypeContentAdapter deleteIdsCA = getDeleteContentAdapter(true);
                String[] projection = {"device_id"};
                deleteIdsCA.setProjection(projection);
                deleteIdsCA.setIdFields(projection, FIELD_TYPES_NORMAL);
                args.putParcelable("CONTENT_ADAPTER", deleteIdsCA);
                args.putString("cross_device_delete_fragment", getTag());
                fragment.setArguments(args);
                
                fragment.show(getActivity().getFragmentManager(), "cross_device_picker");
                // The delete now waits for the picker's answer, and the standard prompt is
                // skipped.
                return;
            } else {
                // If the device is known but not present, an error is shown and no prompt appears;
                // an unknown id (null) falls through to the normal prompt.
                IDevice device = DataModel.getInstance().getDeviceById(device_id);
                if (device != null && !device.isPresence()) {
                    ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.home_noti_check_connection, (Object[])null);
                    return;
                }
            }
        }
        super.onDeletePrompt();
    }

    @Override
    public void onCrossDeviceDeleteSelection(int[] deviceids, Bundle args) {
        // The picked devices narrow the delete, and this path always asks for the recycle bin.
        doDeleteAction(deviceids, true);
    }

    @Override
    public void onCrossDeviceDeleteCancelled(Bundle args) {
        // Cancelling shows nothing unless the picker reports that all devices are disconnected.
        boolean isAllDisconnected = args.getBoolean("isAllDisconnected", false);
        if(isAllDisconnected) {
            ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.home_noti_check_connection, (Object[])null);
        }
    }

	@Override
	protected void onDeleteAction(boolean useRecycleBin) {
        doDeleteAction(null, useRecycleBin);
    }

    /**
     * Turns the subclass's delete adapter into a media set and starts the modal delete activity,
     * whose result arrives in onActivityResult under DELETE_ACTIVITY_RESULT. A null
     * selectedDevices means no device filter is added.
     */
    protected void doDeleteAction(int[] selectedDevices, boolean useRecycleBin) {
    	SingleMediaTypeContentAdapter deleteContentAdapter = getDeleteContentAdapter(false);
        // device_id becomes the leading sort key and any existing order is kept after it, e.g.
        // "title" becomes "device_id,title".
        if (StringUtils.isEmpty(deleteContentAdapter.getSortOrder())) {
            deleteContentAdapter.setSortOrder("device_id");
        } else {
            deleteContentAdapter.setSortOrder("device_id" + "," + deleteContentAdapter.getSortOrder());
        }
        if ( selectedDevices != null ) {
            String selection = deleteContentAdapter.getSelection();
            // The existing selection is wrapped in parentheses before the AND, so an OR inside it
            // cannot bind across the new device clause.
            selection = "(" + selection + ") AND (" + UiUtils.createSqlInParameterizedString("device_id", selectedDevices.length) + ")";
            deleteContentAdapter.setSelection(selection);
            if (selectedDevices.length > 0) {
                String[] deviceIds = new String[selectedDevices.length];
                for (int i = 0; i < selectedDevices.length; i++) {
                    deviceIds[i] = Integer.toString(selectedDevices[i]);
                }
                // The device ids are appended after the existing args so they line up with the
                // placeholders that follow the original selection; an empty array adds no args.
                deleteContentAdapter.setSelectionArgs(ArrayUtils.addAll(deleteContentAdapter.getSelectionArgs(), deviceIds));
            }
        }

        final SlinkMediaSet mediaSet = deleteContentAdapter.createMediaSet();
        final Intent modalDeleteActivityIntent = SlinkFileDeleteUtils.getInstance(getActivity()).createModalDeleteActivityIntent(mediaSet);
        modalDeleteActivityIntent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", true);
        modalDeleteActivityIntent.putExtra("com.samsung.android.sdk.samsunglink.RECYCLE_BIN_EXTRA_KEY", useRecycleBin);

        // Device extra: the picked device when exactly one was chosen. Otherwise it is the
        // fragment's own device id when positive, or, for a non-positive id, the device found by
        // getMultiDeviceId. No extra is added when getDevice() is null.
        if (selectedDevices != null && 1 == selectedDevices.length) {
            Log.i("TEST", "::doDeleteAction:deviceFilter[0] : " + selectedDevices[0]);
            modalDeleteActivityIntent.putExtra("com.samsung.android.sdk.samsunglink.DEVICE_ID_EXTRA_KEY", selectedDevices[0]);
        } else {
            if(this.getDevice() != null) {
                logger.debug("::doDeleteAction:getDevice() : " + this.getDevice());
    		    if(this.getDevice().getId() > 0){
                    modalDeleteActivityIntent.putExtra("com.samsung.android.sdk.samsunglink.DEVICE_ID_EXTRA_KEY", this.getDevice().getId());
                } else {
                    modalDeleteActivityIntent.putExtra("com.samsung.android.sdk.samsunglink.DEVICE_ID_EXTRA_KEY",getMultiDeviceId());
                }
            }
        }
        startActivityForResult(modalDeleteActivityIntent, DELETE_ACTIVITY_RESULT);
    }
    
    /**
     * Runs the same selected-row scan as onDeletePrompt but returns the device id: the first
     * non-zero device_id among the selected rows, or 0 if none yields one. multiDevice only ends
     * the loop early and never changes the result, so a mixed selection returns the first row's
     * device.
     */
    private int getMultiDeviceId() {
    	int deviceID = 0;
        boolean multiDevice=false;
        SingleMediaTypeContentAdapter mMediaContentAdapter = getMediaContentAdapter();
        int[] selectIds = mMediaContentAdapter.getAllSelectedRows();
        int num_device_idx = mMediaContentAdapter.getColumnIndex("num_devices");
        for (int i = 0; i < selectIds.length && !multiDevice; i++) {
            if (mMediaContentAdapter.moveToPosition(selectIds[i])) {
                if (deviceID == 0) {
                	deviceID = CursorUtils.getInt(mMediaContentAdapter, "device_id");
                }
                if (num_device_idx >= 0) {
                    if (deviceID != CursorUtils.getInt(mMediaContentAdapter, "device_id") || mMediaContentAdapter.getInt(num_device_idx) > 1) {
                        multiDevice = true;
                    }
                } else {
                    break;
                }
            }
        }
        android.util.Log.i("x","getMultiDeviceId : " +deviceID);
        return deviceID;
    }

	/**
	 * true is requested for the cross-device picker and the details dialog, false for the actual
	 * delete query.
	 */
	protected abstract SingleMediaTypeContentAdapter getDeleteContentAdapter(boolean allDevices);

    @Override
    protected void onDetailsAction() {
        // Uses the first selected row. With no selection the index stays -1, and the dialog
        // appears only if moveToPosition accepts that index.
        ContentAdapter<?> contentAdapter = getContentAdapter();
        int index = -1;
        if (contentAdapter.getAllSelectedRows().length > 0) {
            index = contentAdapter.getAllSelectedRows()[0];
        }
        if (contentAdapter.moveToPosition(index)) {
            DetailsDialogFragment newFrag;
            if (getDevice().isAllDevicesDevice()) {
                int num_devices = CursorUtils.getInt(contentAdapter, "num_devices");
                // An item on more than one device also gets an all-devices delete adapter, loaded
                // synchronously on the calling thread before the dialog is created.
                if (num_devices > 1) {
                    SingleMediaTypeContentAdapter deleteContentAdapter = getDeleteContentAdapter(true);
                    deleteContentAdapter.initContext(getActivity());
                    deleteContentAdapter.loadDataSynchronously();
                    newFrag = DetailsDialogFragment.newInstance(getActivity(), contentAdapter, deleteContentAdapter);
                } else {
                    // true marks the all-devices view with a single-device item; false below marks
                    // a view of one specific device.
                    newFrag = DetailsDialogFragment.newInstance(getActivity(), contentAdapter, true);
                }
            } else {
                newFrag = DetailsDialogFragment.newInstance(getActivity(), contentAdapter, false);
            }
            newFrag.show(getActivity().getFragmentManager(), "dialog");
        }
    }

	protected abstract SPCUtils.SORT getSPCPlayerSortType();

    /**
     * Gives subclasses an onContentLoaded hook that runs before the parent's onDataLoaded
     * handling; the default does nothing.
     */
    protected static class MediaContentListAdapter extends CursorBasedContentListFragment.CursorBasedContentAdapter {

        private final MediaContentListFragment mMediaFragment;

        public MediaContentListAdapter(MediaContentListFragment f) {
            super(f);
            this.mMediaFragment = f;
        }

        @Override
        public void onDataLoaded(final ContentAdapter<?> adapter) {

            onContentLoaded(adapter);

            super.onDataLoaded(adapter);
        }

        protected void onContentLoaded(ContentAdapter<?> adapter) {

        }
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		logger.debug("onActivityResult: " + requestCode + ", res: " + resultCode + ", data: " + data);
		// Only delete results with data are handled, and only when the embedded player is
		// installed and the list cannot go to the native player. The deleted ids go to the local
		// audio player when no remote device id is set, and to the remote player otherwise.
		switch (requestCode) {
		case DELETE_ACTIVITY_RESULT:
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (ASPApplication.IS_EMBEDDED_PLAYER_INSTALLED) {
                    if (NativePlayerStarter.getInstance().isNativePlayerPossible(getContentAdapter(), getActivity()) == false) {
                        String[] deletedIds = data.getStringArrayExtra("EXTRA_DELETE_LIST");
                        if (StringUtils.isEmpty(getRemoteDeviceId())) {
                            final IPlayerController controller = ServiceLocator.getWithClassName(IPlayerController.class, "PlayerController");
                            controller.getAudioPlayer().onSongsDeleted(Arrays.asList(deletedIds));
                        } else {
                            final IPlayerController controller = ServiceLocator.getWithClassName(IPlayerController.class, "PlayerController");
                            IPCRemoteAudioPlayer remoteplayer = controller.getRemoteAudioPlayer();
                            // Ids are compared as strings, so the now-playing id is converted
                            // first; if that song was deleted, the mini player notification is
                            // cancelled by broadcast.
                            if (Arrays.asList(deletedIds).contains(Integer.toString(remoteplayer.getNowPlayingId()))) {
                                Intent intent = new Intent("com.bridatix.asp.ui.NotificationMiniPlayer.CANCEL");
                                ServiceLocator.get(ASPApplication.class).getApplicationContext().sendBroadcast(intent);
                            }
                            
                            remoteplayer.onSongsDeleted(Arrays.asList(deletedIds));
                        }
                    }
                }
            }
            break;
        }
    }
	
	/**
	 * Returns null when the embedded player is not installed, which StringUtils.isEmpty treats as
	 * no remote device.
	 */
	private String getRemoteDeviceId() {
        String deviceId = null;

        if (ASPApplication.IS_EMBEDDED_PLAYER_INSTALLED) {
            deviceId = ServiceLocator.getWithClassName(IPlayerController.class, "PlayerController").getNotificationMiniPlayer().getRemoteDeviceID();
        }

        return deviceId;
    }
}
