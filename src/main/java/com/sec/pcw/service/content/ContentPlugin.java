/*
 * Exposes media-library queries and actions as static entry points that return a plain String or
 * int instead of throwing. Every method follows the same path: it logs its arguments, hands them
 * to a matching loader, deleter or helper, logs what came back, and returns it. Any Exception
 * along that path is caught, its stack trace printed, and replaced by the literal "ERROR" for
 * String methods or 0 for int methods, so callers must check for that value. The class keeps no
 * state beyond the log tag, and no method needs another to have been called first. Only
 * requestMediaScan reaches outside the loaders, sending a broadcast through the running service
 * instance.
 */
package com.sec.pcw.service.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.bridatix.asp.util.Common;
import com.sec.pcw.util.Logger;
import com.sec.pcw.server.NodeServerService;

import org.json.JSONObject;

public class ContentPlugin {
    /**
     * Tag passed to every Logger.debug call here, so the request and response lines of all these
     * entry points can be filtered together.
     */
    private static final String LOGTAG = "ContentPlugin";

    /**
     * Pages through albums by forwarding all four arguments unchanged to a new AlbumListLoader,
     * which decides what the paging, sort code and filter mean. A null returned by the loader is
     * passed back as null, while a thrown Exception becomes "ERROR", so callers may see either.
     */
    public static String getAlbumList(final int startIndex, final int maxItems,
            final int sort, final String rawFilter) {
        String data = null;
        try {
            // The message is built by string concatenation before Logger.debug is entered, so this
            // work happens on every request whatever the log level; a null rawFilter prints as
            // "null" and does not throw here.
            Logger.debug(LOGTAG, "REQ -> method : getAlbumList, args :\n"
                    + " startIndex = " + startIndex
                    + ", maxItems = " + maxItems
                    + ", sort = " + sort
                    + ", rawFilter = " + rawFilter);

            // A fresh loader is created for each call, so nothing cached in a loader carries over
            // between requests or between threads calling this class.
            data = new AlbumListLoader().load(startIndex, maxItems, sort, rawFilter);

            Logger.debug(LOGTAG, "RES -> method : getAlbumList, return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            // The stack trace goes to standard error, not through Logger, so a failure does not
            // show up under LOGTAG and the response log line below is skipped.
            e.printStackTrace();
            // Callers detect failure only by comparing with this literal; the exception type and
            // message are not passed on.
            data = "ERROR";
        }
        return data;
    }

    /**
     * Same flow as getAlbumList, but the page is positioned by startId rather than startIndex, and
     * AlbumListByIdLoader receives that value unchanged.
     */
    public static String getAlbumListById(final int startId, final int maxItems,
            final int sort, final String rawFilter) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : getAlbumListById args :\n"
                    + " startId = " + startId
                    + ", maxItems = " + maxItems
                    + ", sort = " + sort
                    + ", rawFilter = " + rawFilter);

            data = new AlbumListByIdLoader().load(startId, maxItems, sort, rawFilter);

            Logger.debug(LOGTAG, "RES -> method : getAlbumListById, return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * Artist counterpart of getAlbumList: the four arguments go in the same order to a new
     * ArtistListLoader, with the same "ERROR" result on an exception.
     */
    public static String getArtistList(final int startIndex, final int maxItems, final int sort,
            final String rawFilter) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : getArtistList args :\n"
                    + " startIndex = " + startIndex
                    + ", maxItems = " + maxItems
                    + ", sort = " + sort
                    + ", rawFilter = " + rawFilter);

            data = new ArtistListLoader().load(startIndex, maxItems, sort, rawFilter);

            Logger.debug(LOGTAG, "RES -> method : getArtistList, return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * Artist listing positioned by startId, delegated to ArtistListByIdLoader with arguments in
     * declaration order.
     */
    public static String getArtistListById(final int startId, final int maxItems,
            final int sort, final String rawFilter) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : getArtistListById args :\n"
                    + " startId = " + startId
                    + ", maxItems = " + maxItems
                    + ", sort = " + sort
                    + ", rawFilter = " + rawFilter);

            data = new ArtistListByIdLoader().load(startId, maxItems, sort, rawFilter);

            Logger.debug(LOGTAG, "RES -> method : getArtistListById, return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * Besides paging and sort, albumId, artistId and genreId go to SongListLoader between sort and
     * rawFilter. All are ints, so swapping two of them in this call would still compile but would
     * query with the wrong key.
     */
    public static String getSongList(final int startIndex, final int maxItems, final int sort,
            final int albumId, final int artistId, final int genreId, final String rawFilter) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : getSongList args :\n"
                    + " startIndex = " + startIndex
                    + ", maxItems = " + maxItems
                    + ", sort = " + sort
                    + ", albumId = " + albumId
                    + ", artistId = " + artistId
                    + ", genreId = " + genreId
                    + ", rawFilter = " + rawFilter);

