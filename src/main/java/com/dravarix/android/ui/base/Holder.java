package com.dravarix.android.ui.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Generic holder that just takes a view.
 */
public class Holder
    extends RecyclerView.ViewHolder
{
    /**
     * Adds nothing to ViewHolder; callers reach the content through itemView.
     */
    public Holder(View itemView)
    {
        super(itemView);
    }
}
