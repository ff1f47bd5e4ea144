/*
 * Host callbacks for a tool's button text, settings view, and completion.
 */
package com.telnedor.prtgandroid.tools;

import android.view.View;

public interface ToolsListener
{

    void setButtonText(String text);

    void attachView(View v);

    void detachView(View v);

    void finished();

}
