/*
 * Sends a play request for an adapter's content to the fragment's current device and posts the
 * outcome to the fragment's handler, where CursorBasedContentListFragment$3$1 reacts to it.
 */
package com.bridatix.asp.ui;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.util.SPCUtils;

import org.json.JSONObject;

final class CursorBasedContentListFragment$3 implements Runnable {
    final CursorBasedContentListFragment fragment;
    private final JSONObject playRequest;
    final ContentAdapter adapter;

    CursorBasedContentListFragment$3(final CursorBasedContentListFragment fragment, final ContentAdapter<?> contentAdapter) {
        super();
        this.fragment = fragment;
        adapter = contentAdapter;
		// Built once here, so the title and sort order are fixed at construction, not when run
		// executes.
		playRequest = SPCUtils.buildPlayRequest(adapter, this.fragment.getListTitle(), this.fragment.getSortOrder());
    }

    @Override
    public final void run() {
        final boolean playFailed = !SPCUtils.sendNativePlay(fragment.getCurrentDevice(), playRequest);
        fragment.getHandler().post(new CursorBasedContentListFragment$3$1(this, playFailed));
    }
}
