/*
 * List row whose two proximity callbacks change the opacity of its icon and name: one sets both
 * fully opaque, the other fades the icon to 0.5 and the name to 0.3. Both child views are looked
 * up once inflation finishes.
 */
package com.telnedor.prtgandroid;

import android.content.Context;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SensorListItemLayout extends LinearLayout implements WearableListView.OnCenterProximityListener {

    private TextView name;
    private CircledImageView icon;


    @Override
    public void a(boolean b) {

        icon.setAlpha(1f);
        name.setAlpha(1f);
    }

    @Override
    public void b(boolean b) {

        // The name fades further than the icon, 0.3 against 0.5.
        icon.setAlpha(0.5f);
        name.setAlpha(0.3f);
    }

    public SensorListItemLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        // Both callbacks use these fields, so they rely on inflation having finished; a layout
        // without these ids would leave them null.
        icon = (CircledImageView) findViewById(R.id.icon);
        name = (TextView) findViewById(R.id.name);
    }
}
