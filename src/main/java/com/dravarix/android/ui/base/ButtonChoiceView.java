/*
 * Lays out a wrapping row of CheckedTextView buttons, one per choice, labelled through a Mapper,
 * and acts as a single-select group. Button styling is read once in initView from the
 * ButtonChoiceView styleable attributes, with built-in fallbacks. Each setChoices variant removes
 * the old buttons and builds new ones. Every click handler shares its call's button list, so a
 * click checks only the tapped button and reports that choice to the listener. When
 * mAllowNoneSelected is set, tapping the already checked button unchecks it and reports null. The
 * evaluation variant also switches text color between black and white by hand.
 */
package com.dravarix.android.ui.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;
import com.dravarix.android.R;
import com.dravarix.android.data.Mapper;

import java.util.ArrayList;
import java.util.List;

public class ButtonChoiceView extends FlexboxLayout {

	private int mBtnBackgroundRes;
	private int mBtnPaddingHorizontalPx;
	private int mBtnPaddingVerticalPx;
	private ColorStateList mBtnTextColors;
	private int mBtnTextSizePx;
	/**
	 * Defaults to false; in that case tapping the checked button keeps it checked and reports the
	 * same choice again.
	 */
	private boolean mAllowNoneSelected;

	/**
	 * The one- and two-argument constructors use AppTheme_ChoiceButton as the default style.
	 */
	public ButtonChoiceView(Context context) {
		super(context);
		initView( context, null, R.style.AppTheme_ChoiceButton );
	}

