/*
 * Builds and dispatches the long-press menu for cursor-backed content lists. onCreateContextMenu
 * moves the cursor to the pressed row, looks up its source device from "device_id", maps
 * "media_type" to a ContextItemType, and adds each entry of CONTEXT_MENU_ITEMS that
 * isContextMenuItemVisible allows, enabled as isContextMenuItemEnabled decides. The string
 * resource id doubles as the menu item id, which onContextItemSelected switches on to call the
 * matching ContextMenuActionHandler method. The lookup and rule methods are protected so
 * subclasses can change them.
 */
package com.bridatix.asp.ui;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.R;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CursorBasedContextMenuHelper {

    private static final Logger logger = LoggerFactory.getLogger(CursorBasedContextMenuHelper.class);

    /**
     * Candidate entries in display order; each string id is both item id and title, and its index
     * becomes the order argument of menu.add. Every id here needs a case in
     * isContextMenuItemVisible, which throws on unknown ids.
     */
    private static final int[] CONTEXT_MENU_ITEMS = new int[]{
            R.string.option_sendto,
            R.string.option_sharevia,
            R.string.option_change_display,
            R.string.option_delete,
            R.string.app_menu_detail,
    };

    /**
     * Data model singleton, used for the device lookup and for the local device's network mode.
     */
    private final IDataModel dataModel = DataModel.getInstance();

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Cursor cursor) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The cursor must sit on the pressed row before any column is read; a failed move is
        // treated as a programming error.
        boolean moved = cursor.moveToPosition(info.position);
        if (!moved) {
            throw new IllegalStateException("Failed to move cursor to position " + info.position);
        }
        IDevice contextSourceDevice = getContextSourceDevice(cursor);
        // With no known device the menu gets no items and the row is logged instead.
        if (contextSourceDevice == null) {
            logger.warn("Could not create context menu because no source device found for cursor row {}",
                    DatabaseUtils.dumpCurrentRowToString(cursor));
        } else {
            int mediaType = CursorUtils.getIntOrThrow(cursor, "media_type");
            ContentListFragment.ContextItemType contextItemType = getContextItemType(mediaType);
            // The title column depends on the media type; a null or empty name leaves the header
            // unset.
            String displayName = CursorUtils.getString(cursor, UiUtils.getDisplayNameColumnForMediaType(mediaType));
            if (StringUtils.isNotEmpty(displayName)) {
                menu.setHeaderTitle(displayName);
            }

            for (int i = 0; i < CONTEXT_MENU_ITEMS.length; i++) {
                int resId = CONTEXT_MENU_ITEMS[i];
                if (isContextMenuItemVisible(resId, contextSourceDevice, contextItemType)) {
                    MenuItem menuItem = menu.add(0, resId, i, resId);
                    boolean enabled = isContextMenuItemEnabled(resId, contextSourceDevice, contextItemType);
                    menuItem.setEnabled(enabled);
                }
            }
        }
    }

    protected IDevice getContextSourceDevice(Cursor cursor) {
        int deviceId = CursorUtils.getIntOrThrow(cursor, "device_id");
        return dataModel.getDeviceById(deviceId);
    }

    /**
     * Accepts only media types 0, 1, 2, 3 and 15, e.g. 15 gives DOCUMENT; any other value throws,
     * which aborts onCreateContextMenu for that row.
     */
    protected ContentListFragment.ContextItemType getContextItemType(int mediaType) {
        ContentListFragment.ContextItemType contextItemType;
        switch (mediaType) {
            case 2:
                contextItemType = ContentListFragment.ContextItemType.AUDIO;
                break;
            case 15:
                contextItemType = ContentListFragment.ContextItemType.DOCUMENT;
                break;
            case 0:
                contextItemType = ContentListFragment.ContextItemType.FILE;
                break;
            case 1:
                contextItemType = ContentListFragment.ContextItemType.PHOTO;
                break;
            case 3:
                contextItemType = ContentListFragment.ContextItemType.VIDEO;
                break;
            default:
                throw new IllegalStateException("Unable to translate mediaType " + mediaType + " into a ContextItemType");
        }
        return contextItemType;
    }

    /**
     * Determines if the specified resourceId context menu item is visible for the specified parameters.
     */
    protected boolean isContextMenuItemVisible(int resourceId, IDevice contextSourceDevice, ContentListFragment.ContextItemType contextItemType) {
        boolean visible;
        // A null type, possible from an overriding getContextItemType, hides every item.
        if (contextItemType == null) {
            logger.error("::isContextMenuItemVisible:ContextItemType contextItemType was NULL.");
            visible = false;
        } else {
            switch (resourceId) {
                case R.string.option_delete:
                    // Delete is hidden for Blu-ray sources and for directories.
                    visible = !contextSourceDevice.isDevicePhysicalType(SlinkDevicePhysicalType.BLURAY)
                            && !contextItemType.equals(ContentListFragment.ContextItemType.DIRECTORY);
                    break;
                case R.string.option_sharevia:
                    switch (contextItemType) {
                        case PHOTO:
                        case VIDEO:
                        case DOCUMENT:
                        case FILE:
                            // Share via is offered only for photo, video, document and file items,
                            // and never from a Blu-ray source.
                            visible = !contextSourceDevice.isDevicePhysicalType(SlinkDevicePhysicalType.BLURAY);
                            break;
                        default:
                            visible = false;
                            break;
                    }
                    break;
                case R.string.app_menu_detail:
                    // Details is hidden only for album, genre and image-location items.
                    switch (contextItemType) {
                        case ALBUM:
                        case GENRE:
                        case IMAGE_LOCATION:
                            visible = false;
                            break;
                        default:
                            visible = true;
                            break;
                    }
                    break;
                case R.string.option_sendto:
                    visible = !contextItemType.equals(ContentListFragment.ContextItemType.DIRECTORY);
                    break;
                case R.string.option_change_display:
                    // Change display is shown only for album, audio, genre, photo and video items.
                    switch (contextItemType) {
                        case ALBUM:
                        case AUDIO:
                        case GENRE:
                        case PHOTO:
                        case VIDEO:
                            visible = true;
                            break;
                        default:
                            visible = false;
                            break;
                    }
                    break;
                default:
                    // Unknown ids throw, so each new entry in CONTEXT_MENU_ITEMS needs a case
                    // here.
                    throw new IllegalArgumentException("Unknown context menu item with resourceId " + resourceId);
            }
        }
        return visible;
    }

    /**
     * Determines if the specified resourceId context menu item is enabled for the specified parameters.
     */
    protected boolean isContextMenuItemEnabled(int resourceId, IDevice contextSourceDevice,
                                               ContentListFragment.ContextItemType contextItemType) {
        // Details is always enabled and Delete is enabled for local-device content; every other
        // case needs the local network mode not to be OFF and the source present, e.g. with
        // network OFF Send to on a local photo is disabled while Delete stays enabled.
        return resourceId == R.string.app_menu_detail
                || (resourceId == R.string.option_delete && contextSourceDevice.isLocalDevice())
                || (!(dataModel.getLocalDevice().getDeviceNetworkMode() == SlinkNetworkMode.OFF)
                && contextSourceDevice.isPresence());
    }

    /**
     * Returns true when the item id is one of the five known ids and the handler ran, false
     * otherwise so the caller can pass the event on; the cursor isn't touched here.
     */
    public boolean onContextItemSelected(MenuItem item, ContextMenuActionHandler actionHandler) {
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.string.option_delete:
                actionHandler.onDeleteAction(menuInfo);
                break;
            case R.string.option_sharevia:
                actionHandler.onShareViaAction(menuInfo);
                break;
            case R.string.app_menu_detail:
                actionHandler.onDetailsAction(menuInfo);
                break;
            case R.string.option_sendto:
                actionHandler.onSendToAction(menuInfo);
                break;
            case R.string.option_change_display:
                actionHandler.onChangeDisplayAction(menuInfo);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Receives the chosen action together with the AdapterContextMenuInfo of the pressed row, from
     * which the row position can be read.
     */
    public interface ContextMenuActionHandler {
        public void onDeleteAction(AdapterView.AdapterContextMenuInfo menuInfo);

        public void onShareViaAction(AdapterView.AdapterContextMenuInfo menuInfo);

        public void onDetailsAction(AdapterView.AdapterContextMenuInfo menuInfo);

        public void onSendToAction(AdapterView.AdapterContextMenuInfo menuInfo);

        public void onChangeDisplayAction(AdapterView.AdapterContextMenuInfo menuInfo);
    }
}
