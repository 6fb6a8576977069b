/*
 * Answers a song-list request with JSON, narrowed to one album, artist or genre according to the
 * RequestType given at construction. The id comes from the request path, while paging, sort,
 * filter and field options come from RequestParams. A non-empty filter switches to a filtered
 * search that ignores both the id and the field list.
 */
package com.bridatix.asp.dws.handlers;

import android.net.Uri;

import com.bridatix.asp.dws.RequestParams;
import com.bridatix.asp.ui.JSONEntity;
import com.sec.pcw.service.media.FilteredSongList;
import com.sec.pcw.service.media.SongList;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public final class GetSongListHandler implements HttpRequestHandler {
	public enum RequestType {
		ALBUM, ARTIST, GENRE, ALL
	}

	private final RequestType requestType;

	public GetSongListHandler(RequestType type) {
		requestType = type;
	}

	@Override
	public final void handle(HttpRequest inRequest, HttpResponse outResponse, HttpContext context) throws HttpException, IOException {

		final RequestParams params = new RequestParams(inRequest);

		final Uri uri = Uri.parse(inRequest.getRequestLine().getUri());
		final List<String> paths = uri.getPathSegments();

		// The id is the second-to-last path segment, e.g. /albums/12/songs gives 12; a short or
		// non-numeric path leaves -1.
		int id = -1;
		if (paths != null && paths.size() >= 2) {
			try {
				id = Integer.valueOf(paths.get(paths.size() - 2));
			} catch (NumberFormatException e) {
				// falling back to default
			}
		}

		int albumId = -1;
		int artistId = -1;
		int genreId = -1;
		// Only the id matching the request type is set and the other two stay -1; ALL leaves all
		// three at -1.
		switch (requestType) {
		case ALBUM:
			albumId = id;
			break;
		case ARTIST:
			artistId = id;
			break;
		case GENRE:
			genreId = id;
			break;
		default:
			// everything is already default
		}

		final String songList;
		if (StringUtils.isNotEmpty(params.getFilter())) {
			songList = new FilteredSongList().getSongs(params.getStartIndex(), params.getCount(), params.getSortOrder(), params.getFilter());
		} else {
			songList = new SongList().getSongs(params.getStartIndex(), params.getCount(), params.getSortOrder(), albumId, artistId, genreId,
					params.getFields());
		}
		outResponse.setEntity(new JSONEntity(songList));

	}
}