            // Argument order here must match SongListLoader.load exactly; the compiler checks only
            // the types, and six of these seven are int.
            data = new SongListLoader().load(startIndex, maxItems, sort,
                    albumId, artistId, genreId, rawFilter);

            Logger.debug(LOGTAG, "RES -> method : getSongList, return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * Id-positioned form of getSongList, passing the same seven values in the same order to
     * SongListByIdLoader.
     */
    public static String getSongListById(final int startId, final int maxItems, final int sort,
            final int albumId, final int artistId, final int genreId, final String rawFilter) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : getSongListById args :\n"
                    + " startId = " + startId
                    + ", maxItems = " + maxItems
                    + ", sort = " + sort
                    + ", albumId = " + albumId
                    + ", artistId = " + artistId
                    + ", genreId = " + genreId
                    + ", rawFilter = " + rawFilter);

            data = new SongListByIdLoader().load(startId, maxItems, sort,
                    albumId, artistId, genreId, rawFilter);

            Logger.debug(LOGTAG, "RES -> method : getSongListById, return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * Forwards type, maxItems and rawFilter to FastScrollContentLoader and returns its String, or
     * "ERROR" on an exception.
     */
    public static String getContentListForFastScroll(final String type, final String language,
            final int maxItems, final String rawFilter) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : getContentListForFastScroll args :\n"
                    + " type = " + type
                    + ", language = " + language
                    + ", maxItems = " + maxItems
                    + ", rawFilter = " + rawFilter);

            data = new FastScrollContentLoader().load(type, maxItems, rawFilter);

            Logger.debug(LOGTAG, "RES -> method : getContentListForFastScroll, return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * Genre counterpart of the album and artist listings, forwarding the four arguments to a new
     * GenreListLoader.
     */
    public static String getGenreList(final int startIndex, final int maxItems, final int sort,
            final String rawFilter) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : getGenreList args :\n"
                    + " startIndex = " + startIndex
                    + ", maxItems = " + maxItems
                    + ", sort = " + sort
                    + ", rawFilter = " + rawFilter);

            data = new GenreListLoader().load(startIndex, maxItems, sort, rawFilter);

            Logger.debug(LOGTAG, "RES -> method : getGenreList, return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * Genre listing positioned by startId, delegated to GenreListByIdLoader.
     */
    public static String getGenreListById(final int startId, final int maxItems,
            final int sort, final String rawFilter) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : getGenreListById args :\n"
                    + " startId = " + startId
                    + ", maxItems = " + maxItems
                    + ", sort = " + sort
                    + ", rawFilter = " + rawFilter);

            data = new GenreListByIdLoader().load(startId, maxItems, sort, rawFilter);

            Logger.debug(LOGTAG, "RES -> method : getGenreListById, return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * Photo date groups take no filter: only startIndex, maxItems and sort reach
     * PhotoDateGroupLoader.
     */
    public static String getPhotoDateGroup(final int startIndex, final int maxItems,
            final int sort) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : getPhotoDateGroup args :\n"
                    + " startIndex = " + startIndex
                    + ", maxItems = " + maxItems
                    + ", sort = " + sort);

            data = new PhotoDateGroupLoader().load(startIndex,
                    maxItems, sort);

            Logger.debug(LOGTAG, "RES -> method : getPhotoDateGroup, return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * Photo listing by start index; the four arguments pass unchanged to PhotoListLoader.
     */
    public static String getPhotoList(final int startIndex, final int maxItems, final int sort,
            final String rawFilter) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : getPhotoList args :\n"
                    + " startIndex = " + startIndex
                    + ", maxItems = " + maxItems
                    + ", sort = " + sort
                    + ", rawFilter = " + rawFilter);

            data = new PhotoListLoader().load(startIndex, maxItems, sort, rawFilter);

            Logger.debug(LOGTAG, "RES -> method : getPhotoList, return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * Photo listing positioned by startId, delegated to PhotoListByIdLoader.
     */
    public static String getPhotoListById(final int startId, final int maxItems,
            final int sort, final String rawFilter) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : getPhotoListById args :\n"
                    + " startId = " + startId
                    + ", maxItems = " + maxItems
                    + ", sort = " + sort
                    + ", rawFilter = " + rawFilter);

