/*
 * Callbacks for a tap or long press on a list position.
 */
package com.telnedor.prtgandroid.recyclerview.listener;

public interface OnItemClickListener {
    void onClick(int position);
    void onLongClick(int position);
}