	public ButtonChoiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView( context, attrs, R.style.AppTheme_ChoiceButton );
	}

	public ButtonChoiceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView( context, attrs, defStyle );
	}

	private void initView( Context context, AttributeSet attrs, int defStyle ) {
		setFlexDirection(FlexDirection.ROW);
		setFlexWrap(FlexWrap.WRAP);
		UiUtil.ensureLayoutHeight( this, ViewGroup.LayoutParams.WRAP_CONTENT, -1 );

		// The indices 0 to 4 below follow the attribute order of the ButtonChoiceView styleable.
		// Fallbacks are sel_bg_lang_btn, 12sp text and zero padding; text colors stay null when
		// unset.
		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.ButtonChoiceView, defStyle, R.style.AppTheme_ChoiceButton );
		this.mBtnBackgroundRes = a.getResourceId( 0, R.drawable.sel_bg_lang_btn );
		this.mBtnTextColors = a.getColorStateList( 1 );
		this.mBtnTextSizePx = a.getDimensionPixelSize( 2, UiUtil.spToPixels( context, 12.0f ) );
		this.mBtnPaddingHorizontalPx = a.getDimensionPixelSize( 3, UiUtil.spToPixels( context, 0.0f ) );
		this.mBtnPaddingVerticalPx = a.getDimensionPixelSize( 4, UiUtil.spToPixels( context, 0.0f ) );
		// Every value was copied into fields before this call, so the TypedArray can be recycled.
		a.recycle();
	}

	public void setAllowNoneSelected( boolean allowNoneSelected ) {
		this.mAllowNoneSelected = allowNoneSelected;
	}

	/**
	 * Sets a list of choices and selects the preselected value.
	 *
	 * @param choices The available choices in display order
	 * @param preSelected The selected value. Optional (may be null)
	 * @param mapper Maps a value to a label.
	 * @param listener A callback to listen for value changes.
	 */
	public<T> void setChoices( List<T> choices, @Nullable T preSelected, Mapper<T,String> mapper, @Nullable UiUtil.ChoiceCallback listener ) {
		// Clearing first lets repeated calls replace the buttons; old buttons and their listeners
		// are discarded.
		removeAllViews();

		LayoutInflater inflater = LayoutInflater.from( getContext() );
		boolean hasSelectedItem = false;
		final List<CheckedTextView> viewItems = new ArrayList<>();

		for ( T choice : choices ) {
			final CheckedTextView btn = (CheckedTextView) inflater.inflate( R.layout.btn_choice_view, this, false );
			btn.setText( mapper.map( choice ) );
			btn.setBackgroundResource( mBtnBackgroundRes );
			btn.setTextColor( mBtnTextColors );
			btn.setTextSize( TypedValue.COMPLEX_UNIT_PX, mBtnTextSizePx );
			btn.setGravity( Gravity.CENTER );
			btn.setPadding( mBtnPaddingHorizontalPx, mBtnPaddingVerticalPx, mBtnPaddingHorizontalPx, mBtnPaddingVerticalPx );
			addView( btn );
			viewItems.add( btn );

			// The choice must be non-null, since equals is called on it. A null preSelected checks
			// nothing. If several choices equal preSelected, only the first is checked because of
			// hasSelectedItem.
			if ( choice.equals( preSelected ) && !hasSelectedItem ) {
				btn.setChecked( true );
				hasSelectedItem = true;
			}
			// Each listener captures its own button and choice plus the list shared by all buttons
			// of this call.
			btn.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick( View v ) {
					onItemClicked( btn, choice, viewItems, listener );
				}
			} );
		}
	}

	/**
	 * Sets a list of choices and selects the preselected value.
	 * Labels longer than one character get a rectangular button background,
	 * and the selected button shows white text.
	 *
	 * @param choices The available choices in display order
	 * @param preSelected The selected value. Optional (may be null)
	 * @param mapper Maps a value to a label.
	 * @param listener A callback to listen for value changes.
	 */
	public<T> void setEvaluationChoices(List<T> choices, @Nullable T preSelected, Mapper<T,String> mapper, @Nullable UiUtil.ChoiceCallback listener ) {
		removeAllViews();
		// Centering is applied only here, but it stays in effect if setChoices is called later on
		// the same view.
		setJustifyContent(JustifyContent.CENTER);

		LayoutInflater inflater = LayoutInflater.from( getContext() );
		boolean hasSelectedItem = false;
		final List<CheckedTextView> viewItems = new ArrayList<>();

		for ( T choice : choices ) {
			final CheckedTextView btn = (CheckedTextView) inflater.inflate( R.layout.btn_choice_evaluation, this, false );
			btn.setText( mapper.map( choice ) );
			// Decides the shape by label length: "N/A" gets the rectangular background, while a
			// one-character label such as "A" gets sel_bg_eval_btn. The mapper is called once for
			// the text and again here.
			if (mapper.map( choice ).length() > 1){
				btn.setBackgroundResource( R.drawable.bg_bt_rectangle );
			} else {
				btn.setBackgroundResource( R.drawable.sel_bg_eval_btn );
			}
			// Evaluation buttons ignore the styled text colors and padding. Text is black, and
			// white only on the checked button.
			btn.setTextColor( ContextCompat.getColor(getContext(),R.color.colorBlack) );

			btn.setTextSize( TypedValue.COMPLEX_UNIT_PX, mBtnTextSizePx );
			btn.setGravity( Gravity.CENTER );
			addView( btn );
			viewItems.add( btn );

			if ( choice.equals( preSelected ) && !hasSelectedItem ) {
				btn.setChecked( true );
				btn.setTextColor( ContextCompat.getColor(getContext(),R.color.colorWhite) );

				hasSelectedItem = true;
			}
			btn.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick( View v ) {
					onEvaluationItemClicked( btn, choice, viewItems, listener );
				}
			} );
		}
	}

	/**
	 * Builds the buttons, preselection and click handling exactly as setChoices does.
	 */
	public<T> void setChoicesUnchecked( List<T> choices, @Nullable T preSelected, Mapper<T,String> mapper, @Nullable UiUtil.ChoiceCallback listener ) {
		removeAllViews();

		LayoutInflater inflater = LayoutInflater.from( getContext() );
		boolean hasSelectedItem = false;
		final List<CheckedTextView> viewItems = new ArrayList<>();

		for ( T choice : choices ) {
			final CheckedTextView btn = (CheckedTextView) inflater.inflate( R.layout.btn_choice_view, this, false );
			btn.setText( mapper.map( choice ) );
			btn.setBackgroundResource( mBtnBackgroundRes );
			btn.setTextColor( mBtnTextColors );
			btn.setTextSize( TypedValue.COMPLEX_UNIT_PX, mBtnTextSizePx );
			btn.setGravity( Gravity.CENTER );
			btn.setPadding( mBtnPaddingHorizontalPx, mBtnPaddingVerticalPx, mBtnPaddingHorizontalPx, mBtnPaddingVerticalPx );
			addView( btn );
			viewItems.add( btn );

			if ( choice.equals( preSelected ) && !hasSelectedItem ) {
				btn.setChecked( true );
				hasSelectedItem = true;
			}
			btn.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick( View v ) {
					onItemClicked( btn, choice, viewItems, listener );
				}
			} );
		}
	}

	private <T> void onItemClicked( CheckedTextView clickedView, T choice, List<CheckedTextView> allViews, @Nullable UiUtil.ChoiceCallback<T> listener) {
		// Example with mAllowNoneSelected true: tapping the checked button unchecks it and reports
		// null. With it false, the loop below re-checks the same button and reports its choice
		// again.
		boolean reselect = clickedView.isChecked() && mAllowNoneSelected;
		if ( reselect ) {
			clickedView.setChecked( false );
			if ( null != listener ) listener.onChoiceChanged( null );
		} else {
			for ( CheckedTextView view : allViews ) {
				view.setChecked( clickedView.equals( view ) );
			}
			if ( null != listener ) listener.onChoiceChanged( choice );
		}
	}

	private <T> void onEvaluationItemClicked( CheckedTextView clickedView, T choice, List<CheckedTextView> allViews, @Nullable UiUtil.ChoiceCallback<T> listener) {
		boolean reselect = clickedView.isChecked() && mAllowNoneSelected;
		if ( reselect ) {
			clickedView.setChecked( false );
			clickedView.setTextColor( ContextCompat.getColor(getContext(),R.color.colorBlack) );
			if ( null != listener ) listener.onChoiceChanged( null );
		} else {
			for ( CheckedTextView view : allViews ) {
				view.setChecked( clickedView.equals( view ) );
				// Reads the state set just above, so each button's color matches its new checked
				// state.
				if (!view.isChecked()){
					view.setTextColor( ContextCompat.getColor(getContext(),R.color.colorBlack) );
				} else {
					view.setTextColor( ContextCompat.getColor(getContext(),R.color.colorWhite) );
				}
			}
			if ( null != listener ) listener.onChoiceChanged( choice );
		}
	}

}
