/*
 * Shows a document item as a page in the player: instead of playing media it displays a file-type
 * icon, and tapping the icon or its caption opens the document through UiUtils. onCreateView
 * inflates the layout, onActivityCreated wires the shared click listener and sets the icon from
 * the content adapter row at mCurrentIndex, and onPageSelected (once started) reads that row into
 * a MediaInfo, records mDeviceId, sets the parent's title and refreshes the icon. The playback
 * hooks are empty or report no position and not playing. onDialogResult opens the document once
 * the open-prompt dialog returns OK.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.ContentId;
import com.bridatix.asp.ui.dialog.BasicDialogListener;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentPlayerFragment extends PlayerFragment implements BasicDialogListener {
    final static Logger logger = LoggerFactory.getLogger(DocumentPlayerFragment.class);

    /**
     * The placeholder ImageView that shows the icon for the document's file type
     */
    private ImageView placeholderIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.document_player, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logger.debug("::initUI: {}", mCurrentIndex);
        View view = getView();
        // Without a view nothing is wired and placeholderIcon stays unset; onPageSelected makes
        // the same view check before it reaches updatePlaceholderIcon.
        if (view == null) {
            logger.info("::initUI: getView() == null; quitting without initializing UI");
            return;
        }

        // One listener serves both the icon and its caption, so tapping either behaves the same.
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device is looked up at click time, so a device that went away after the page
                // was selected gets the connection toast instead of the viewer.
                final IDevice device = dataModel.getDeviceById(mDeviceId);
                if (device != null && device.isPresence()) {
                    final ContentAdapter<ContentId> contentAdapter = parent.getContentAdapter();
                    if (contentAdapter == null) {
                        logger.warn("::onClick: contentAdapter == null; can't display document viewer");
                    } else {
                        // Opens the adapter's single selected row, which is not read from
                        // mCurrentIndex here.
                        UiUtils.showDocument(DocumentPlayerFragment.this, contentAdapter.getSingleSelectedRow(), getActivity(), contentAdapter);
                    }
                } else {
                    UiUtils.showToast(getActivity(), R.string.home_noti_check_connection);
                }
            }
        };

        placeholderIcon = (ImageView) view.findViewById(R.id.document_placeholder_icon);
        placeholderIcon.setOnClickListener(clickListener);

        view.findViewById(R.id.document_placeholder_icon_text).setOnClickListener(clickListener);

        // moveToPosition fails on an empty adapter or an out-of-range index; the icon then keeps
        // its layout default.
        final ContentAdapter<ContentId> cursor = parent.getContentAdapter();
        if (cursor != null && cursor.moveToPosition(mCurrentIndex)) {
            updatePlaceholderIcon(cursor);
        }
    }

    @Override
    public final int getPosition() {
        // A document has no playback position, so this is always 0.
        return 0;
    }

    public final void releaseContent() {
    }

    public final void clearContent() {
    }

    public final boolean canPlayInBackground() {
        return false;
    }

    @Override
    public final void onPageSelected(PlayerActivity.PlayerInterface prevPlayer, PlayerActivity.PlayerInterface.SelectionReason reason) {
        logger.trace("::onPageSelected: {}", mCurrentIndex);
        super.onPageSelected(prevPlayer, reason);

        // Before the fragment is started, the row is not read and mediaInfo and the title keep
        // their earlier values.
        if (!isStarted()) {
            return;
        }

        final Cursor cursor = parent.getContentAdapter();
        final int pos = mCurrentIndex;

        View view = getView();
        if (view == null) {
            logger.debug("::initContent: Trying to initialize without the UI");
            return;
        }

        // For example, with 3 rows and mCurrentIndex 5, moveToPosition returns false and the
        // method logs and returns before touching mDeviceId.
        if (cursor == null || !cursor.moveToPosition(pos)) {
            logger.error("::initContent: moveToPosition failed: {}", pos);
            return;
        }

        int id = CursorUtils.getInt(cursor, "_id");

        mDeviceId = CursorUtils.getInt(cursor, "device_id");
        // mDeviceId is already updated at this point, but returning here keeps the previous
        // mediaInfo and title.
        if (dataModel.getDeviceById(mDeviceId) == null) {
            logger.error("::initContent: getDeviceById failed: {}", mDeviceId);
            return;
        }

        // The value 15 passed here is the same one stored in mediaInfo.mediaType below.
        final String trackName = CursorUtils.getString(cursor, UiUtils.getDisplayNameColumnForMediaType(15));
        final String contentType = CursorUtils.getString(cursor, MediaStore.MediaColumns.MIME_TYPE);
        final String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        mediaInfo = new MediaInfo(id, contentType, path, trackName);
        mediaInfo.mediaType = 15;
        mediaInfo.setRemoteDeviceId(mDeviceId);
        mediaInfo.setSourceMediaId(CursorUtils.getString(cursor, "source_media_id"));

        // The track name is the player's title.
        parent.setTitleLabel(trackName);

        updatePlaceholderIcon(cursor);

        logger.debug("::initContent: {}", mediaInfo);
    }

    protected final void onPageDeselected() {
    }

    protected final void onItemChanged(int newPosition) {
    }

    private void updatePlaceholderIcon(Cursor cursor) {
        // The icon depends only on the row's display name, as passed to
        // UiUtils.getFileTypeResourceId.
        final String fileName = CursorUtils.getString(cursor, OpenableColumns.DISPLAY_NAME);
        final int iconResId = UiUtils.getFileTypeResourceId(fileName, false);
        placeholderIcon.setImageResource(iconResId);
    }

    @Override
    public final int getType() {
        return PlayerActivity.PlayerInterface.PLAYER_TYPE_DOCUMENT;
    }

    public final boolean isPlaybackSupported() {
        return false;
    }

    @Override
    public final IDLNADevice.DeviceType getDLNADeviceType() {
        return IDLNADevice.DeviceType.UNKNOWN;
    }

    @Override
    protected final void onTrackChanged() {
    }

    @Override
    protected final void onDeviceStateChanged(String playerId, int changedReason) {
    }

    @Override
    public final void handleVideoAppInAppButton() {
    }

    @Override
    public final void handleVideoZoomButton() {
    }

    @Override
    public final boolean canHideControls() {
        // Nothing plays on this page, so the controls may always be hidden.
        return true;
    }

    @Override
    public final boolean isPlaying() {
        return false;
    }

    @Override
    public final boolean isPaused() {
        return false;
    }

    @Override
    public final void resume() {
    }

    @Override
    public final void handlePlayButton() {
    }

    @Override
    public final void handleSeekBarChange(int position) {
    }

    @Override
    public final void pause() {
    }

    public final void onPlayerStop() {
    }

    @Override
    public final void onDialogResult(int requestCode, int resultCode, Bundle data) {
        logger.debug("onDialogResult");
        // Only the open-prompt request is handled; any other request code, or a result other than
        // RESULT_OK, does nothing.
        switch (requestCode) {
            case R.string.filebrowser_open_prompt:
                if (resultCode == Activity.RESULT_OK) {
                    // The row to open comes from the "position" int in the dialog's result bundle,
                    // not from mCurrentIndex.
                    UiUtils.openDocument(getActivity(), parent.getContentAdapter(), data.getInt("position"));
                }
                break;
        }
    }

    @Override
    protected final String getLoggingTag() {
        // With an SLF4J logger created from the class, this name is the fully qualified class
        // name.
        return logger.getName();
    }
}
