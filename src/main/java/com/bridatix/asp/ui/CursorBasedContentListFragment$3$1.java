/*
 * Finishes a native play attempt on the fragment's handler by clearing a progress flag, then
 * showing a no-play message on failure or opening the mini controller for the current device.
 */
package com.bridatix.asp.ui;

import com.bridatix.asp.ui.dialog.DialogHelper;
import com.bridatix.asp.util.SPCUtils;
import com.sec.pcw.R;

final class CursorBasedContentListFragment$3$1 implements Runnable {
    final boolean playFailed;
    final CursorBasedContentListFragment$3 outer$1;

    CursorBasedContentListFragment$3$1(final CursorBasedContentListFragment$3 paramCursorBasedContentListFragment$3, final boolean paramBoolean) {
        outer$1 = paramCursorBasedContentListFragment$3;
        playFailed = paramBoolean;
    }

    @Override
    public final void run() {
        outer$1.fragment.clearProgressFlags(8);
        // True when sendNativePlay returned false, because the caller negates its result.
        if (playFailed) {
            DialogHelper.showMessage(outer$1.fragment.getFragmentManager(), R.string.play_noti_noplay);
        } else {
            SPCUtils.startMiniController(outer$1.fragment.getActivity(), outer$1.fragment.getCurrentDevice());
        }
        // Reset after either branch, whatever the outcome.
        outer$1.fragment.isHidden = false;
    }
}
