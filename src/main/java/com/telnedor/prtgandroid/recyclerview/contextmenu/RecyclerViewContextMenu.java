/*
 * Builds a list-style AlertDialog menu from text items and reports the picked item's id to an
 * ItemSelected listener. An item that carries a submenu opens that nested menu instead of
 * reporting anything. Builder fills one menu instance with items and an optional title, and build
 * returns that same instance, so later Builder calls still change it. show draws nothing when no
 * items were added.
 */
package com.telnedor.prtgandroid.recyclerview.contextmenu;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

public class RecyclerViewContextMenu {

    /**
     * One menu entry; toString returns its text, and that text is the label the dialog lists.
     */
    public static class MenuItem {
        private MenuItem() {}

        @Override public String toString() {
            return text;
        }
        private int id;
        private String text;
        private RecyclerViewContextMenu submenu = null;
    }
    public static class Builder {
        private RecyclerViewContextMenu mMenu;
        public Builder(ItemSelected listener) {
            mMenu = new RecyclerViewContextMenu(listener);
        }
        /**
         * Adds an entry with no submenu, so tapping it reports id to the listener.
         */
        public Builder addItem(int id, String text) {
            return addItem(id, text, null);
        }
        /**
         * When submenu is non-null, tapping this entry opens the submenu and id is never reported.
         */
        public Builder addItem(int id, String text, RecyclerViewContextMenu submenu) {
            MenuItem item = new MenuItem();
            item.id = id;
            item.text = text;
            item.submenu = submenu;
            mMenu.addItem(item);
            return this;
        }
        /**
         * Submenu-only entries get id -1, because their id is never passed to a listener.
         */
        public Builder addItem(String text, RecyclerViewContextMenu submenu) {
            return addItem(-1, text, submenu);
        }
        /**
         * Returns the instance this builder keeps editing, not a copy.
         */
        public RecyclerViewContextMenu build() {
            return mMenu;
        }

        public Builder setTitle(String title) {
            mMenu.mTitle = title;
            return this;
        }
        public void show(Context context) {
            mMenu.show(context);
        }
    }

    public interface ItemSelected {
        void contextMenuItemSelected(int id);
    }

    /**
     * Order of insertion; the dialog's clicked index is used directly as an index into this list.
     */
    private final ArrayList<MenuItem> mItems;
    private final ItemSelected mListener;
    private String mTitle = null;
    private RecyclerViewContextMenu(ItemSelected listener) {
        mListener = listener;
        mItems = new ArrayList<>();
    }
    private void addItem(MenuItem item) {
        mItems.add(item);
    }

    public final void show(final Context context) {
        if (mItems.size() == 0) {
            return;
        }
        // Labels are copied in list order, so dialog row i always matches mItems.get(i).
        final String[] items = new String[mItems.size()];
        for (int i = 0, stop = mItems.size(); i < stop; i++) {
            items[i] = mItems.get(i).toString();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (mTitle != null) {
            builder.setTitle(mTitle);
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i >= 0 && i < mItems.size()) {
                    MenuItem item = mItems.get(i);
                    if (item.submenu != null) {
                        // The submenu reports through the listener it was built with, which may
                        // differ from this menu's mListener.
                        item.submenu.show(context);
                    } else {
                        mListener.contextMenuItemSelected(item.id);
                    }
                }
            }
        });
        builder.show();
    }
}
