/*
 * A generic adapter over a private copy of a list of Item objects. Each item is shown in one text
 * view, chosen by id, inside rows inflated from the given layout. An item supplies a string
 * resource id, or -1 to use its plain string instead. Clicks go through ClickableViewHolder to the
 * listener, and getItem lets that listener map a clicked position back to its item.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class RecyclerArrayAdapter<T extends RecyclerArrayAdapter.Item>
        extends RecyclerView.Adapter<RecyclerArrayAdapter.ViewHolder> {

    private OnItemClickListener mOnClickListener;
    private int mResource;
    private int mTextView;

    private List<T> mBackingArray;

    public RecyclerArrayAdapter(Context context, int resource, int textView, List<T> list, OnItemClickListener onClickListener) {
        mOnClickListener = onClickListener;
        mResource = resource;
        mTextView = textView;
        // The adapter keeps its own copy, so later changes to the caller's list are not seen here.
        mBackingArray = new ArrayList<>(list.size());
        mBackingArray.addAll(list);
    }

    public T getItem(int position) {
        if (mBackingArray == null) return null;
        // Out-of-range positions give null instead of throwing. With three items, positions -1 and
        // 3 both return null.
        if (position < 0 || position >= mBackingArray.size()) return null;
        return mBackingArray.get(position);
    }

    @Override
    public int getItemCount() {
        return mBackingArray != null ? mBackingArray.size() : 0;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        T item = mBackingArray.get(position);
        int stringRes = item.getStringRes();
        TextView textView = holder.textView;
        // -1 marks "no resource". Any other value is passed to setText as a string resource id.
        if (stringRes != -1) {
            textView.setText(item.getStringRes());
        } else {
            textView.setText(item.getString());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mResource, parent, false);
        return new ViewHolder(view, mTextView, mOnClickListener);
    }

    /**
     * An item supplies display text either as a resource id or, when getStringRes returns -1, as a
     * plain string.
     */
    public interface Item {
        int getStringRes();
        String getString();
    }

    public static class ViewHolder extends ClickableViewHolder {
        TextView textView;

        /**
         * textView is a view id, looked up once per holder inside the inflated row.
         */
        public ViewHolder(View view, int textView, OnItemClickListener listener) {
            super(view, listener);
            this.textView = view.findViewById(textView);
        }
    }
}
