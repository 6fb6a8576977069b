/*
 * Long-press listener for one row: it makes that row the adapter's single selected row and leaves
 * the event unconsumed.
 */
package com.bridatix.asp.ui;

import android.view.View;

import com.bridatix.asp.common.content.BaseContentAdapter;

final class PhotoListFragment$ImageAdapter$2 implements View.OnLongClickListener
{
  final PhotoListFragment.ImageAdapter adapter;
  final int position;

  PhotoListFragment$ImageAdapter$2(PhotoListFragment.ImageAdapter paramImageAdapter, int paramInt)
  {
    this.adapter = paramImageAdapter;
    this.position = paramInt;
  }

  @Override
  public final boolean onLongClick(View paramView)
  {
    ((BaseContentAdapter)this.adapter.getCursorAdapter()).setSingleSelectedRow(this.position);
    // Returning false lets other long-press handling on the view still run.
    return false;
  }
}
