/*
 * Checks the four-page guide: each page's background colour, the button's skip or close text, the
 * indicator's filled circle moving right, and the ways the activity closes. Because the pager
 * slides over drawn frames, settle draws the window repeatedly while the clock advances.
 * filledCircleX finds the filled circle by reading the drawn pixels.
 */
package com.dravarix.android.ui.guide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.dravarix.android.AppTestCase;
import com.dravarix.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics make drawing into a Bitmap produce real pixels, which filledCircleX reads.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuideActivityTest extends AppTestCase
{
	@Test
	public void nextGoesThroughFourPagesWithTheIndicatorAndClosesOnTheLast() throws Exception
	{
		GuideActivity guide = open();
		ViewPager pager = guide.findViewById(R.id.guide_pager);
		Button next = guide.findViewById(R.id.btn_next_guide_view);
		int[] colours = {R.color.blueLight, R.color.purpleLight, R.color.yellowLight, R.color.grayLight};
		// Starts below any pixel x, so the first page's fill always passes the check.
		int lastFill = -1;
		for (int page = 0; page < 4; page++)
		{
			assertEquals(page, pager.getCurrentItem());
			assertEquals(guide.getColor(colours[page]), ((ColorDrawable) guide.findViewById(R.id.ldl_loader).getBackground()).getColor());
			assertEquals(guide.getString(page < 3 ? R.string.skip : R.string.close), next.getText().toString());
			int fill = filledCircleX(guide);
			assertTrue("indicator fill moves with the page", fill > lastFill);
			lastFill = fill;
			// On the last page the press closes the guide instead of moving on.
			next.performClick();
			settle(guide);
		}
		assertTrue(guide.isFinishing());
	}

	@Test
	public void swipingFollowsAndCloseOrBackFinish() throws Exception
	{
		GuideActivity guide = open();
		((ViewPager) guide.findViewById(R.id.guide_pager)).setCurrentItem(3);
		settle(guide);
		assertEquals(guide.getString(R.string.close), ((Button) guide.findViewById(R.id.btn_next_guide_view)).getText().toString());
		guide.findViewById(R.id.ic_close_guide).performClick();
		assertTrue(guide.isFinishing());

		guide = open();
		assertFalse(guide.isFinishing());
		guide.onBackPressed();
		assertTrue(guide.isFinishing());
	}

	private static GuideActivity open()
	{
		return Robolectric.buildActivity(GuideActivity.class,
				GuideActivity.createIntent(RuntimeEnvironment.getApplication(), 0)).setup().get();
	}

	/** Runs the pager's slide: it moves as the window draws its frames. */
	private static void settle(GuideActivity guide)
	{
		// Fifteen steps of 40 ms move the clock 600 ms, drawing a frame into a 320×470 bitmap
		// after each step.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 15; i++)
		{
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			guide.getWindow().getDecorView().draw(canvas);
		}
	}

	/** The middle x of the indicator's black (filled) circle. */
	private static int filledCircleX(GuideActivity guide)
	{
		View indicator = guide.findViewById(R.id.pager_indicator);
		Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
		indicator.draw(new Canvas(bitmap));
		int sum = 0;
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
		{
			// Only the middle row is scanned, and the x of its black pixels is averaged: for
			// pixels at x 10 to 14 the result is 12.
			if (bitmap.getPixel(x, bitmap.getHeight() / 2) == Color.BLACK)
			{
				sum += x;
				count++;
			}
		}
		// This also keeps the division below from dividing by zero.
		assertTrue("a filled circle", count > 0);
		return sum / count;
	}
}
