/*
 * Contract that a host activity offers to its content list fragments: device lookup, navigation
 * mode, selection count, tab selection and detaching a second-depth view, along with the callbacks
 * of the cross-device delete selector. It also holds string constants for Intent extra keys and
 * media type names.
 */
package com.bridatix.asp.ui;

import com.bridatix.asp.datamodel.IDevice;

public interface ContentsActivityInterface extends ASPFragmentInterface, CrossDeviceDeleteSelectorFragment.CrossDeviceDeleteSelectorFragmentListener {
    /**
     * Keys for Intent extras; whoever reads an extra must use the same string.
     */
    public static final String INTENT_URI = "second_depth_uri";
    public static final String INTENT_QUERY = "second_depth_query";
    public static final String INTENT_TITLE = "second_depth_title";
    public static final String INTENT_SUBTITLE = "second_depth_subtitle";
    public static final String INTENT_ICON = "second_depth_icon";
    public static final String INTENT_IMAGE_INFO = "second_depth_image_info";
    public static final String INTENT_CONTENT_ADAPTER = "mfl_CONTENT_ADAPTER";
    public static final String INTENT_DEVICE_ID = "INTENT_DEVICE_ID";
    public static final String INTENT_SORT = "second_depth_sort";
    public static final String INTENT_JUMP_TO_MEDIA_TYPE = "jumpto_mediaType";
    public static final String ARG_CROSS_DEVICE_DELETE_FRAGMENT = "cross_device_delete_fragment";
    IDevice getDevice();
    void setNaviMode(ContentListFragment contentListFragment, int naviMode);
    void updateSelectionCount(ContentListFragment contentListFragment, int selectionCount, boolean forceUpdate);
    String setSelectedTab(String fragmentName);
    void detachSecondDepth(String fragmentName);

    /**
     * Media type names as plain strings; PRIVATE is lowercase, unlike the others, so comparisons
     * must match it exactly.
     */
    public static class MediaType {
        public static final String DOC = "Doc";
        public static final String VIDEO = "Video";
        public static final String PHOTO = "Photo";
        public static final String MUSIC = "Music";
        public static final String PRIVATE = "private";
        public static final String FILE = "File";
    }
}
