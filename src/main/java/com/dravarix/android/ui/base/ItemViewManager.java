/*
 * Contract for creating one kind of item view and binding data of type D to it, with position,
 * extras, holder and adapter.
 */
package com.dravarix.android.ui.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface ItemViewManager<D, V extends View, S> {
    V createView(final Context context, ViewGroup parent);
    void bindData(V view, D data, int position, S extras, Holder holder, BaseAdapter<S> adapter);
}
