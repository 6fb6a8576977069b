/*
 * Builds the song query shared with SongListByIdLoader. A genre id above 0 switches to that
 * genre's members table, keeping the music projection, sort and base clause. Album and artist ids
 * above 0 each add an equality clause, and all of these are ANDed with the title filter.
 */
package com.sec.pcw.service.content;

import android.provider.MediaStore;

import com.bridatix.asp.util.Common;

import org.json.JSONException;

/** The songs (of an album, artist or genre when its id is above 0), a page from a position, filtered by title. */
public class SongListLoader {

    public String load(int start, int max, int sort, int albumId, int artistId, int genreId, String filter)
            throws JSONException {
        return songs(sort, albumId, artistId, genreId, filter).page(start, max);
    }

    static MediaQuery songs(int sort, int albumId, int artistId, int genreId, String filter) {
        MediaQuery query = genreId > 0
                ? new MediaQuery(MediaStore.Audio.Genres.Members.getContentUri("external", genreId), Common.PROJECT_MEDIA,
                        Common.sortSongClause(sort)).where(Common.MUSIC_SELECTION)
                : MediaQuery.forType("MUSIC", sort);
        if (albumId > 0) {
            // E.g. albumId 5 with artistId 0 adds only album_id = ? bound to "5".
            query.where(MediaStore.Audio.Media.ALBUM_ID + " = ?", albumId);
        }
        if (artistId > 0) {
            query.where(MediaStore.Audio.Media.ARTIST_ID + " = ?", artistId);
        }
        return query.filter(MediaStore.Audio.Media.TITLE, filter);
    }
}
