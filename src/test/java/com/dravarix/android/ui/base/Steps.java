package com.dravarix.android.ui.base;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Company;
import com.dravarix.android.models.Standard;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.helpers.ItemTouchHelperCallback;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

/** Steps the notes, company and contact tests share: rows of FlexibleAdapter lists (tap, swipe, read), an audit. */
public class Steps
{
	/** An audit of the sample standard for a new company of the given name, stored as AuditDashScreen stores it. */
	public static Audit newAudit(String companyName) throws Exception
	{
		Standard standard = null;
		for (Object each : result(Standard.loadAll()))
		{
			if ("Sample Standard".equals(((Standard) each).getName()))
			{
				standard = (Standard) each;
			}
		}
		Company company = new Company();
		company.setName(companyName);
		company.save();
		Audit audit = new Audit();
		audit.setName("Spring audit");
		audit.setStandard(standard);
		audit.setCompany(company);
		audit.setDate();
		standard.useLangCode("en");
		audit.setSelectedLocale("en");
		audit.save();
		return audit;
	}

	public static <T> T result(AsyncCall<T> call) throws Exception
	{
		List<T> result = new ArrayList<>();
		call.setCallback(r -> result.add(r.getData()));
		waitFor(() -> !result.isEmpty());
		return result.get(0);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 600 && !condition.call(); i++)
		{
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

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
		layOut(recycler);
		FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) recycler.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++)
		{
			if (type.isInstance(adapter.getItem(i)))
			{
				tap(recycler, i);
				return;
			}
		}
		throw new AssertionError("no row of " + type.getSimpleName());
	}

	/** Taps the row at the position on its content view, where a sticky-header row's click listener sits. */
	public static void tap(RecyclerView recycler, int position)
	{
		layOut(recycler);
		((FlexibleViewHolder) recycler.findViewHolderForAdapterPosition(position)).getContentView().performClick();
	}

	/** What ItemTouchHelper does at the end of a left swipe: the row's front view has moved, then onSwiped. */
	public static void swipeLeft(RecyclerView recycler, int position)
	{
		layOut(recycler);
		RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
		((ItemTouchHelperCallback.ViewHolderCallback) holder).getFrontView().setTranslationX(-recycler.getWidth());
		((FlexibleAdapter<?>) recycler.getAdapter()).getItemTouchHelperCallback().onSwiped(holder, ItemTouchHelper.LEFT);
	}

	private static void layOut(RecyclerView recycler)
	{
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1000, 5000);
	}
}
