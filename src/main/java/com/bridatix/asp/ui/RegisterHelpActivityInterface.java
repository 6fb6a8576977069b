/*
 * Contract the help pages' host must provide: fragment lookup by tag, the current device, tab
 * selection, and selection and navigation callbacks, on top of the cross-device delete listener it
 * extends.
 */
package com.bridatix.asp.ui;

import android.support.v4.app.Fragment;

import com.bridatix.asp.datamodel.IDevice;

public interface RegisterHelpActivityInterface extends CrossDeviceDeleteSelectorFragment.CrossDeviceDeleteSelectorFragmentListener {
    public void detachSecondDepth(final String tagPhotoSecond);

    public Fragment getFragmentByTag(String tag_title_photo);

    public IDevice getDevice();

    public String setSelectedTab(String mSelectedTabTag);
    public void setNaviMode(ContentListFragment caller, int naviMode);
    public void updateSelectionCount(ContentListFragment caller, int count, boolean allSelected);
}
