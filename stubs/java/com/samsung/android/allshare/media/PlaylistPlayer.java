// Stand-in for the DLNA framework's playlist player (com.samsung.android.allshare.media.PlaylistPlayer); outside SDK, a type only.
package com.samsung.android.allshare.media;

public class PlaylistPlayer {
}
