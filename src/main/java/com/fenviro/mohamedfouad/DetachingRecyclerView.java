/*
 * A RecyclerView that lets go of its adapter each time it is detached from its window, so the
 * adapter is no longer held by this view.
 */
package com.fenviro.mohamedfouad;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Passing true also removes and recycles the item views that were showing, as the null
		// adapter is swapped in.
		swapAdapter(null, true);
	}
}
