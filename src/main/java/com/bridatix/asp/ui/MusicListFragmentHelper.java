/*
 * Starts music playback for a fragment, which supplies its adapter, mode flags and player launch
 * through HelperCallback. onPlayActionHelper chooses the remote or local audio player by whether a
 * remote display id is given. It then either hands the list to the native player when possible, or
 * builds a play list and calls back startPlayer. In normal mode it plays from the single selected
 * row; in edit or group-sort mode it loads a filtered or grouped adapter asynchronously and starts
 * at index 0 once the data arrives.
 */
package com.bridatix.asp.ui;

import android.app.Activity;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.MultiColumnContentId;
import com.bridatix.asp.common.content.SimpleContentAdapterListener;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.common.content.AudioPlayerContentAdapter;
import com.bridatix.asp.util.IAudioPlayer;

import org.apache.commons.lang3.StringUtils;

public class MusicListFragmentHelper {

    public interface HelperCallback {

        Activity getActivity();

        ContentAdapter<?> getContentAdapter();

        boolean isEditing();

        boolean isSortByGroup();

        ContentAdapter<?> createGroupedAudioContentAdapter();

        void startPlayer(int startIndex, String remoteDisplayId, ContentAdapter<?> contentAdapter, Boolean startPlayback);
    }

    public void onPlayActionHelper(final HelperCallback callback, final String remoteDisplayId, final Boolean forcePlay, final IDevice sourceDevice) {
        final IAudioPlayer audioPlayer;

        // A null or blank remoteDisplayId selects the local player.
        if (StringUtils.isNotBlank(remoteDisplayId)) {
            audioPlayer = ServiceLocator.getWithClassName(IAudioPlayer.class, "RemoteAudioPlayer");
        } else {
            audioPlayer = ServiceLocator.getWithClassName(IAudioPlayer.class, "AudioPlayer");
        }

        if (!callback.isEditing() && !callback.isSortByGroup()) {

            // not in edit mode... so play the selected song

            if (NativePlayerStarter.getInstance().isNativePlayerPossible(callback.getContentAdapter(), callback.getActivity())) {

                NativePlayerStarter.getInstance().launchNativeListPlayer(callback.getContentAdapter(), callback.getActivity(), sourceDevice);

            } else {

                // play list

                int singleSelectedRow = callback.getContentAdapter().getSingleSelectedRow();

                // Nothing is played when the single selected row cannot be positioned.
                if (callback.getContentAdapter().moveToPosition(singleSelectedRow)) {
                    final long songId = CursorUtils.getLong(callback.getContentAdapter(), "_id");

                    boolean selectedSongIsPlaying = false;
                    if (audioPlayer.isPlaying()) {
                        if (audioPlayer.getNowPlayingId() == songId) {
                            selectedSongIsPlaying = true;
                        }
                    }

                    // The play list is rebuilt only when the chosen song is not already playing,
                    // so selecting the current song keeps the existing list.
                    if (!selectedSongIsPlaying) {
                        // use the current folder adapter
                        audioPlayer.makePlayList(callback.getContentAdapter(), false);
                    }

                    // The player gets its own adapter that identifies the song by media id rather
                    // than by row position.
                    final AudioPlayerContentAdapter contentAdapter = new AudioPlayerContentAdapter();

                    MultiColumnContentId id = contentAdapter.instantiateId();
                    id.setMediaId(songId);
                    contentAdapter.setSingleSelectedId(id);

                    /**
                     * Copy over the uri, projection, selection, etc. from the folder,
                     * so that playing next or previous iterates through the same
                     * list that the user selected the song in.
                     */
                    SingleMediaTypeContentAdapter scca = (SingleMediaTypeContentAdapter) callback.getContentAdapter().createFilteredAdapter(false);
                    contentAdapter.setUri(scca.getUri());
                    contentAdapter.setSelection(scca.getSelection());
                    if (scca.getSelectionArgs() != null) {
                        // Arrays are cloned so later changes to the folder adapter's arrays do not
                        // reach the player's adapter.
                        contentAdapter.setSelectionArgs(scca.getSelectionArgs().clone());
                    }
                    contentAdapter.setSortOrder(scca.getSortOrder());
                    if (scca.getProjection() != null) {
                        contentAdapter.setProjection(scca.getProjection().clone());
                    }

                    callback.startPlayer(singleSelectedRow, remoteDisplayId, contentAdapter, forcePlay);
                }
            }

        } else {

            // in edit mode or sorted by group, so play a filtered or grouped adapter

            ContentAdapter<?> filteredAdapter;

            // Group sort takes precedence over edit mode when both are set.
            if (callback.isSortByGroup()) {
                filteredAdapter = callback.createGroupedAudioContentAdapter();
            } else {
                filteredAdapter = callback.getContentAdapter().createFilteredAdapter(false);
            }

            if (NativePlayerStarter.getInstance().isNativePlayerPossible(filteredAdapter, callback.getActivity())) {

                NativePlayerStarter.getInstance().launchNativeListPlayer(filteredAdapter, callback.getActivity(), sourceDevice);

            } else {
                // setup a listener to start the audio player once the adapter
                // loads its data

                filteredAdapter.initContext(callback.getActivity());
                final IAudioPlayer player = audioPlayer;
                // The listener is registered and the context initialised before loadData, so the
                // data-loaded callback can build the play list and start at index 0.
                filteredAdapter.registerListener(new SimpleContentAdapterListener() {
                    @Override
                    public void onDataLoaded(final ContentAdapter<?> adapter) {

                        // set the play list
                        player.makePlayList(adapter, false);
                        adapter.destroy();
                        callback.startPlayer(0, remoteDisplayId, adapter, forcePlay);
                    }
                }, 0, 0);

                // go for it...
                filteredAdapter.loadData();
            }
        }

    }
}
