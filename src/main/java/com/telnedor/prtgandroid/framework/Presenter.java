/*
 * Contract for a presenter bound to a screen of type S, following that screen's create, destroy
 * and save-state lifecycle.
 */
package com.telnedor.prtgandroid.framework;

import android.os.Bundle;

public interface Presenter<S> {
    void bindScreen(S screen);

    void unbindScreen();

    void onCreate(Bundle savedInstanceState);

    void onDestroy();

    void onSaveInstanceState(Bundle outState);
}
