/*
 * Contract for the library screen that the presenter drives: a title, a loading state, and a list
 * of child nodes shown with a slide direction.
 */
package com.telnedor.prtgandroid.fragments.library;

import com.telnedor.prtgandroid.framework.BaseFragment;
import com.telnedor.prtgandroid.models.LibraryNode;

import java.util.List;

public interface LibraryFragment extends BaseFragment {
	/**
	 * Values for setItems' swapDirection; NONE replaces the list without animation.
	 */
	int SWAP_DIRECTION_NONE = 0;
	int SWAP_DIRECTION_LEFT = 1;
	int SWAP_DIRECTION_RIGHT = 2;

	void setTitle(String title);
	void startLoading();
	void setItems(List<LibraryNode> items, int swapDirection);
}
