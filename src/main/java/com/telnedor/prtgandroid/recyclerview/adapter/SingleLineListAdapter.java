/*
 * RecyclerView adapter that inflates the given row layout and writes String.valueOf of each item
 * into one text view. RecyclerArrayAdapter.ViewHolder finds that view by id and takes the click
 * listener. The items come from BaseWrappedAdapter's list.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;

/**
 * Shows each item's toString in the text view textViewId of the row layout layoutRes.
 */
public class SingleLineListAdapter<T> extends BaseWrappedAdapter<T, RecyclerArrayAdapter.ViewHolder> {

    private final int mResource;
    private final int mTextView;
    private final OnItemClickListener mOnClickListener;

    public SingleLineListAdapter(int layoutRes, int textViewId, OnItemClickListener onClickListener) {
        mResource = layoutRes;
        mTextView = textViewId;
        mOnClickListener = onClickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerArrayAdapter.ViewHolder holder, int position) {
        // String.valueOf turns a null item into the text "null" instead of throwing.
        holder.textView.setText(String.valueOf(mItems.get(position)));
    }

    @Override
    public RecyclerArrayAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mResource, parent, false);
        return new RecyclerArrayAdapter.ViewHolder(view, mTextView, mOnClickListener);
    }
}