            data = new PhotoListByIdLoader().load(startId, maxItems, sort, rawFilter);

            Logger.debug(LOGTAG, "RES -> method : getPhotoListById, return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * Video listing by start index, delegated to VideoListLoader with the same argument order as
     * the photo and album listings.
     */
    public static String getVideoList(final int startIndex, final int maxItems, final int sort,
            final String rawFilter) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : getVideoList args :\n"
                    + " startIndex = " + startIndex
                    + ", maxItems = " + maxItems
                    + ", sort = " + sort
                    + ", rawFilter = " + rawFilter);

            data = new VideoListLoader().load(startIndex, maxItems, sort, rawFilter);

            Logger.debug(LOGTAG, "RES -> method : getVideoList, return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * Video listing positioned by startId, delegated to VideoListByIdLoader.
     */
    public static String getVideoListById(final int startId, final int maxItems,
            final int sort, final String rawFilter) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : getVideoListById args :\n"
                    + " startId = " + startId
                    + ", maxItems = " + maxItems
                    + ", sort = " + sort
                    + ", rawFilter = " + rawFilter);

            data = new VideoListByIdLoader().load(startId, maxItems, sort, rawFilter);

            Logger.debug(LOGTAG, "RES -> method : getVideoListById, return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * ContentsInfoLoader.load is called statically, unlike most loaders here, which are
     * instantiated per call; the type string is passed as given, null included.
     */
    public static String getContentsInfo(final String type) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : getContentsInfo args :\n"
                    + " type = " + type);

            data = ContentsInfoLoader.load(type);

            Logger.debug(LOGTAG, "RES -> method : getContentsInfo, return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * Returns the int from MediaFileDeleter.delete, or 0 when anything throws, so a caller cannot
     * tell a thrown failure from a deleter result of 0.
     */
    public static int deleteMediaFile(final int id, final String path, final String fileType) {
        int data = 0;
        try {
            Logger.debug(LOGTAG, "REQ -> method : deleteMediaFile args :\n"
                    + " id = " + id
                    + ", path = " + path
                    + ", fileType = " + fileType);

            data = new MediaFileDeleter().delete(id, path, fileType);

            Logger.debug(LOGTAG, "REQ -> method : deleteMediaFile return :\n"
                    + " int = 1");

        } catch (Exception e) {
            e.printStackTrace();
            data = 0;
        }
        return data;
    }

    /**
     * Deletes by media type through the static AllMediaFileDeleter.delete and returns its String;
     * an exception yields "ERROR", as in the query methods, not 0 as in deleteMediaFile.
     */
    public static String deleteAllMediaFile(final String mediaType) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : deleteAllMediaFile args :\n"
                    + " mediaType = " + mediaType);

            data = AllMediaFileDeleter.delete(mediaType);

            Logger.debug(LOGTAG, "RES -> method : deleteAllMediaFile return :\n"
                    + " String = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * Returns 1 once the broadcast has been handed to the system and 0 on any exception. A 1 only
     * means sending did not throw; it says nothing about whether a scan ran or finished.
     */
    public static int requestMediaScan(final String path) {
        int data = 0;
        try {
            Logger.debug(LOGTAG, "REQ -> method : requestMediaScan"
                    + " args :\n path = " + path);

            // Broadcasts a mount event for external storage so the media scanner runs again
            Context context = NodeServerService.getInstance();
            Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://"+ Environment.getExternalStorageDirectory()));

            // If NodeServerService.getInstance returned null, this call throws a
            // NullPointerException, which the catch below turns into a result of 0.
            context.sendBroadcast(intent);

            // Reached only after sendBroadcast returned without throwing, so 1 is never reported
            // for a broadcast that failed to send.
            data = 1;

            Logger.debug(LOGTAG, "RES -> method : requestMediaScan return :\n"
                    + " int = " + data);
        } catch (Exception e) {
            e.printStackTrace();
            data = 0;
        }
        return data;
    }

    /**
     * Runs a search for searchWord, handing startId, maxItems, sort and the word, in that order,
     * to a new TotalSearchLoader and returning its String or "ERROR".
     */
    public static String totalSearchSong(final int startId, final int maxItems, final int sort,
            final String searchWord) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : totalSearchSong args :\n"
                    + " startId = " + startId
                    + " maxItems = " + maxItems
                    + " sort = " + sort
                    + " searchWord = " + searchWord);

            data = new TotalSearchLoader().load(startId, maxItems, sort, searchWord);

