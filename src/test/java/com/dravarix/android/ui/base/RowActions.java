package com.dravarix.android.ui.base;

import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.helpers.ItemTouchHelperCallback;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

/** What a user does to the rows of a FlexibleAdapter list in the tests: tap, swipe, read. */
public class RowActions
{
	/** The shown items of the given type, in list order. */
	public static <T> List<T> items(RecyclerView recycler, Class<T> type)
	{
		List<T> items = new ArrayList<>();
		FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) recycler.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
		{
			IFlexible item = adapter.getItem(i);
			if (type.isInstance(item))
			{
				items.add(type.cast(item));
			}
		}
		return items;
	}

	/** Taps the first row holding an item of the given type. */
	public static void tap(RecyclerView recycler, Class<?> type)
	{
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1000, 5000);
		FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) recycler.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++)
		{
			if (type.isInstance(adapter.getItem(i)))
			{
				((FlexibleViewHolder) recycler.findViewHolderForAdapterPosition(i)).getContentView().performClick();
				return;
			}
		}
		throw new AssertionError("no row of " + type.getSimpleName());
	}

	/** What ItemTouchHelper does at the end of a left swipe: the row's front view has moved, then onSwiped. */
	public static void swipeLeft(RecyclerView recycler, int position)
	{
		RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
		((ItemTouchHelperCallback.ViewHolderCallback) holder).getFrontView().setTranslationX(-recycler.getWidth());
		((FlexibleAdapter<?>) recycler.getAdapter()).getItemTouchHelperCallback().onSwiped(holder, ItemTouchHelper.LEFT);
	}
}
