/*
 * Wraps a row view so that taps and long presses report the holder's adapter position to an
 * OnItemClickListener, with a flag that lets only the first tap through.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;

public class ClickableViewHolder extends RecyclerView.ViewHolder {
    /**
     * Set after the first forwarded tap and never cleared here, so later taps on the same holder
     * are ignored while long presses still go through.
     */
    boolean mClicked;
    public ClickableViewHolder(View v, final OnItemClickListener listener) {
        super(v);

        v.setClickable(true);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mClicked) {
                    listener.onClick(getAdapterPosition());
                    mClicked = true;
                }
            }
        });
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onLongClick(getAdapterPosition());
                // Returning true consumes the long press, so no ordinary click is also sent for
                // it.
                return true;
            }
        });
    }
}
