package com.sec.pcw.service.media;

import android.provider.MediaStore;

import java.util.Arrays;

/**
 * The songs of this device whose title, artist or album contains the filter text, listed as SongList
 * lists them.
 */
public class FilteredSongList {

    public String getSongs(int startIndex, int count, String sortOrder, String filter) {
        String like = "%" + filter + "%";
        String selection = MediaStore.Audio.Media.IS_MUSIC + "!=0 AND (" + MediaStore.Audio.Media.TITLE + " LIKE ? OR "
                + MediaStore.Audio.Media.ARTIST + " LIKE ? OR " + MediaStore.Audio.Media.ALBUM + " LIKE ?)";
        return SongList.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, Arrays.asList(like, like, like),
                startIndex, count, sortOrder, null);
    }
}
