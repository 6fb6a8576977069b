/*
 * Long-press listener for one row: it sets that row as the only selected row without consuming the
 * event.
 */
package com.bridatix.asp.ui;

import android.view.View;

import com.bridatix.asp.common.content.BaseContentAdapter;

final class PhotoListFragment$ImageAdapter$4 implements View.OnLongClickListener
{
  final PhotoListFragment.ImageAdapter adapter;
  final int position;

  PhotoListFragment$ImageAdapter$4(PhotoListFragment.ImageAdapter paramImageAdapter, int paramInt)
  {
    this.adapter = paramImageAdapter;
    this.position = paramInt;
  }

  @Override
  public final boolean onLongClick(View paramView)
  {
    ((BaseContentAdapter)this.adapter.getCursorAdapter()).setSingleSelectedRow(this.position);
    // False leaves the long press unconsumed, so other handlers on the view can still act on it.
    return false;
  }
}
