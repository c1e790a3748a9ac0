package com.dravarix.android.ui.base;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Provides an anchor view which other components can attach to.
 */
public interface AnchorProvider {

	/**
	 * Must not return null, because callers attach to the returned view directly.
	 */
	@NonNull
	View getAnchorView();

}
