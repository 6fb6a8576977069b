// Stand-in for the DLNA framework's playlist player (com.sec.android.allshare.media.PlaylistPlayer); outside SDK, a type only.
package com.sec.android.allshare.media;

public class PlaylistPlayer {
}
