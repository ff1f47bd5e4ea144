/*
 * Base fragment whose go and cancel do nothing until a subclass overrides them.
 */
package com.telnedor.prtgandroid.tools;

import androidx.fragment.app.Fragment;

public class ToolsFragment extends Fragment
{

    public void go(String server)
    {

    }

    public void cancel()
    {

    }

}
