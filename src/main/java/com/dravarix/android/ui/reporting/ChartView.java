/*
 * Draws a bar chart of evaluation counts for one chapter inside an inflated view_chart layout. On
 * first use, drawChart waits for the container's first layout pass to learn its height, keeps 60%
 * of it as the tallest bar height, and then calls drawBars. Later calls draw straight away with
 * that stored height. drawBars inflates one item per evaluation, scales each bar against the
 * largest count and colours it by its evaluation label.
 */
package com.dravarix.android.ui.reporting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.dravarix.android.R;
import com.dravarix.android.ui.audit.chapters.ChapterState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ChartView extends LinearLayout {

	private LinearLayout mContainer;
	private Context mContext;
	/**
	 * Null until the first layout pass measures the container; after that it is reused by every
	 * later drawChart call.
	 */
	private Integer mMaxHeight;

	public ChartView(Context context) {
		super(context);
		initView(context);
	}

	public ChartView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ChartView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_chart, this, true);
		mContext = context;
		mContainer = findViewById(R.id.ll_content);
	}

	public void drawChart(final ChapterState chapterState) {

		if (mMaxHeight==null){
			// The measured height is known only after layout, so drawing waits for a global layout
			// callback, which removes itself after it runs. A 500 px container, for example, gives
			// bars up to 300 px.
			mContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					mMaxHeight=(int) (mContainer.getMeasuredHeight()*0.6);
					drawBars(chapterState);
					mContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}
		else {
			drawBars(chapterState);
		}
	}

	private void drawBars(ChapterState chapterState){
		// Old bars are removed first so that redraws do not stack up.
		mContainer.removeAllViews();
		List<String> evaluationsList = chapterState.getChapter()
				.getEvaluationsList();

		Map<String, Integer> evaluationTotalMap = chapterState.getChapter()
				.getEvaluationsMap(evaluationsList, chapterState);
		int max = getMaxValue(evaluationTotalMap);
		// Bars follow the order of getEvaluationsList, and the map only supplies each label's
		// count.
		for (final String key : evaluationsList) {
			View view = LayoutInflater.from(getContext())
					.inflate(R.layout.view_chart_item, null);
			TextView labelTv = view.findViewById(R.id.txv_chart_id);
			TextView evaluationTv = view.findViewById(R.id.txv_chart_count);
			CardView barBackView = view.findViewById(R.id.view_bar);
			LinearLayout.LayoutParams viewPar = (LinearLayout.LayoutParams) barBackView.getLayoutParams();
			viewPar.height = getBarHeight(mMaxHeight, max, evaluationTotalMap.get(key));

			barBackView.setLayoutParams(viewPar);
			barBackView.setCardBackgroundColor(getBarColor(key));

			labelTv.setText(key);
			evaluationTv.setText(String.valueOf(evaluationTotalMap.get(key)));

			addItemToChart(view);
		}
	}

	private int getMaxValue(Map<String, Integer> evaluationTotalMap) {
		List<Integer> x = new ArrayList<>(evaluationTotalMap.values());
		Collections.sort(x);
		Collections.reverse(x);
		// The largest count is found by sorting a copy of the values in descending order and
		// taking the first, so the map must hold at least one value.
		return x.get(0);
	}

	// set color for each barView
	private int getBarColor(String evaluation) {
		// "A" is green, "B", "C" and "D" are yellow, and "N/A", "K.O", "MAJOR" and any other label
		// are red. The string switch matches exactly, so case matters.
		switch (evaluation) {
			default:
				return getContext().getResources()
						.getColor(R.color.primaryRed);
			case "A":
				return getContext().getResources()
						.getColor(R.color.primaryGreen);
			case "B":
			case "C":
			case "D":
				return getContext().getResources()
						.getColor(R.color.yellowStrong);
			case "N/A":
			case "K.O":
			case "MAJOR":
				return getContext().getResources()
						.getColor(R.color.primaryRed);
		}
	}

	// add each view to chart
	private void addItemToChart(View barView) {
		mContainer.addView(barView);
	}

	// get precise bar height
	private int getBarHeight(double maxHeightDp, double maxValue, double currentValue) {
		// This works out to maxHeight × current / max. With height 300, max 10 and current 4, the
		// count is 4 × 100 / 10 = 40 percent, and 300 × 40 / 100 = 120 px. With max 0 the result
		// is 0.0 / 0.0, which is NaN, and the int cast turns NaN into 0.
		double pxPerPercent = maxHeightDp > 0 ? (maxHeightDp) : 0.0;
		double percentPerMaxValue = maxValue > 0 ? 100.0 : 0.0;
		double percentPerCurrentValue = maxValue > 0 ? (currentValue * 100.0 / maxValue) : 0.0;

		return (int) ((pxPerPercent * percentPerCurrentValue) / percentPerMaxValue);
	}
}