            Logger.debug(LOGTAG, "RES -> method : totalSearchSong return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * Selects content by type plus two string levels, depth1 and depth2, all passed unchanged with
     * sort and rawFilter to ContentListLoader, which gives them their meaning.
     */
    public static String getContentList(final String type, final String depth1,
            final String depth2, final int sort, final String rawFilter) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : getContentList args :\n"
                    + " type = " + type
                    + ", depth1 = " + depth1
                    + ", depth2 = " + depth2
                    + ", sort = " + sort
                    + ", rawFilter = " + rawFilter);

            data = new ContentListLoader().load(type, depth1, depth2, sort, rawFilter);

            Logger.debug(LOGTAG, "RES -> method : getContentList return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * Takes exactly the same five arguments as getContentList but sends them to
     * ContentIdListLoader, so a caller can request both results with one argument set.
     */
    public static String getContentIdList(final String type, final String depth1,
            final String depth2, final int sort, final String rawFilter) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : getContentIdList args :\n"
                    + " type = " + type
                    + ", depth1 = " + depth1
                    + ", depth2 = " + depth2
                    + ", sort = " + sort
                    + ", rawFilter = " + rawFilter);

            data = new ContentIdListLoader().load(type, depth1, depth2, sort, rawFilter);

            Logger.debug(LOGTAG, "RES -> method : getContentIdList return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * Combines id-based paging with the type and depth selection; backwardMaxItems comes last,
     * after rawFilter, and must stay in that position to match ContentIdInfoListLoader.load.
     */
    public static String getContentIdInfoList(final int startId, final int maxItems,
            final String type, final String depth1, final String depth2,
            final int sort, final String rawFilter, final int backwardMaxItems) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : getContentIdInfoList args :\n"
                    + " startId = " + startId
                    + ", maxItems = " + maxItems
                    + ", type = " + type
                    + ", depth1 = " + depth1
                    + ", depth2 = " + depth2
                    + ", sort = " + sort
                    + ", rawFilter = " + rawFilter
                    + ", backwardMaxItems = " + backwardMaxItems);

            // Eight positional arguments, four of them int and four String; reordering any
            // same-typed pair still compiles but changes the query.
            data = new ContentIdInfoListLoader().load(startId, maxItems, type, depth1, depth2, sort,
                    rawFilter, backwardMaxItems);

            Logger.debug(LOGTAG, "RES -> method : getContentIdInfoList return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * idList arrives as one String and goes unchanged to ContentMetaDataLoader together with type;
     * any splitting or parsing of the ids happens there, not here.
     */
    public static String getContentMetaData(final String idList, final String type) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : getContentMetaData args :\n"
                    + " idList = " + idList
                    + ", type = " + type);

            data = new ContentMetaDataLoader().load(idList, type);

            Logger.debug(LOGTAG, "RES -> method : getContentMetaData return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * Looks up content for a single path string through a new ContentByPathLoader, returning its
     * String or "ERROR" on an exception.
     */
    public static String getContentByPath(final String path) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : getContentByPath args :\n"
                    + " path = " + path);

            data = new ContentByPathLoader().load(path);

            Logger.debug(LOGTAG, "RES -> method : getContentByPath return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * The result is a fresh JSONObject filled in by Common.putMediaRevision. If nothing
     * is put into it, the result is "{}", not "ERROR".
     */
    public static String getMediaRevision() {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : getMediaRevision");

            // A new object per call means no revision values from an earlier request can appear in
            // this response.
            JSONObject object = new JSONObject();
            Common.putMediaRevision(object);
            // Serialising after putMediaRevision returns means the response holds whatever that
            // helper put into the object; if it throws first, nothing is serialised and the catch
            // returns "ERROR".
            data = object.toString();

            Logger.debug(LOGTAG, "RES -> method : getMediaRevision return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }

    /**
     * Artist listing for a type and depth selection: the same five arguments as getContentList,
     * forwarded in that order to ContentArtistListLoader, with "ERROR" on an exception.
     */
    public static String getContentArtistList(final String type, final String depth1,
            final String depth2, final int sort, final String rawFilter ) {
        String data = null;
        try {
            Logger.debug(LOGTAG, "REQ -> method : getContentArtistList args :\n"
                    + " type = " + type
                    + ", depth1 = " + depth1
                    + ", depth2 = " + depth2
                    + ", sort = " + sort
                    + ", rawFilter = " + rawFilter);

            data = new ContentArtistListLoader().load(type, depth1, depth2, sort, rawFilter);

            Logger.debug(LOGTAG, "RES -> method : getContentArtistList return :\n"
                    + " JSON = " + data);

        } catch (Exception e) {
            e.printStackTrace();
            data = "ERROR";
        }
        return data;
    }
}
