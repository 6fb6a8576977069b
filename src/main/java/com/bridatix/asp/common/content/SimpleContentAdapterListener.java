package com.bridatix.asp.common.content;

/**
 * A ContentAdapterListener that does nothing; callers override only the callbacks they need.
 */
public class SimpleContentAdapterListener implements ContentAdapter.ContentAdapterListener
{
	@Override
	public void onDataLoaded(ContentAdapter<?> adapter)
	{
	}

	@Override
	public void onDataSetChanged(ContentAdapter<?> adapter)
	{
	}

	@Override
	public void onDataSetInvalidated(ContentAdapter<?> adapter)
	{
	}

	@Override
	public void onLoadFailed(ContentAdapter<?> adapter)
	{
	}
}
