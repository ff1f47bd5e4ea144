package com.telnedor.prtgandroid.recyclerview.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter whose rows are held in mItems. EndlessAdapter wraps it and hands it each loaded
 * page; callers notify the change themselves.
 */
public abstract class BaseWrappedAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    protected List<T> mItems = new ArrayList<>();

    public void appendItems(List<T> items) {
        mItems.addAll(items);
    }

    public void clearItems() {
        mItems.clear();
    }

    /**
     * Returns null for out-of-range positions, such as -1, instead of throwing.
     */
    public T getItem(int position) {
        if (position < 0 || position >= mItems.size()) return null;
        return mItems.get(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
