/*
 * Shows one directory of a device's files as a list and lets the user walk into folders and back
 * out, open, share, delete and inspect files, and change the sort order. Navigation state is the
 * current directory id plus a count of levels entered. Both setDirectoryIdAndReload and
 * setSortOptionAndReload call prepareContentAdapter, which builds the query from that id and the
 * sort type. FileAdapter.onDataLoaded then commits the pending sort, reads the flags of the
 * section row and fills in a missing directory id. FileAdapter draws a fixed up-navigation row at
 * list position 0 and the cursor rows below it. When a "private" jump is requested for an isSPC
 * device, a vault loading activity is launched, and its result decides which directory is shown.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.SectionContentAdapter;
import com.bridatix.asp.common.content.SingleIdFieldSectionContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.btkeyboard.BtUtils;
import com.bridatix.asp.common.content.FileBrowserContentAdapter;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.bridatix.asp.ui.hover.BackgroundChangingHoverListener;
import com.bridatix.asp.ui.hover.EllipsizedTextViewsHoverEnabler;
import com.bridatix.asp.util.BundleReadingUtils;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkFileBrowserUtils;
import com.samsung.android.sdk.samsunglink.SlinkFileDeleteUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;
import com.samsung.android.sdk.samsunglink.SlinkViewerUtils;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.analytics.AnalyticsLogger.AnalyticsCategory;
import com.sec.pcw.analytics.AnalyticsLogger.AnalyticsItemCode;
import com.sec.pcw.server.NativeCall;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mFileAdapter is created in onCreate, so the overrides that return or use it assume onCreate has
 * already run; only isMenuVisible and onPause check it for null.
 */
public class FileListFragment extends CursorBasedContentListFragment {

    private static final Logger logger = LoggerFactory.getLogger(FileListFragment.class);
    /**
     * Alpha for rows and for the up cell when they cannot be used, such as directories in edit
     * mode or the up cell when there is no parent.
     */
    private static final float DISABLED_ITEM_ALPHA = 0.5f;
    private static final float ENABLED_ITEM_ALPHA = 1.0f;

    public static final String INTENT_PRIVATE  = "INTENT_PRIVATE";

    public static final String INTENT_PERSONAL = "INTENT_PERSONAL";    
    /**
     * Bundle keys for the directory depth and id, written by onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String SAVE_STATE_DIR_DEPTH = "SAVE_STATE_DIR_DEPTH";
    private static final String SAVE_STATE_CURR_DIR = "SAVE_STATE_CURR_DIR";
    private static final String SAVE_STATE_HOMESYNC_LOGIN = "SAVE_STATE_HOMESYNC_LOGIN";

    /**
     * Index i of this array is the sort type for entry i of R.array.file_sortby_options.
     * setSortByChoiceList looks up the index of the current type and onSortByChoiceMade maps a
     * chosen index back, so reordering either list changes which sort each entry applies.
     */
    private static final SortType[] ASP_SORT_MAP = {SortType.SORT_DATE_MODIFIED, SortType.SORT_FILE_TYPE, SortType.SORT_FILE_SIZE, SortType.SORT_FILE_NAME};

    /**
     * Id of the directory being listed. It stays null until navigation, restored state or
     * FileAdapter.onDataLoaded sets it, and it is passed to setQueryInfo as it is, so a null id
     * lets the query choose the directory.
     */
    private String mDirectoryId;
    /**
     * Number of levels entered by tapping folders. onBackPressed steps up while it is above zero
     * and otherwise returns false; the up cell lowers it but never below zero.
     */
    private int mNumDirectoriesEntered = 0;
    //HOMESYNC
    protected String mJumpToMediaType = null;
    /**
     * List adapter for this fragment; it draws rows from the cursor of getContentAdapter and holds
     * the sort option and the flags read on the last load.
     */
    protected FileAdapter mFileAdapter;


    @Override
    protected ContentListAdapter getContentListAdapter() {
        // The same FileAdapter is also returned by getCursorBasedContentAdapter, so the base class
        // sees one adapter for both roles.
        return mFileAdapter;
    }


    @Override
    protected int getMediaType() {
        return 0;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isSPC is false when no device is attached yet, so the vault flow in onActivityCreated
        // and onActivityResult is taken only for a device whose physical type is SPC.
        isSPC = (getDevice() != null) && (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.SPC);

        // Restores navigation so a recreated fragment reloads the same directory at the same
        // depth; a fresh start keeps depth 0 and a null directory.
        if (savedInstanceState != null) {
            mNumDirectoriesEntered = savedInstanceState.getInt(SAVE_STATE_DIR_DEPTH, 0);
            mDirectoryId = savedInstanceState.getString(SAVE_STATE_CURR_DIR, null);
        }

        // A value of "private" makes onActivityCreated open the vault loading activity. It is
        // saved again in onSaveInstanceState so the request survives recreation, and it is cleared
        // once the vault login succeeds.
        mJumpToMediaType = BundleReadingUtils.getString("jumpto_mediaType", savedInstanceState, getArguments());

        // The adapter gets the sort stored on the device before any load, so the first query
        // already uses that order.
        mFileAdapter = new FileAdapter(this);
        mFileAdapter.setSortOption(getSortTypeForCurrentDevice());
    }


    /**
     * This cast holds because the default content adapter built below is a
     * FileBrowserContentAdapter.
     */
    private FileBrowserContentAdapter getFileContentAdapter() {
        return ((FileBrowserContentAdapter) getContentAdapter());
    }


    @Override
    protected ContentAdapter<?> instantiateDefaultContentAdapter() {
        // getFileContentAdapter and the casts inside FileAdapter rely on this concrete type.
        return new FileBrowserContentAdapter();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.file_list, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turns on onPrepareOptionsMenu and onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);

        boolean lockSetting = false;

        if (getActivity() != null) {
            SharedPreferences pref = getActivity().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
            if (pref != null) {
                String b64value = pref.getString("lad", "_K5El8z-CBDIPKe6RLjHYQ");

                // lockSetting becomes true unless the decrypted preference text parses as true.
                // Boolean.parseBoolean gives false for null or any other text, so a failed
                // decryption sets lockSetting, while a missing activity leaves it false.
                lockSetting = !Boolean.parseBoolean(NativeCall.decryptNativeAESUrl(b64value));
            }
        }

