/*
 * Click listener on a row's checkbox. The box has already toggled itself, so its current state is
 * copied into the adapter and the new counts are reported.
 */
package com.bridatix.asp.ui;

import android.view.View;
import android.widget.CheckBox;

final class PhotoListFragment$ImageAdapter$5 implements View.OnClickListener
{
  final PhotoListFragment.ImageAdapter adapter;
  final int position;

  PhotoListFragment$ImageAdapter$5(PhotoListFragment.ImageAdapter paramImageAdapter, int paramInt)
  {
    this.adapter = paramImageAdapter;
    this.position = paramInt;
  }

  @Override
  public final void onClick(View paramView)
  {
    // The clicked view must be a CheckBox, or this cast throws ClassCastException.
    CheckBox localCheckBox = (CheckBox)paramView;
    this.adapter.fragment2.getAdapter().setChecked(this.position, localCheckBox.isChecked());
    this.adapter.fragment.notifyContentsActivity(this.adapter.getCursorAdapter().getCheckedCount(), this.adapter.getCursorAdapter().getSelectableCount());
  }
}
