/*
 * Click listener for one photo row with three paths. In editing mode it toggles the row's
 * checkbox. When launch flags are set, it selects the row and either opens the second depth or
 * shares the row. Otherwise it selects the row, plays the content and logs a play event.
 */
package com.bridatix.asp.ui;

import android.view.View;
import android.widget.CheckBox;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.content.BaseContentAdapter;
import com.bridatix.asp.util.ShareViaUtils;
import com.sec.pcw.analytics.AnalyticsLogger;

final class PhotoListFragment$ImageAdapter$6 implements View.OnClickListener
{
  final PhotoListFragment.ImageAdapter adapter;
  final CheckBox checkBox;
  final int position;
  final PhotoListFragment.ViewHolder holder;

  PhotoListFragment$ImageAdapter$6(PhotoListFragment.ImageAdapter paramImageAdapter, CheckBox paramCheckBox, int paramInt, PhotoListFragment.ViewHolder paramViewHolder)
  {
    this.adapter = paramImageAdapter;
    this.checkBox = paramCheckBox;
    this.position = paramInt;
    this.holder = paramViewHolder;
  }

  @Override
  public final void onClick(View paramView)
  {
    if (this.adapter.getFragment().isEditingMode())
    {
      // The checkbox is flipped by hand, and its new value goes to the cursor adapter before the
      // counts are read, so the activity gets the updated total.
      boolean bool = !this.checkBox.isChecked();
      this.checkBox.setChecked(bool);
      this.adapter.getCursorAdapter().setChecked(this.position, bool);
      this.adapter.getFragment().notifyContentsActivity(this.adapter.getCursorAdapter().getCheckedCount(), this.adapter.getCursorAdapter().getSelectableCount());
      return;
    }
    if (this.adapter.photoFragment.hasLaunchFlags())
    {
      ((BaseContentAdapter)this.adapter.fragment2.getAdapter()).setSingleSelectedRow(this.position);
      // A visible burst icon sends the click to the second depth, and any other row is shared
      // through the fragment.
      if (this.holder.burstIcon.getVisibility() == View.VISIBLE)
      {
        this.adapter.photoFragment.imageAdapter.openSecondDepth();
      }
      else
      {
        ShareViaUtils.shareCursorFragment(this.adapter.fragment2);
      }
      return;
    }
    ((BaseContentAdapter)this.adapter.fragment2.getAdapter()).setSingleSelectedRow(this.position);
    ServiceLocator.get(ASPApplication.class);
    ASPApplication.isDisabledForBuild();
    this.adapter.fragment.playContent();
    this.adapter.photoFragment.logPlayerAnalytics(AnalyticsLogger.AnalyticsCategory.PLAY_CONTENTS);
  }
}