        // The vault loading activity opens here only when lockSetting is false, the device is
        // isSPC and the caller asked to jump to "private". It is requested with
        // ACTIVITY_RESULT_HOMESYNC_LOGIN, the code that onActivityResult handles.
        if (!lockSetting && isSPC && "private".equals(mJumpToMediaType)) {
            startHomesyncVaultLoadingActivity();
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Logs a files-tab entry each time this fragment is reported visible, not once per
        // creation.
        if (isVisibleToUser) {
            logAnalyticsDataForFilesTab(AnalyticsCategory.ENTER_CONTENT_VIEW_PAGES);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // The multi-selection listener needs the current row count, so it is set here and set
        // again after each load in FileAdapter.onDataLoaded.
        if (UiUtils.isMultiSelectionSupported()) {
            ListView list = getListView();
            if (list != null) {
                setDefaultMultiSelectedListener(list, getContentAdapter().getCount());
            } else {
                logger.error("getListView() returns null. failed to set multi selected listener");
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The vault login result is fully handled in its own case, and result 99 for it is
        // ignored. The open-prompt result and code 100 may relaunch the vault and then fall
        // through to the superclass, as does every other request code.
        switch (requestCode) {
        case ContentsActivity.ACTIVITY_RESULT_HOMESYNC_LOGIN:
            // After a successful login the jump request is cleared so it does not run again. The
            // fixed row 2 is then selected and entered if it is a directory; moveToPosition is
            // checked a second time because the result of the first call is ignored.
            if (Activity.RESULT_OK == resultCode) {
                mJumpToMediaType = null;
                //HOMESYNC - the vault login succeeded, so open the entry at position 2
                getContentAdapter().moveToPosition(2);
                getContentAdapter().setSingleSelectedRow(2);
                FileBrowserContentAdapter contentAdapter = getFileContentAdapter();

                if (contentAdapter.getSingleSelectedRow() >= 0) {
                    if (contentAdapter.moveToPosition(2) && "vnd.android.document/directory".equals(CursorUtils.getString(contentAdapter, "mime_type"))) {
                        setDirectoryIdAndReload(CursorUtils.getString(contentAdapter, "document_id"));
                    }
                }

            } else if (resultCode == 99) {
                //optimistically, do nothing.  
            } else {  //probably Cancel 
                // On any other result the vault login flag is cleared. A request that arrived as a
                // "private" jump closes the activity; otherwise the listing reloads with a null
                // directory id.
                if ("private".equals(mJumpToMediaType)) {
                    //If the user said no to entering the password, then we should directly return to my device.
                    getDevice().setHomeSyncVaultLogined(false);
                    getActivity().finish();
                } else {
                    getDevice().setHomeSyncVaultLogined(false);
                    setDirectoryIdAndReload(null);
                }
            }
            break;
        case 100:
        case ContentsActivity.ACTIVITY_RESULT_FILEBROWSER_OPEN_PROMPT:
            // When the file viewer or code 100 returns OK, a pending "private" jump on an isSPC
            // device reopens the vault loading activity before the superclass also gets the
            // result.
            if (Activity.RESULT_OK == resultCode) {
                if (isSPC && "private".equals(mJumpToMediaType)) {
                    startHomesyncVaultLoadingActivity();
                }
            }
            //Fall through
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // jumpto_mediaType is the key BundleReadingUtils reads in onCreate, so a pending jump
        // survives recreation.
        super.onSaveInstanceState(outState);
        outState.putInt(SAVE_STATE_DIR_DEPTH, mNumDirectoriesEntered);
        outState.putString(SAVE_STATE_CURR_DIR, mDirectoryId);
        outState.putString("jumpto_mediaType", mJumpToMediaType);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stores the sort on the device so the next onCreate for it starts in the same order.
        // getSortOption returns the committed value, so a sort that is still loading is not saved.
        if (mFileAdapter != null) {
            setSortTypeForCurrentDevice(mFileAdapter.getSortOption());
        }
    }


    @Override
    public boolean onBackPressed() {
        // Returns true when this method or the superclass consumed the press, and false only when
        // neither did and the list is already at depth 0.
        boolean result = true;

        // In edit mode the activity is told to keep the "file" tab selected before the superclass
        // handles the press.
        if (isEditing()) {
            Activity activity = getActivity();
            if (activity instanceof ContentsActivityInterface) {
                final String tabTag = "file";
                ((ContentsActivityInterface) activity).setSelectedTab(tabTag);
            }
        }

        if (!super.onBackPressed()) {
            // Steps up one level using the parent_id of the section row that describes the current
            // directory, and invalidates the options menu so its items are recomputed. The depth
            // counter drops even when that row has no parent, in which case nothing reloads.
            if (mNumDirectoriesEntered > 0) {
                getActivity().invalidateOptionsMenu();
                mNumDirectoriesEntered--;
                Cursor section = getContentAdapter().getSectionContentAdapter();
                if (section.moveToFirst()) {
                    String parent = CursorUtils.getString(section, "parent_id");
                    if (StringUtils.isNotEmpty(parent)) {
                        setDirectoryIdAndReload(parent);
                    }
                }
            } else {
                result = false;
            }
        }

        return result;
    }


    private boolean isSecured() {
        return mFileAdapter.isSecure();
    }


    @Override
    protected MenuState isMenuVisible(int id, boolean edit, int itemCount, int editCount, boolean allDevices) {
        MenuState state;

        if (mFileAdapter == null) {
            state = MenuState.GONE;
        } else {

            switch (id) {
            case R.id.actionbutton_play:
            case R.id.actionbutton_change_display:
                state = MenuState.GONE;
                break;

            case R.id.actionbutton_sendto:
                // With allDevices set, send-to needs exactly one selected item; otherwise it needs
                // edit mode and at least one selection. Example: with editCount 2 and allDevices
                // the item is GONE, while in edit mode without allDevices it is VISIBLE.
                if (allDevices) {
                    state = (editCount == 1) ? MenuState.VISIBLE : MenuState.GONE;
                } else {
                    state = (edit && editCount > 0) ? MenuState.VISIBLE : MenuState.GONE;
                }
                break;

            case R.id.actionbutton_share:
                // Share shows only in edit mode with at least one item selected, and never for a
                // secured listing or when isBluRay is set.
                state = (edit && !isSecured() && !isBluRay) ? ((editCount > 0) ? MenuState.VISIBLE : MenuState.GONE) : MenuState.GONE;
                break;

            case R.id.option_file_transfer_manager:
            case R.id.option_faq:
            case R.id.option_settings:
            case R.id.option_refresh:
            case R.id.ab_item_search_id:
                state = edit ? MenuState.GONE : MenuState.VISIBLE;
                break;

            case R.id.option_sortby:
                // Sorting is offered outside edit mode only when the directory has at least one
                // file row, as counted by getFileCount.
                state = edit ? MenuState.GONE : ((mFileAdapter.getFileCount() > 0) ? MenuState.VISIBLE : MenuState.GONE);
                break;

            case R.id.ab_item_editmode_id:
                // The edit-mode item stays in the menu but is DISABLED while a load runs or when
                // there are no file rows, and it is GONE once editing starts.
                state = edit ? MenuState.GONE : (((mFileAdapter.getFileCount() > 0) && !getContentAdapter().isLoading()) ? MenuState.VISIBLE : MenuState.DISABLED);
                break;

            case R.id.option_change_password:
                // Changing the vault password is offered only while the loaded directory reports
                // home_sync_flags 1.
                state = isSecured() ? MenuState.VISIBLE : MenuState.GONE;
                break;

            default:
                state = super.isMenuVisible(id, edit, itemCount, editCount, allDevices);
                break;
            }
        }
        return state;
    }


    @Override
    protected boolean isContextMenuItemVisible(int resourceId, IDevice contextSourceDevice, ContextItemType contextItemType) {
        // Share-via is removed from the context menu for a secured listing, following the same
        // rule as the share action button.
        if (resourceId == R.string.option_sharevia) {
            if (isSecured()) {
                return false;
            }
        }
        return super.isContextMenuItemVisible(resourceId, contextSourceDevice, contextItemType);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.option_sortby);
        // Only tablets retitle the sort item with the active order. The switch reads the committed
        // sort, so while a new sort is loading the item keeps the old title.
        if (isTablet && item != null) {
            switch (mFileAdapter.getSortOption()) {
            case SORT_DATE_MODIFIED:
                item.setTitle(R.string.list_order_recent);
                break;

            case SORT_FILE_NAME:
                item.setTitle(R.string.list_order_name);
                break;

            case SORT_FILE_SIZE:
                item.setTitle(R.string.list_order_filesize);
                break;

            case SORT_FILE_TYPE:
                item.setTitle(R.string.list_order_filetype);
                break;

            default:
                item.setTitle(R.string.list_order_recent);
                break;
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.debug("onOptionItemSelected: item id:{}, name:{}", item.getItemId(), item.getTitle());
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.option_refresh: // handle this item.
            // Refresh is ignored while a load runs; handled then stays false and the item goes on
            // to the superclass.
            if (!getContentAdapter().isLoading()) {
                showLoadingTimeout(1000L);
                getContentAdapter().loadData();
                handled = true;
                setScrollTop(0);
            }
            break;
        case R.id.option_change_password:
            // Launches the vault loading activity in change mode for the current device. It uses
            // the same request code as the login, so onActivityResult treats its result like a
            // login result.
            Intent homeSyncVaultLoadingActivityIntent = new Intent("com.samsung.android.sdk.samsunglink.HomeSyncVaultLoadingActivity");
            homeSyncVaultLoadingActivityIntent.putExtra("com.samsung.android.sdk.samsunglink.DEVICE_ID_EXTRA_KEY", getDevice().getId());
            homeSyncVaultLoadingActivityIntent.putExtra("com.samsung.android.sdk.samsunglink.CHANGE_OPTION_EXTRA_KEY", true);
            if (getActivity() != null) {
                getActivity().startActivityForResult(homeSyncVaultLoadingActivityIntent, ContentsActivity.ACTIVITY_RESULT_HOMESYNC_LOGIN);
            }
            handled = true;
            break;
        default:    // Just ignore the other options.
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    @Override
    protected String getSendToDialogFragValue() {
        return "file";
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }


    @Override
    protected ContextItemType getContextItemType(View view) {
        // Expects a file row view, whose tag is the ViewHolder set in FileAdapter.getView.
        ViewHolder holder = (ViewHolder) view.getTag();

        return holder.isDirectory ? ContextItemType.DIRECTORY : ContextItemType.FILE;
    }


    /**
     * A directory is recognised only by the mime type "vnd.android.document/directory" in the
     * current cursor row.
     */
    private boolean isDirectory(Cursor cursor) {
        return "vnd.android.document/directory".equals(CursorUtils.getString(cursor, "mime_type"));
    }


    @Override
    protected void onDetailsAction() {
        FileBrowserContentAdapter contentAdapter = getFileContentAdapter();
        int[] selectedRows = contentAdapter.getAllSelectedRows();

        // Details are shown only when exactly one row is selected and the cursor can reach it;
        // with no selection or several, nothing happens.
        if (selectedRows != null && selectedRows.length == 1 && contentAdapter.moveToPosition(selectedRows[0])) {
            // Lets get the details of the file associated with selected row

            boolean isDirectory = isDirectory(contentAdapter);
            DetailsDialogFragment newFrag = new DetailsDialogFragment();
            Bundle content = new Bundle();
            // Directories and files get different dialog types, and isWebStorage is passed in the
            // same bundle.
            content.putInt("dialogType", isDirectory ? 6 : 5);
            content.putBoolean("isWebStorage", isWebStorage);

            String displayName = CursorUtils.getString(contentAdapter, "_display_name");
            Long dateModified = CursorUtils.getLong(contentAdapter, "last_modified");
            Long size = CursorUtils.getLong(contentAdapter, "_size");

            String location = "";
            // The location comes from the section row, which describes the listed directory, not
            // from the file row. When that row has no path, "/" plus the display name of the
            // directory is used.
            Cursor sectionCursor = contentAdapter.getSectionContentAdapter();
            if ((sectionCursor != null) && sectionCursor.moveToFirst()) {
                location = CursorUtils.getString(sectionCursor, "path");
                if (location == null) {
                    location = "/";
                    String directoryName = CursorUtils.getString(sectionCursor, "_display_name");
                    if (directoryName != null) {
                        location += directoryName;
                    }
                }

                // Formats the path for display in four steps: drop one trailing backslash, turn
                // backslashes into slashes, put a space on each side of every slash, then collapse
                // "/ secdata / Userdir /" into "/". Example: "/secdata/Userdir/Docs" becomes " /
                // secdata / Userdir / Docs" and then " / Docs"; "D:\Music\" becomes "D: / Music".
                location = StringUtils.replace(
                        StringUtils.replace(
                                StringUtils.replace(StringUtils.removeEnd(location, "\\"), "\\", "/"),
                                "/", " / "),
                        "/ secdata / Userdir /", "/");

            }

            content.putString("file_name", displayName);
            content.putLong("file_size", size);
            content.putLong("mod_date", dateModified);
            content.putString("location", location);
            newFrag.setArguments(content);
            newFrag.show(getActivity().getFragmentManager(), "dialog");
        }
    }


    @Override
    protected void setupViewState() {
        // The path bar is refreshed whenever the base class sets up the view state, so it follows
        // the listed directory.
        super.setupViewState();
        setFilePathTextViewText();
    }


    private void setFilePathTextViewText() {
        final View main = getView();
        if (main == null) {
            logger.debug("Null view!");
            return;
        }

        String text = "";
        if (getContentAdapter() != null) {
            // Builds the same path text as onDetailsAction, except that a null path falls back to
            // "/" plus the directory name only when that name is non-empty. With no section row
            // the bar is cleared to an empty string.
            SingleIdFieldSectionContentAdapter section = (SingleIdFieldSectionContentAdapter) getContentAdapter().getSectionContentAdapter();
            if ((section != null) && (section.getCount() > 0)) {
                text = CursorUtils.getString(section, "path");

                if (text == null) {
                    text = "/";
                    String directoryName = CursorUtils.getString(section, "_display_name");
                    if (StringUtils.isNotEmpty(directoryName)) {
                        text += directoryName;
                    }
                }

                text = StringUtils.replace(
                        StringUtils.replace(
                                StringUtils.replace(StringUtils.removeEnd(text, "\\"), "\\", "/"),
                                "/", " / "),
                        "/ secdata / Userdir /", "/");
            }
        }

        TextView filePathTextView = (TextView) getView().findViewById(R.id.file_path_text);
        if (filePathTextView != null) {
            filePathTextView.setText(text);
            // Selecting the TextView lets it run a marquee if its layout ellipsizes long paths
            // that way.
            filePathTextView.setSelected(true);
        }

    }


    @Override
    protected void setEmptyListView() {
        final View main = getView();
        if (main == null || getActivity() == null) {
            logger.debug("Null view!");
            return;
        }

        ImageView emptyListIcon = (ImageView) getView().findViewById(R.id.empty_list_icon);
        TextView emptyList = (TextView) getView().findViewById(R.id.empty_list);
        TextView emptyList2 = (TextView) getView().findViewById(R.id.empty_list_text2);
        ScrollView emptyScrollView = (ScrollView) getView().findViewById(R.id.emptyScrollView1);

        // A non-empty list hides every empty-state view and stops their animation. Only
        // emptyScrollView is null-checked, as the only one of these views that may be missing from
        // the layout.
        if (getContentAdapter() != null && getContentAdapter().getCount() != 0) {
            // list not empty, no need to set empty view.

            clearAnimiationEmptyView(emptyListIcon, emptyList, emptyList2);
            emptyListIcon.setVisibility(View.GONE);
            emptyList.setVisibility(View.GONE);
            emptyList2.setVisibility(View.GONE);

            if (emptyScrollView != null) {
                emptyScrollView.setVisibility(View.GONE);
            }

            return;
        }

        // show empty view
        if (emptyScrollView != null) {
            emptyScrollView.setVisibility(View.VISIBLE);
        }
        // On web storage the second line keeps whatever text it already had; other devices get the
        // list_device_4_1 hint.
        emptyList.setText(R.string.no_saved_content);
        if (!isWebStorage) {
            emptyList2.setText(R.string.list_device_4_1);
        }

        // The animation runs only when the icon is not yet visible, so repeated calls while the
        // list stays empty do not restart it.
        if (emptyListIcon.getVisibility() != View.VISIBLE) {
            animateEmptyView(emptyListIcon, emptyList, emptyList2);
        }

        emptyListIcon.setVisibility(View.VISIBLE);
        emptyList.setVisibility(View.VISIBLE);
        emptyList2.setVisibility(View.VISIBLE);
    }


    private void promptOpenFile(final int position) {
        // consecutivelyTouchcheck blocks a second launch while it is true, so rapid repeated taps
        // open the viewer only once; the flag is set before the intent is built.
        if (getContentAdapter().moveToPosition(position) && true != consecutivelyTouchcheck) {
            consecutivelyTouchcheck = true;
            // The row is selected as the single row before createMediaSet is called, and that set
            // is what the viewer intent is built from.
            getContentAdapter().setSingleSelectedRow(position);
            Intent intent = SlinkViewerUtils.getInstance(getActivity()).createStartFileViewerIntent(getContentAdapter().createMediaSet());
            intent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", true);

            FileAdapter fileAdapter = (FileAdapter) getContentListAdapter();
            if (fileAdapter.isSecure()) {
                intent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_HOMESYNC_IS_PRIVATE", true);
            }

            if (getActivity() != null) {
                getActivity().startActivityForResult(intent, ContentsActivity.ACTIVITY_RESULT_FILEBROWSER_OPEN_PROMPT);
            }

            logAnalyticsDataForPlayFile(AnalyticsCategory.PLAY_CONTENTS);
        }
    }


    @Override
    protected void setListviewHoverEnable(final boolean enabled) {
        ListView listview = getListView();
        // Only the row views currently attached to the ListView are updated. Each has hover
        // toggled on its name view, and this includes the up cell, which also has a name view.
        for (int i = 0; i < listview.getChildCount(); i++) {
            View name = listview.getChildAt(i).findViewById(R.id.name);
            if (name != null) {
                UiUtils.setHoverEnabled(name, enabled);
            }
        }
    }


    private void startHomesyncVaultLoadingActivity() {
        Intent homeSyncVaultLoadingActivityIntent = new Intent("com.samsung.android.sdk.samsunglink.HomeSyncVaultLoadingActivity");
        homeSyncVaultLoadingActivityIntent.putExtra("com.samsung.android.sdk.samsunglink.DEVICE_ID_EXTRA_KEY", getDevice().getId());
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target activity to the
        // front instead of starting another one.
        homeSyncVaultLoadingActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (getActivity() != null) {
            getActivity().startActivityForResult(homeSyncVaultLoadingActivityIntent, ContentsActivity.ACTIVITY_RESULT_HOMESYNC_LOGIN);
        }
    }


    /**
     * Per-device directory persistence goes through the file directory fields of IDevice; these
     * are protected so subclasses can change where it is kept.
     */
    protected String getPersistedDirectoryForDevice(IDevice device) {
        return device.getFileDirectory();
    }


    protected void setPersistedDirectoryForDevice(IDevice device, String persistedDirectory) {
        device.setFileDirectory(persistedDirectory);
    }


    /**
     * Reads the sort name stored on the device. No device, an empty value or a name that matches
     * no SortType constant all give SORT_DATE_MODIFIED, because valueOf throws for unknown names
     * and the exception is ignored.
     */
    private SortType getSortTypeForCurrentDevice() {
        SortType result = SortType.SORT_DATE_MODIFIED;
        if (getDevice() != null) {
            String sortStr = getDevice().getFileSortOrder();
            if (StringUtils.isNotEmpty(sortStr)) {
                try {
                    result = SortType.valueOf(sortStr);
                } catch (Exception e) {
                    // ignore it. (use default value)
                }
            }
        }
        return result;
    }


    private void setSortTypeForCurrentDevice(SortType sortType) {
        if (getDevice() != null) {
            String currSort = getDevice().getFileSortOrder();
            // The enum constant name is what gets stored, so renaming a SortType constant makes
            // its stored values fall back to the default when read. The write is skipped when the
            // stored name already matches.
            String newSort = sortType.toString();
            if (!newSort.equals(currSort)) {
                getDevice().setFileSortOrder(newSort);
            }
        }
    }


    @Override
    protected void setSortByChoiceList(SortByDialogValues setValues) {
        SortType[] map = getSortMap();
        setValues.sortByChoiceList = getSortChoiceListResourceId();
        // ArrayUtils.indexOf returns -1 when the current sort is not in the map, and that -1 is
        // passed on as the current selection.
        setValues.sortByCurrentSelection = ArrayUtils.indexOf(map, mFileAdapter.getSortOption());
    }


    @Override
    protected void onSortByChoiceMade(int sortByChoiceIdx) {
        SortType[] map = getSortMap();
        // Indices outside the map are ignored. Analytics are logged only when
        // setSortOptionAndReload reports a change. Example: choosing index 2 while sorted by date
        // maps to SORT_FILE_SIZE, starts a reload and logs the size code.
        if ((sortByChoiceIdx >= 0) && (sortByChoiceIdx < map.length) && mFileAdapter.setSortOptionAndReload(map[sortByChoiceIdx])) {
            logAnalyticsDataSortType(map[sortByChoiceIdx]);
        }
    }


    private SortType[] getSortMap() {
        return ASP_SORT_MAP;
    }


    private int getSortChoiceListResourceId() {
        return R.array.file_sortby_options;
    }


    /**
     * Maps each sort type to its files-tab analytics code; any other value logs NONE under
     * CHANGE_SORT_OPTIONS.
     */
    void logAnalyticsDataSortType(SortType sortType) {
        logger.debug("Enter logAnalyticsDataSortType() with sortByChoice:{}", sortType);
        AnalyticsItemCode itemCode = AnalyticsItemCode.NONE;
        switch (sortType) {
        case SORT_FILE_NAME:
            itemCode = AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_A_Z_FILE_TAB;
            break;
        case SORT_FILE_SIZE:
            itemCode = AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_SIZE_FILE_TAB;
            break;
        case SORT_DATE_MODIFIED:
            itemCode = AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_DATE_MODIFIED_FILE_TAB;
            break;
        case SORT_FILE_TYPE:
            itemCode = AnalyticsItemCode.CHANGE_SORT_OPTIONS_TO_FILE_TYPE_FILE_TAB;
            break;
        default:
            break;
        }
        AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SORT_OPTIONS, itemCode);
    }


    /**
     * Logs one code for the transport type, then one more for any remote device that is not a PC.
     * Web storage is logged under DELETE_CONTENTS whatever category is passed, and it returns
     * before the second check.
     */
    void logAnalyticsDataForDeleteFile(AnalyticsCategory analyticsCategory) {
        logger.trace("::logAnalyticsDataForDeleteFile() : analyticsCategory:{} Device:{}", analyticsCategory, getDevice());

        if (getDevice() != null) {
            switch (getDevice().getDeviceTransportType()) {
            case LOCAL:
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.DELETE_FILE_CURRENT_DEVICE);
                break;
            case WEB_STORAGE:
                AnalyticsLogger.log(getActivity(), AnalyticsCategory.DELETE_CONTENTS, AnalyticsItemCode.DELETE_FILE_STORAGE);
                return;
            case SLINK:
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.DELETE_FILE_DEVICES_NOT_CURRENT_DEVICE);
                break;
            default:
                logger.error("::logAnalyticsDataForDeleteFile: Unexpected transport type.");
                break;
            }

            if ((getDevice().getDevicePhysicalType() != SlinkDevicePhysicalType.PC) && !getDevice().isLocalDevice()) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.DELETE_FILE_NOT_CURRENT_DEVICE_NOT_PC);
            }
        }
    }


    /**
     * Only sends from the local device are logged, split by whether the target is web storage;
     * sends from other devices log nothing.
     */
    @Override
    protected void logAnalyticsDataForSending(AnalyticsCategory analyticsCategory, IDevice targetDevice) {
        logger.trace("::logAnalyticsDataForSending() : analyticsCategory:{} TargetDevice:{}", analyticsCategory, targetDevice);

        if (getDevice() != null && targetDevice != null) {
            if (getDevice().isLocalDevice()) {
                if (targetDevice.getDeviceTransportType().equals(SlinkDeviceTransportType.WEB_STORAGE)) {
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.SEND_FILE_FROM_CURRENT_DEVICE_TO_STORAGE);
                } else {
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.SEND_FILE_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE);
                }
            }
        }
    }


    /**
     * Follows the same two steps as delete: a code for the transport type first, where web storage
     * stops. Then PLAY_FILE_PC is logged for a PC, or the not-current-not-PC code for any other
     * remote device.
     */
    void logAnalyticsDataForPlayFile(AnalyticsCategory analyticsCategory) {
        logger.trace("::logAnalyticsDataForPlayFile() : analyticsCategory:{} Device:{}", analyticsCategory, getDevice());

        if (getDevice() != null) {
            switch (getDevice().getDeviceTransportType()) {
            case LOCAL:
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.PLAY_FILE_CURRENT_DEVICE);
                break;
            case WEB_STORAGE:
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.PLAY_FILE_STORAGE);
                return;
            case SLINK:
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.PLAY_FILE_DEVICES_NOT_CURRENT_DEVICE);
                break;
            default:
                break;
            }

            if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.PC) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.PLAY_FILE_PC);
            }

            else if (!getDevice().isLocalDevice()) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.PLAY_FILE_NOT_CURRENT_NOT_PC);
            }
        }
    }


    void logAnalyticsDataForFilesTab(AnalyticsCategory analyticsCategory) {
        logger.trace("::logAnalyticsDataForFilesTab() : analyticsCategory:{} Device:{}", analyticsCategory, getDevice());

        // Unlike delete, play and share, web storage does not return early here and also reaches
        // the physical-type checks. At most one physical-type code is logged, tested in the order
        // PC, remote phone, tablet, SPC, so a local phone logs only its transport code.
        if (getDevice() != null) {
            switch (getDevice().getDeviceTransportType()) {
            case LOCAL:
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_FILE_TAB_CURRENT_DEVICE);
                break;
            case WEB_STORAGE:
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_FILE_TAB_STORAGE);
                break;
            case SLINK:
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_FILE_TAB_NOT_CURRENT_DEVICE);
                break;
            default:
                break;
            }

            // Additional on top of transport types of devices.
            if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.PC) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_FILE_TAB_PC);
            }

            else if (!getDevice().isLocalDevice()
                    && ((getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_PHONE)
                            || (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_PHONE_WINDOWS))) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_FILE_TAB_OTHER_SMARTPHONE);
            }

            else if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_TAB) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_FILE_TAB_TABLET);
            }

            else if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.SPC) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.ENTER_FILE_TAB_HOME_SYNC);
            }
        }
    }


    /**
     * Follows the same pattern as play: a transport-type code first, an early return for web
     * storage, then a PC code or a code for a remote device that is not a PC.
     */
    void logAnalyticsDataForFileShare(AnalyticsCategory analyticsCategory) {
        logger.trace("::logAnalyticsDataFoFileShare() : analyticsCategory:{} Device:{}", analyticsCategory, getDevice());

        if (getDevice() != null) {
            switch (getDevice().getDeviceTransportType()) {
            case LOCAL:
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.SHARE_FILES_CURRENT_DEVICE);
                break;
            case WEB_STORAGE:
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.SHARE_FILES_STORAGE);
                return;
            case SLINK:
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.SHARE_FILES_DEVICES_NOT_CURRENT_DEVICE);
                break;
            default:
                break;
            }

            if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.PC) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.SHARE_FILES_PC);
            }

            else if (!getDevice().isLocalDevice()) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsItemCode.SHARE_FILES_NOT_CURRENT_NOT_PC);
            }
        }
    }


    @Override
    public boolean prepareContentAdapter(String query) {
        FileBrowserContentAdapter fileContentAdapter = getFileContentAdapter();
        String sortOrder = null;
        // A sort that was chosen but not yet loaded takes priority. A reload started by
        // setSortOptionAndReload therefore queries the new order while getSortOption still reports
        // the old one.
        SortType sortType = (mFileAdapter.loadingSortType != null) ? mFileAdapter.loadingSortType : mFileAdapter.sortOption;
        // Each sort type maps to an order clause over the document columns: newest first and
        // largest first, name and mime type ascending. Example: SORT_FILE_SIZE gives "_size DESC".
        switch (sortType) {
        case SORT_DATE_MODIFIED:
            sortOrder = "last_modified DESC";
            break;

        case SORT_FILE_NAME:
            sortOrder = "_display_name";
            break;

        case SORT_FILE_SIZE:
            sortOrder = "_size DESC";
            break;

        case SORT_FILE_TYPE:
            sortOrder = "mime_type";
            break;
        default:
            break;
        }

        // Callers use the return value of setQueryInfo to decide whether to show loading and call
        // loadData.
        return fileContentAdapter.setQueryInfo(getDevice().getId(), mDirectoryId, null, sortOrder);
    }


    private void setDirectoryIdAndReload(String directoryId) {
        // Skips only a repeated request for the directory that is already loading. A different id,
        // or any id while idle, updates mDirectoryId, clears the single selection and reloads.
        // Example: tapping the same folder twice quickly starts only one load.
        if (!ObjectUtils.equals(directoryId, mDirectoryId) || !getContentAdapter().isLoading()) {
            mDirectoryId = directoryId;
            if (prepareContentAdapter(null)) {
                showLoading(LoadingProgressManager.FLAG_LOADING_CONTENT);
                getContentAdapter().setSingleSelectedId(null);
                getContentAdapter().loadData();
            }
        }
    }


    @Override
    protected CursorBasedContentAdapter getCursorBasedContentAdapter() {
        return mFileAdapter;
    }



    /**
     * Each device stores the sort by constant name, so these names are part of the stored format.
     * ASP_SORT_MAP, not this declaration order, fixes the order the user sees.
     */
    enum SortType {
        SORT_DATE_MODIFIED, SORT_FILE_NAME, SORT_FILE_TYPE, SORT_FILE_SIZE
    }
    
    @Override
    protected void onDeleteAction(boolean useRecycleBin) {
        // The delete activity works on the media set built from the current selection, and the
        // device id extra is added only for a device with a positive id.
        SlinkMediaSet mediaSet = getContentAdapter().createMediaSet();
        Intent modalDeleteActivityIntent = SlinkFileDeleteUtils.getInstance(getActivity()).createModalDeleteActivityIntent(mediaSet);

        modalDeleteActivityIntent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", true);
        modalDeleteActivityIntent.putExtra("com.samsung.android.sdk.samsunglink.RECYCLE_BIN_EXTRA_KEY", useRecycleBin);

        if (getDevice() != null && getDevice().getId() > 0) {
            logger.debug("::doDeleteAction:getDevice() : " + getDevice());
            modalDeleteActivityIntent.putExtra("com.samsung.android.sdk.samsunglink.DEVICE_ID_EXTRA_KEY", getDevice().getId());
        }

        // Started from the fragment itself, so DELETE_ACTIVITY_RESULT comes back to this
        // fragment's onActivityResult and from there to the superclass. Analytics are logged when
        // the activity is launched, not when deletion finishes.
        startActivityForResult(modalDeleteActivityIntent, DELETE_ACTIVITY_RESULT);
        logAnalyticsDataForDeleteFile(AnalyticsCategory.DELETE_CONTENTS);
    }
    
    @Override
    protected boolean onShareAction() {
        boolean shared = false;
    
        // The share set is built from a filtered copy of the file adapter, not from the adapter
        // itself.
        FileBrowserContentAdapter contentAdapterFiltered = getFileContentAdapter().createFilteredAdapter(false); 
        SlinkMediaSet mediaSet = contentAdapterFiltered.createMediaSet();
 
        // Create the intent out of the media set and start the modal share via activity.
        Intent shareViaIntent = new Intent(getActivity().getApplicationContext(), ShareViaActivity.class);
        mediaSet.writeToIntent(shareViaIntent);
        
        IDevice device = getDevice();
        
        // Web storage refuses to share a selection that contains any audio file: it shows an error
        // and returns false. Otherwise the share activity starts and true is returned.
        if ( device != null && device.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE) &&
               isIncludeMusicFile (mediaSet) ) {
            ErrorDialogBuilder.showSimpleErrorDialog(getActivity().getFragmentManager(), R.string.music_file_share_error);
        } else {
            getActivity().startActivityForResult(shareViaIntent, SHARE_VIA_ACTIVITY_RESULT);
            logAnalyticsDataForFileShare(AnalyticsCategory.SHARE_CONTENTS);
            shared = true;
        }
    
        return shared;
    }
    
    /**
     * Checks the selected rows by file-name extension rather than by their mime_type column. The
     * text after the last dot is lower-cased and looked up in MimeTypeMap. Example: "Song.MP3"
     * gives "mp3", whose mime type starts with "audio", so true is returned at once. "notes" (no
     * dot) and "file." (empty extension) are skipped.
     */
    private boolean isIncludeMusicFile (SlinkMediaSet mediaSet) {
        
        boolean isIncludeMusicFile = false;
        int[] selectedRows = getFileContentAdapter().getAllSelectedRows();
        
        String displayName;
        String extension;
        String mimeType;
        int lastIndexOfDot;
        
        for ( int idx = 0; idx < selectedRows.length; idx++ ) {
            // If a selected row cannot be reached, the scan stops and reports false even when
            // earlier rows were already checked.
            if ( !getFileContentAdapter().moveToPosition(selectedRows[idx]) ) {
                isIncludeMusicFile = false;
                break;
            }
            
            displayName = CursorUtils.getString(getFileContentAdapter(), "_display_name");
            
            lastIndexOfDot = displayName.lastIndexOf('.');
            if (lastIndexOfDot >= 0) {
                extension = displayName.substring(lastIndexOfDot + 1);
                if (StringUtils.isNotEmpty(extension)) {
                    extension = extension.toLowerCase();
                    if (extension != null) {
                        extension = extension.toLowerCase(Locale.US);
                    }
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (mimeType != null && mimeType.startsWith("audio")) {
                        return true;
                    }
                }
            }
        }
        
        return isIncludeMusicFile;
    }
    

    /**
     * Adds one fixed row at list position 0 for going up a level, so every cursor row sits one
     * position lower in the list. It also keeps the committed and pending sort types and the flags
     * read from the section row of the last load.
     */
    class FileAdapter extends CursorBasedContentAdapter {
        /**
         * 24 * 60 * 60 * 1000 ms; files modified less than this long ago get the new icon.
         */
        private static final long MS_IN_A_DAY = 86400000L;
        private SortType sortOption = SortType.SORT_DATE_MODIFIED;
        /**
         * Sort requested by setSortOptionAndReload but not yet committed; prepareContentAdapter
         * prefers it, and onDataLoaded copies it into sortOption.
         */
        private SortType loadingSortType = null;
        /**
         * True when the last load had at least one row at or after getFirstFilePos; while it is
         * false, no row gets a long-click that starts multi-select.
         */
        private boolean hasSelectableFiles = false;

        /**
         * home_sync_flags of the section row of the listed directory, reset to 0 on each load; 1
         * makes isSecure true and 2 makes isPersonal true.
         */
        private int mHomeSyncFlags = 0;


        public SortType getSortOption() {
            return sortOption;
        }


        /**
         * Sets the sort without reloading; onCreate calls it before the first load.
         */
        public void setSortOption(SortType option) {
            sortOption = option;
        }


        @Override
        protected boolean hasSelectableFiles() {
            return hasSelectableFiles;
        }


        @Override
        protected int getFirstItemIdex() {
            // Offset of the first cursor-backed row, matching the up cell at position 0.
            return 1;
        }




        /**
         * This returns true whenever the requested option differs from the current one, even if no
         * load starts. Callers use the return value only to decide
         * whether to log analytics.
         */
        public boolean setSortOptionAndReload(SortType option) {
            boolean changed = true;
            if (sortOption != option) {
                // Scroll-to-top is requested before the load starts, so the list jumps to the top
                // when the reordered data arrives.
                scrollToTopOnDataLoad();
                // Setting loadingSortType before prepareContentAdapter is what makes the query use
                // the new order. sortOption keeps the old value until onDataLoaded, and the new
                // type stays pending if setQueryInfo returns false.
                loadingSortType = option;
                // A load is started even if one is already in progress, so the data committed in
                // onDataLoaded is queried with the new order.
                if (prepareContentAdapter(null)) {
                    showLoading(LoadingProgressManager.FLAG_LOADING_CONTENT);
                    getContentAdapter().loadData();
                }
            } else {
                changed = false;
            }
            return changed;
        }


        public FileAdapter(CursorBasedContentListFragment f) {
            super(f);
        }


        public boolean isSecure() {
            return mHomeSyncFlags == 1;
        }


        public boolean isPersonal() {
            return mHomeSyncFlags == 2;
        }


        @Override
        public void onDataLoaded(ContentAdapter<?> adapter) {
            // Commits the pending sort. loadingSortType is not cleared, so it keeps matching
            // sortOption, and later loads use it unless setSortOption changes sortOption.
            if (loadingSortType != null) {
                sortOption = loadingSortType;
            }

            // homesync detection
            mHomeSyncFlags = 0;
            SectionContentAdapter<?> section = adapter.getSectionContentAdapter();
            // With no section row the flags stay 0, so the listing is neither secure nor personal.
            // A null mDirectoryId takes the document_id of the returned directory, which is how a
            // first load without an id learns where it is.
            if (section.moveToFirst()) {
                mHomeSyncFlags = CursorUtils.getInt(section, "home_sync_flags");
                if (mDirectoryId == null) {
                    mDirectoryId = CursorUtils.getString(section, "document_id");
                }
            }

            FileBrowserContentAdapter fileAdapter = (FileBrowserContentAdapter) adapter;
            // Example: 12 rows with getFirstFilePos 12 gives false; 12 rows with getFirstFilePos 5
            // gives true.
            hasSelectableFiles = (fileAdapter.getFirstFilePos() < fileAdapter.getCount());
            // super.onDataLoaded runs after the sort, flags and hasSelectableFiles are updated, so
            // it works with the values from this load.
            super.onDataLoaded(adapter);

            if (UiUtils.isMultiSelectionSupported()) {
                ListView list = getListView();
                if (list != null) {
                    setDefaultMultiSelectedListener(list, adapter.getCount());
                } else {
                    logger.error("getListView() returns null. failed to set multi selected listener");
                }
            }
        }

        

        @Override
        public void onLoadFailed(ContentAdapter<?> adapter) {
            super.onLoadFailed(adapter);
            // The error dialog appears only for a remote device whose activity is at least visible
            // and has not saved its instance state. Error codes 1 and 2 each have their own
            // message; any other code shows the no-network message.
            if (!getDevice().isLocalDevice() && fragment.getActivity() instanceof LifecycleTrackingActivity) {
                LifecycleTrackingActivity activity = (LifecycleTrackingActivity) fragment.getActivity();
                if (activity.getLifecycleState() >= LifecycleTrackingActivity.LIFECYCLE_VISIBLE && !activity.hasSavedInstanceState()) {
                    int errCode = SlinkFileBrowserUtils.getInstance(fragment.getActivity()).getErrorCode();
                    if ( errCode == 1 ) {
                        ErrorDialogBuilder.showSimpleErrorDialog(fragment.getActivity().getFragmentManager(), R.string.files_folder_no_admin);
                    } else if ( errCode == 2 ) {
                        ErrorDialogBuilder.showSimpleErrorDialog(fragment.getActivity().getFragmentManager(), R.string.access_upper_folders_is_not_allowed);
                    } else {
                        ErrorDialogBuilder.showSimpleErrorDialog(fragment.getActivity().getFragmentManager(), R.string.common_no_network);
                    }                    
                }
            }
        }

      
      

        @Override
        public int getCount() {
            // One more row than the cursor holds, for the up cell, so an empty directory still
            // shows that cell.
            return getContentAdapter().getCount() + 1; // add 1 for back button
        }


        public int getFileCount() {
            FileBrowserContentAdapter cursor = (FileBrowserContentAdapter) getContentAdapter();
            // Rows before getFirstFilePos are not counted. Example: 8 rows with the first file at
            // position 3 gives 5.
            return (cursor.getCount() - cursor.getFirstFilePos());
        }


        @Override
        public int getViewTypeCount() {
            // Two view types keep the up cell and file rows in separate recycle pools. getView
            // therefore never gets a file_list_up_cell view for a file row, and the reverse never
            // happens either, which keeps the ViewHolder cast valid.
            return 2;
        }


        @Override
        public int getItemViewType(int position) {
            return (position == 0) ? 0 : 1;
        }


        /**
         * Builds the up cell from the first section row: its display name shows the current
         * directory, and its parent_id is the directory to go up to.
         */
        private View setupTopCell(View convertView, ViewGroup parent) {
            final Cursor section = getContentAdapter().getSectionContentAdapter();
            String parentDir = null;
            //back button
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.file_list_up_cell, null);
            }
            ImageView backCellButton = (ImageView) convertView.findViewById(R.id.back_button);
            TextView tv = (TextView) convertView.findViewById(R.id.name);
            String currName = null;
            if (section.moveToFirst()) {
                parentDir = CursorUtils.getString(section, "parent_id");
                currName = CursorUtils.getString(section, "_display_name");
            }
            boolean canGoUp = true;
            // Going up is disabled when there is no parent id or no current name, and while
            // editing; the cell is then drawn at half alpha with no click listener.
            if (StringUtils.isEmpty(parentDir) || StringUtils.isEmpty(currName) || isEditing()) { 
                // at the root or editing: going up is not possible
                canGoUp = false;
            }
            float itemAlpha = DISABLED_ITEM_ALPHA;
            View.OnClickListener goUp = null;
            if (canGoUp) {
                final String goUpDirectoryId = parentDir;
                itemAlpha = ENABLED_ITEM_ALPHA;
                goUp = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The depth counter is lowered but never below zero, which keeps
                        // onBackPressed in step after going up with this cell.
                        if (mNumDirectoriesEntered > 0) {
                            mNumDirectoriesEntered--;
                        }
                        setDirectoryIdAndReload(goUpDirectoryId);
                    }
                };

            }

            tv.setAlpha(itemAlpha);
            backCellButton.setEnabled(canGoUp);
            backCellButton.setAlpha(itemAlpha);
            // A null listener replaces any listener left on a recycled cell, so a disabled cell
            // does nothing when tapped.
            backCellButton.setOnClickListener(goUp);
            convertView.setOnClickListener(goUp);
            convertView.setEnabled(canGoUp);
            tv.setText(currName);
            return convertView;
        }


        @Override
        public View getView(final int viewPos, View convertView, ViewGroup parent) {
            View itemView;
            if (viewPos == 0) {
                itemView = setupTopCell(convertView, parent);
            } else {
                ViewHolder holder;
                final Cursor cursor = getContentAdapter();

                // Child views are looked up once, when the row is inflated; recycled views reuse
                // the ViewHolder stored as their tag.
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = getLayoutInflater().inflate(R.layout.file_list_item, null);
                    holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
                    BtUtils.disableFocus(holder.checkbox);
                    holder.innerCheckbox = (ImageView) convertView.findViewById(R.id.inner_checkbox);
                    holder.imageview = (ImageView) convertView.findViewById(R.id.picture);
                    holder.imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.subname = (TextView) convertView.findViewById(R.id.subname);
                    holder.rightPanel = (LinearLayout) convertView.findViewById(R.id.right_panel);
                    holder.newIcon = (ImageView) convertView.findViewById(R.id.new_icon);
                    holder.cellRootView = convertView;
                    holder.listFocus = (ImageView) convertView.findViewById(R.id.list_focus);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // The cursor row is one less than the list position because of the up cell.
                // Example: list position 4 binds cursor row 3.
                final int position = viewPos - 1;
                cursor.moveToPosition(position);
                
                holder.isDirectory = isDirectory(cursor);
                holder.fileId = CursorUtils.getString(cursor, "document_id");
                // In edit mode a tap toggles selection for files only; taps on directories do
                // nothing, and the long-click listener is removed.
                if (isEditing()) {
                    convertView.setClickable(true);
                    final CheckBox editModeCheckbox = holder.checkbox;
                    final ImageView editModeInnerCheckbox = holder.innerCheckbox;
                    final ViewHolder holder1 = holder;
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (editModeCheckbox != null && !holder1.isDirectory) {
                                boolean checked = !editModeCheckbox.isChecked();
                                editModeCheckbox.setChecked(checked);

                                editModeInnerCheckbox.setVisibility(checked ? View.VISIBLE : View.GONE);

                                // Selection is stored in the content adapter by cursor row, then
                                // the selected count and the all-selected state are passed on to
                                // updateSelection.
                                getContentAdapter().setRowMultiSelected(position, checked);
                                updateSelection(getNumItemsSelected(), isAllSelected());
                            }

                        }
                    });
                    convertView.setOnLongClickListener(null);
                } else {
                    convertView.setClickable(false);

                    final ViewHolder holder1 = holder;
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            logger.debug("CLICKED " + holder1);
                            // perform folder navigation or open the file
                            getContentAdapter().moveToPosition(position);
                            // The tapped row is made the single selected row before branching, and
                            // that selection is what createMediaSet reads in promptOpenFile.
                            getContentAdapter().setSingleSelectedRow(position);
                            // A directory with home_sync_flags 1, tapped in a listing whose
                            // section row has no parent, opens the vault loading activity instead
                            // of loading. Any other directory raises the depth, scrolls to the top
                            // on load and reloads with its document_id.
                            if (holder1.isDirectory) {
                                // go one level down.
                                String parentDir = CursorUtils.getString(getContentAdapter().getSectionContentAdapter(), "parent_id");
                                boolean canGoUp = StringUtils.isNotEmpty(parentDir);
                                if (!canGoUp && CursorUtils.getInt(getContentAdapter(), "home_sync_flags") == 1) {

                                    startHomesyncVaultLoadingActivity();

                                } else {
                                    scrollToTopOnDataLoad();
                                    mNumDirectoriesEntered++;
                                    setDirectoryIdAndReload(holder1.fileId);
                                }
                            } else {
                                promptOpenFile(position);
                            }
                        }
                    });

                    // disable long-click (multiselect) for directories
                    if (!hasSelectableFiles || holder.isDirectory) {
                        // Long-click to start multi-select is set only on file rows and only when
                        // the load returned at least one file row. Every other row gets null,
                        // which also clears a listener left by recycling.
                        convertView.setOnLongClickListener(null);
                    } else {
                        convertView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                ((ContentsActivity) getActivity()).getActivityEditMode();
                                // The row is selected and the view state refreshed so edit mode
                                // shows it checked; mBTListener, when set, gets the cursor
                                // position of this row.
                                getContentAdapter().setRowMultiSelected(position, true);
                                setupViewState();

                                if (((ContentsActivity) getActivity()).mBTListener != null) {
                                    //pass this around
                                    ((ContentsActivity) getActivity()).mBTListener.onMouseClick(FileListFragment.this, mFileAdapter, position, 0);
                                }
                                return true;
                            }
                        });
                    }
                }

                // A recycled view may still show a checkbox, a subname and a name from another
                // row, so these are reset before processAspFile fills them for this row.
                holder.checkbox.setVisibility(View.GONE);
                holder.innerCheckbox.setVisibility(View.GONE);
                holder.subname.setVisibility(View.GONE);
                holder.name.setText("");

                processAspFile(cursor, position, holder);
                itemView = convertView;
            }
            return itemView;
        }


        /**
         * Fills a file or directory row: icon, name, date and size line, new marker, enabled state
         * and hover listener.
         */
        private void processAspFile(final Cursor cursor, final int position, final ViewHolder holder) {
            boolean enableCell;
            long dateAdded = CursorUtils.getLong(cursor, "last_modified");
            Long currDate = System.currentTimeMillis();
            int cursorIconId = CursorUtils.getInt(cursor, "icon");
            final String filename = CursorUtils.getString(cursor, "_display_name");

            if (holder.isDirectory) {
                // A non-zero icon column is a drawable resource id in the package named in this
                // call and is loaded through PackageManager. Otherwise a local folder drawable is
                // used, with a different one for a secured listing.
                if (cursorIconId != 0) {
                    holder.imageview.setImageDrawable(getActivity().getPackageManager().getDrawable("com.samsung.android.sdk.samsunglink", cursorIconId, null));
                } else if (isSecured()) {
                    holder.imageview.setImageResource(R.drawable.myfiles_list_folder_l);
                } else {
                    holder.imageview.setImageResource(R.drawable.myfiles_list_folder);
                }

                holder.imageview.setVisibility(View.VISIBLE);
                holder.checkbox.setVisibility(View.GONE);

                holder.innerCheckbox.setVisibility(View.GONE);

                holder.checkbox.setOnClickListener(null);
                holder.subname.setVisibility(View.GONE);
                // Directories are disabled in edit mode because only files can be selected.
                enableCell = !isEditing();
            } else {
                if (cursorIconId != 0) {
                    holder.imageview.setImageDrawable(getActivity().getPackageManager().getDrawable("com.samsung.android.sdk.samsunglink", cursorIconId, null));
                } else {
                    holder.imageview.setImageResource(UiUtils.getFileTypeResourceId(filename, isSecured()));
                }

                holder.subname.setVisibility(View.VISIBLE);
                Date theDate = new Date(dateAdded);
                // The subname joins the locale's date format and time format with three spaces,
                // then adds four spaces and the short file size.
                String formattedDate = DateFormat.getDateFormat(getActivity()).format(theDate) + "   " + DateFormat.getTimeFormat(getActivity()).format(theDate);
                holder.subname.setText(formattedDate + "    " + UiUtils.formatShortFileSize(getActivity(), CursorUtils.getLong(cursor, "_size")));

                enableCell = true;
                setupCheckbox(holder, filename, position);
            }

            holder.name.setText(CursorUtils.getString(cursor, "_display_name"));
            // A row is marked new only for a file modified within the last day. Example: modified
            // 3 hours ago gives 10,800,000 ms, under 86,400,000, so the icon and right panel show.
            // A timestamp in the future gives a negative difference, so it also shows them.
            if ((currDate - dateAdded > MS_IN_A_DAY) || holder.isDirectory) {
                holder.newIcon.setVisibility(View.GONE);
                holder.rightPanel.setVisibility(View.GONE);
            } else {
                holder.newIcon.setVisibility(View.VISIBLE);
                holder.rightPanel.setVisibility(View.VISIBLE);
            }

            float alpha = enableCell ? ENABLED_ITEM_ALPHA : DISABLED_ITEM_ALPHA;
            holder.cellRootView.setEnabled(enableCell);
            holder.imageview.setAlpha(alpha);
            holder.name.setAlpha(alpha);

            // A new hover listener is created on every bind, replacing the one left from the row's
            // previous use.
            holder.cellRootView.setOnHoverListener(new BackgroundChangingHoverListener(getActivity(), new EllipsizedTextViewsHoverEnabler(holder.name)));
        }


        /**
         * In edit mode the checkbox shows the adapter's selection for this cursor row, and its
         * listener writes changes back; outside edit mode only the inner check mark is hidden.
         */
        private void setupCheckbox(final ViewHolder holder, final String fileName, final int index) {
            holder.checkbox.setVisibility(isEditing() ? View.VISIBLE : View.GONE);
            final ImageView innerCb = holder.innerCheckbox;
            if (isEditing()) {
                holder.checkbox.setChecked(getContentAdapter().isRowMultiSelected(index));
                innerCb.setVisibility(holder.checkbox.isChecked() ? View.VISIBLE : View.GONE);
                holder.checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!holder.isDirectory) {
                            CheckBox cb = (CheckBox) v;
                            // The click has already toggled the box, so its new state is written
                            // straight into the adapter before the inner mark and the selection
                            // count are updated.
                            getContentAdapter().setRowMultiSelected(index, cb.isChecked());
                            innerCb.setVisibility(cb.isChecked() ? View.VISIBLE : View.GONE);
                            updateSelection(getNumItemsSelected(), isAllSelected());

                            if (((ContentsActivity) getActivity()).mBTListener != null) {
                                //pass this around
                                ((ContentsActivity) getActivity()).mBTListener.onMouseClick(FileListFragment.this, mFileAdapter, index, 0);
                            }
                        }
                    }
                });
                holder.checkbox.setTag(fileName);
            } else {
                holder.innerCheckbox.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Holds the view references for a row together with the directory flag and document id of the
     * row bound to it; it is stored as the tag of the row view and read back by
     * getContextItemType.
     */
    public static class ViewHolder {
        public boolean isDirectory = false;
        private String fileId;

        private View cellRootView;
        private ImageView imageview;
        private TextView name, subname;
        private LinearLayout rightPanel;
        private ImageView newIcon;
        public CheckBox checkbox;
        private ImageView innerCheckbox;
        public ImageView listFocus;

        @Override
        public String toString() {
            // Used by the click log in getView; a row with no document id prints <null>.
            return fileId == null ? "<null>" : fileId;
        }
    }

}
