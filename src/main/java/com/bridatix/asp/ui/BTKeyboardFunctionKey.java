/*
 * Routes hardware keyboard events from a content list or the player to app actions. For
 * ContentsActivity it keeps Ctrl and Shift state in the static InputState flags: they are set on
 * key down and cleared on key up. So a Ctrl shortcut works only if the Ctrl down event passed
 * through here first. Other keys select, delete, search, open help, refresh or open the menu, each
 * gated by edit mode, search mode and whether a second fragment is shown. PlayerActivity events go
 * to handlePlayerKeyEvent, and any other activity gets false.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ui.input.InputState;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;

import org.apache.commons.lang3.StringUtils;

public abstract class BTKeyboardFunctionKey {
    /**
     * True means the key was acted on. The three mode flags are read before the key is examined,
     * so fragment must be non-null for a ContentsActivity even for keys that use none of them.
     */
    public static boolean handleKeyEvent(Activity activity, ContentListFragment fragment, String tag, KeyEvent event) {
        if (activity instanceof ContentsActivity) {
            ContentsActivity contentsActivity = (ContentsActivity) activity;

            boolean hasSecondFragment = contentsActivity.getSecondFragment() != null ? true : false;
            boolean isEditMode = fragment.isEditMode() ? true : false;
            // The checks below treat drawer position 8 as search mode.
            boolean isSearchMode = (contentsActivity.getDrawerFragment().getSelectedPosition() == 8) ? true : false;

            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                if (event.getKeyCode() == KeyEvent.KEYCODE_CTRL_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_CTRL_RIGHT) {
                    InputState.ctrlPressed = true;
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_SHIFT_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_SHIFT_RIGHT) {
                    InputState.shiftPressed = true;
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_A) {
                    // Ctrl+A acts only in edit mode. If everything is selected it clears the
                    // selection and reports 0; otherwise it selects all and reports the new count.
                    // Both cases reset the selection view to 0. Outside edit mode, or without
                    // Ctrl, control reaches the final return false.
                    if(InputState.ctrlPressed) {
                        ContentListFragment contentFragment = contentsActivity.getCurrentFragment();

                        if (contentFragment != null) {
                            if (isEditMode) {
                                if (contentFragment.getAdapter().isAllSelected()) {
                                    // Unselect all items
                                    contentFragment.getAdapter().deselectAll();
                                    contentsActivity.onSelectionChanged(contentFragment, 0, false);
                                    contentsActivity.getSelectionView().setSelection(0);
                                } else {
                                    // Select all on current list
                                    contentFragment.getAdapter().selectAll();
                                    contentsActivity.onSelectionChanged(contentFragment, contentFragment.getAdapter().getSelectedCount(), true);
                                    contentsActivity.getSelectionView().setSelection(0);
                                }
                                return true;
                            }
                        } else {
                            return false;
                        }
                    }
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_F) {
                    // Ctrl+F opens the search screen only when not in search mode, not in edit
                    // mode and with no second fragment shown. In those states it returns false.
                    if (InputState.ctrlPressed) {
                        // search activity call
                        if (!(isSearchMode || isEditMode || hasSecondFragment)) {
                            // open search activity
                            Intent search = new Intent(contentsActivity, SearchAllContentsActivity.class);
                            contentsActivity.startActivity(search);
                        } else {
                            return false;
                        }
                        return true;
                    }
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_D) {
                    if (InputState.ctrlPressed) {
                        // Ctrl+D and Delete follow the same rule. Nothing happens outside edit
                        // mode or in search mode. Otherwise the selection is deleted from the
                        // second fragment when one exists, else from the passed fragment.
                        if(isSearchMode || !isEditMode) {
                            return false;
                        }

                        if (hasSecondFragment) {
                            contentsActivity.getSecondFragment().deleteSelected();
                        } else {
                            fragment.deleteSelected();
                        }
                        return true;
                    }
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_DEL || event.getKeyCode() == KeyEvent.KEYCODE_FORWARD_DEL) {
                    if (isSearchMode || !isEditMode) {
                        return false;
                    }

                    if (hasSecondFragment) {
                        contentsActivity.getSecondFragment().deleteSelected();
                    } else {
                        fragment.deleteSelected();
                    }
                    return true;
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_F1) {
                    // F1 opens the FAQ address from createFaqUrl(2) through ACTION_VIEW and logs
                    // the hardware-key FAQ event. It is refused in edit mode or while a second
                    // fragment is shown.
                    if (isEditMode || hasSecondFragment) {
                        return false;
                    }
                    Intent help = new Intent(Intent.ACTION_VIEW, Uri.parse(UiUtils.createFaqUrl(2)));
                    contentsActivity.startActivity(help);
                    AnalyticsLogger.log(contentsActivity, AnalyticsLogger.AnalyticsCategory.ACTION_ON_MAINPAGE, AnalyticsLogger.AnalyticsItemCode.SELECT_FAQ_HARDWARE_KEY);
                    return true;
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_F5) {
                    // F5 refreshes in this priority: the HomeFragment in drawer_content in search
                    // mode, then a second fragment tagged photo_second or music_second, then the
                    // current category by tag. Outside edit mode it returns true even when no tag
                    // matches.
                    if(isEditMode) {
                        return false;
                    }

                    if (isSearchMode) {
                        HomeFragment homeFragment = (HomeFragment) contentsActivity.getSupportFragmentManager().findFragmentById(R.id.drawer_content);
                        if (homeFragment != null) {
                            homeFragment.refresh();
                        }
                    } else if (hasSecondFragment) {
                        if (contentsActivity.getSecondFragment().getTag().equals("photo_second")) {
                            contentsActivity.getSecondFragment().refresh("photo_second");
                        } else if (contentsActivity.getSecondFragment().getTag().equals("music_second")) {
                            contentsActivity.getSecondFragment().refresh("music_second");
                        }
                    } else {
                        // Refresh the current category
                        if (tag.equals("photo") || tag.equals("music") || tag.equals("video") || tag.equals("document")) {
                            fragment.refresh(tag);
                        } else if (tag.equals("file")) {
                            ((FileListFragment) fragment).fileBrowser.refresh();
                        }
                    }
                    return true;
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_ALT_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_ALT_RIGHT) {
                    // Alt opens the options menu but still reaches the final return false, so the
                    // event is not consumed.
                    contentsActivity.openOptionsMenu();
                }

            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                // If a Ctrl up event never reaches this method, ctrlPressed stays true and later
                // A, F or D presses act as shortcuts.
                if (event.getKeyCode() == KeyEvent.KEYCODE_CTRL_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_CTRL_RIGHT) {
                    InputState.ctrlPressed = false;
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_SHIFT_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_SHIFT_RIGHT) {
                    InputState.shiftPressed = false;
                }
            }
        } else if (activity instanceof PlayerActivity) {
            return handlePlayerKeyEvent((PlayerActivity) activity, event);
        }

        return false;
    }

    /**
     * Left and right arrow down events only set seeking and show the controller. The seek itself
     * and the clearing of seeking happen on the matching up event. Other keys act on up, and
     * unmatched keys return false.
     */
    private static boolean handlePlayerKeyEvent(PlayerActivity activity, KeyEvent event) {
        final SeekBar pBar = activity.getSeekBar();
        final ImageButton ib_play = (ImageButton) activity.getPlayButton();
        final ImageButton ib_share = (ImageButton) activity.getShareButton();

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    activity.setSeeking(true);
                    activity.showController();
                    return true;

                default:
                    break;
            }

        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            int progress;
            PlayerActivity.PlayerInterface pi;

            switch (event.getKeyCode()) {
                // Spacebar to play or pause
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_ENTER:
                    ib_play.performClick();
                    return true;

                // Escape key
                case KeyEvent.KEYCODE_ESCAPE:
                    activity.onBackPressed();
                    return true;

                // 5 seconds backward
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Moves back 5000 bar units. Progress 8000 gives 3000, while 3000 would go
                    // negative, so it gives 3000 - (3000 - 100) = 100.
                    int pos = pBar.getProgress() - 5000 < 0 ? pBar.getProgress() - (pBar.getProgress() - 100) : pBar.getProgress() - 5000;
                    pi = activity.getPlayer();
                    // Without a player the key is not consumed and seeking stays set.
                    if(pi == null) return false;

                    activity.setSeekPosition(pi, pos);
                    pi.seekTo(pos);
                    activity.updatePlayState(pi, true);
                    activity.setSeeking(false);
                    return true;

                // 5 seconds forward
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Moves forward 5000 units, or to max - 1000 if that would pass the maximum.
                    // With max 60000, progress 10000 gives 15000 and progress 57000 gives 59000.
                    progress = (pBar.getMax() < pBar.getProgress() + 5000 ? ((pBar.getMax() - pBar.getProgress()) - 1000) : 5000) + pBar.getProgress();
                    pi = activity.getPlayer();
                    if(pi == null) return false;

                    activity.setSeekPosition(pi, progress);
                    pi.seekTo(progress);
                    activity.updatePlayState(pi, true);
                    activity.setSeeking(false);
                    return true;

                // Alt opens the menu
                case KeyEvent.KEYCODE_ALT_LEFT:
                case KeyEvent.KEYCODE_ALT_RIGHT:
                    // Alt is consumed either way, even when the share button is null.
                    if (ASPApplication.useSharePanel && UiUtils.isSharePanelAvailable()) {
                        if (ib_share != null) {
                            ib_share.performClick();
                        }
                    } else {
                        activity.openOptionsMenu();
                    }
                    return true;

                // Volume up / down
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Up or down always unmutes first. A missing all_sound_off setting counts as
                    // not silent. If the setting is nonzero and the remote device id is null or
                    // empty, the key is consumed with no volume change and no panel.
                    if (activity.isMuted()) {
                        activity.unmute();
                    }

                    boolean isSilent = false;
                    try {
                        isSilent = Settings.System.getInt(activity.getContentResolver(), "all_sound_off") != 0;
                    } catch (Settings.SettingNotFoundException e) {
                    }

                    if (isSilent && StringUtils.isEmpty(activity.getRemoteDeviceId())) {
                        return true;
                    }

                    pi = activity.getPlayer();
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                        // The volume steps only when getVolumeControlType() returns 1, but the
                        // panel is shown and updated regardless.
                        if (pi != null && pi.getVolumeControlType() == 1) {
                            pi.volumeUp();
                        }
                    } else {
                        if (pi != null && pi.getVolumeControlType() == 1) {
                            pi.volumeDown();
                        }
                    }

                    activity.showVolumePanel();
                    activity.updateVolume(activity.getPlayer());
                    return true;

                default:
                    break;
            }
        }

        return false;
    }
}
