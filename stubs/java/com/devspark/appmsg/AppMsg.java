package com.devspark.appmsg;

import android.app.Activity;
import android.widget.Toast;

/**
 * Stand-in for the AppMsg library (not served by any registry): the message is shown as a Toast
 * on the activity's UI thread. An alert stays longer than an info message.
 */
public class AppMsg {
    public static class Style {
        private final int duration;

        public Style(int duration) {
            this.duration = duration;
        }
    }

    public static final Style STYLE_ALERT = new Style(Toast.LENGTH_LONG);
    public static final Style STYLE_INFO = new Style(Toast.LENGTH_SHORT);

    private final Activity activity;
    private final CharSequence text;
    private final Style style;

    private AppMsg(Activity activity, CharSequence text, Style style) {
        this.activity = activity;
        this.text = text;
        this.style = style;
    }

    public static AppMsg makeText(Activity context, int resId, Style style) {
        return new AppMsg(context, context.getResources().getText(resId), style);
    }

    public void show() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, style.duration).show();
            }
        });
    }
}
