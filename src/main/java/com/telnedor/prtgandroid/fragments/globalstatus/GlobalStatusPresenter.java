/*
 * Declares the presenter calls the status fragment makes: opening a filtered sensor list on click,
 * flagging an error and taking new counts.
 */
package com.telnedor.prtgandroid.fragments.globalstatus;

import android.content.Context;

import com.telnedor.prtgandroid.events.GlobalStatusEvent;
import com.telnedor.prtgandroid.framework.Presenter;

public interface GlobalStatusPresenter extends Presenter<GlobalStatusFragment> {

	void onClick(Context context, int viewId);

	void setError();

	void updateStatus(GlobalStatusEvent event);

}
