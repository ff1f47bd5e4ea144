/*
 * Holds a shared helper that paints a widget's status icon from a numeric status code through
 * RemoteViews. For each matched code it sets a background color, an icon drawable and a white
 * tint. Codes 3, 4, 5, 14, 13, 10 and 1 each get their own background color. Codes 7, 8, 9, 11 and
 * 12 share one look, and any other code leaves the view untouched.
 */
package com.telnedor.prtgandroid.widget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.res.Resources;
import android.widget.RemoteViews;

import com.telnedor.prtgandroid.R;

public class PRTGWidget extends AppWidgetProvider {

    /**
     * The three setInt calls invoke setBackgroundColor, setImageResource and setColorFilter by
     * name on the target view, so statusIconViewId must refer to an ImageView or a subclass.
     * Resources.getColor with a theme argument needs API 23 or later. An unmatched code, such as 2
     * or 6, sets nothing, so a reused RemoteViews keeps whatever icon it had before.
     */
    public static void updateStatusIcon(Context context, RemoteViews remoteViews,
                                int statusIconViewId, int objectStatusType) {
        Resources res = context.getResources();
        switch (objectStatusType) {
            case 3:
                remoteViews.setInt(statusIconViewId, "setBackgroundColor",
                        res.getColor(R.color.up_icon_bg, null));
                remoteViews.setInt(statusIconViewId, "setImageResource", R.drawable.ic_status_up);
                remoteViews.setInt(statusIconViewId, "setColorFilter",
                        res.getColor(R.color.white, null));
                break;
            case 4:
                remoteViews.setInt(statusIconViewId, "setBackgroundColor",
                        res.getColor(R.color.warning_icon_bg, null));
                remoteViews.setInt(statusIconViewId, "setImageResource", R.drawable.ic_status_warning);
                remoteViews.setInt(statusIconViewId, "setColorFilter",
                        res.getColor(R.color.white, null));
                break;
            case 5:
                remoteViews.setInt(statusIconViewId, "setBackgroundColor",
                        res.getColor(R.color.down_icon_bg, null));
                remoteViews.setInt(statusIconViewId, "setImageResource", R.drawable.ic_status_down);
                remoteViews.setInt(statusIconViewId, "setColorFilter",
                        res.getColor(R.color.white, null));
                break;
            // 14 and 5 use the same drawable and differ only in background color.
            case 14:
                remoteViews.setInt(statusIconViewId, "setBackgroundColor",
                        res.getColor(R.color.downpartial_icon_bg, null));
                remoteViews.setInt(statusIconViewId, "setImageResource", R.drawable.ic_status_down);
                remoteViews.setInt(statusIconViewId, "setColorFilter",
                        res.getColor(R.color.white, null));
                break;
            case 13:
                remoteViews.setInt(statusIconViewId, "setBackgroundColor",
                        res.getColor(R.color.downack_icon_bg, null));
                remoteViews.setInt(statusIconViewId, "setImageResource", R.drawable.ic_status_downack);
                remoteViews.setInt(statusIconViewId, "setColorFilter",
                        res.getColor(R.color.white, null));
                break;
            case 10:
                remoteViews.setInt(statusIconViewId, "setBackgroundColor",
                        res.getColor(R.color.unusual_icon_bg, null));
                remoteViews.setInt(statusIconViewId, "setImageResource", R.drawable.ic_status_unusual);
                remoteViews.setInt(statusIconViewId, "setColorFilter",
                        res.getColor(R.color.white, null));
                break;
            // These five codes fall through to one shared color and drawable.
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
                remoteViews.setInt(statusIconViewId, "setBackgroundColor",
                        res.getColor(R.color.paused_icon_bg, null));
                remoteViews.setInt(statusIconViewId, "setImageResource", R.drawable.ic_status_paused);
                remoteViews.setInt(statusIconViewId, "setColorFilter",
                        res.getColor(R.color.white, null));
                break;
            case 1:
                remoteViews.setInt(statusIconViewId, "setBackgroundColor",
                        res.getColor(R.color.unknown_icon_bg, null));
                remoteViews.setInt(statusIconViewId, "setImageResource", R.drawable.ic_status_unknown);
                remoteViews.setInt(statusIconViewId, "setColorFilter",
                        res.getColor(R.color.white, null));
                break;
        }
    }
}
