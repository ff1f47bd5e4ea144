/*
 * Declares what a presenter can ask of its fragment: show a progress dialog and start activities
 * or services by class.
 */
package com.telnedor.prtgandroid.framework;

import android.content.Intent;

public interface BaseFragment
{
	public void showProgressDialog(int stringResourceId);

	public void startActivity(Intent intent, Class activityClass);

	public void startService(Intent intent, Class serviceClass);
}
