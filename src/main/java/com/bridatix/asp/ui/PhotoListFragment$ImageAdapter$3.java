/*
 * Click listener for one row in the location list: in editing mode it toggles the row's checkbox,
 * and otherwise it selects the row and, under location sorting, opens the second depth.
 */
package com.bridatix.asp.ui;

import android.view.View;

import com.bridatix.asp.common.content.BaseContentAdapter;

final class PhotoListFragment$ImageAdapter$3 implements View.OnClickListener
{
  final PhotoListFragment.ImageAdapter adapter;
  final PhotoListFragment.LocationHolder holder;
  final int position;

  PhotoListFragment$ImageAdapter$3(PhotoListFragment.ImageAdapter paramImageAdapter, PhotoListFragment.LocationHolder paramLocationHolder, int paramInt)
  {
    this.adapter = paramImageAdapter;
    this.holder = paramLocationHolder;
    this.position = paramInt;
  }

  @Override
  public final void onClick(View paramView)
  {
    if (this.adapter.photoFragment.isEditingMode())
    {
      // Flips the box, then stores the same value in the cursor adapter before reading counts, so
      // the checked total sent to the activity includes this click.
      boolean bool = !this.holder.checkBox.isChecked();
      this.holder.checkBox.setChecked(bool);
      this.adapter.getCursorAdapter().setChecked(this.position, bool);
      this.adapter.getFragment().notifyContentsActivity(this.adapter.getCursorAdapter().getCheckedCount(), this.adapter.getCursorAdapter().getSelectableCount());
      return;
    }
    ((BaseContentAdapter)this.adapter.getCursorAdapter()).setSingleSelectedRow(this.position);
    // Under any other sort type, the click only selects the row and logs its position.
    if (this.adapter.sortType == PhotoListFragment.SortType.LOCATION)
    {
      this.adapter.photoFragment.imageAdapter.openSecondDepth();
      return;
    }
    PhotoListFragment.LOG.debug("Photo selected! " + this.position);
  }
}
