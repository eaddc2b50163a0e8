package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Stand-in for the SlidingMenu library (not served by any registry): a row that holds the behind
 * view (the menu, on the left) and the content. Showing the menu makes the behind view visible
 * beside the content; showing the content hides it. Both views stay in the activity's window.
 * Touch modes and the fade are kept but have no effect here.
 */
public class SlidingMenu extends LinearLayout {
    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final LinearLayout behind;
    private final LinearLayout above;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;
    private int touchModeAbove;
    private float fadeDegree;

    public SlidingMenu(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        behind = new LinearLayout(context);
        behind.setVisibility(GONE);
        addView(behind, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        above = new LinearLayout(context);
        addView(above, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    }

    public void setContent(View v) {
        above.removeAllViews();
        above.addView(v, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View v) {
        behind.removeAllViews();
        behind.addView(v, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setBehindWidth(int width) {
        behind.getLayoutParams().width = width;
        behind.requestLayout();
    }

    public void setBehindWidthRes(int res) {
        setBehindWidth(getContext().getResources().getDimensionPixelSize(res));
    }

    public void setFadeDegree(float f) {
        fadeDegree = f;
    }

    public void setTouchModeAbove(int i) {
        touchModeAbove = i;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public boolean isMenuShowing() {
        return behind.getVisibility() == VISIBLE;
    }

    public void showMenu() {
        behind.setVisibility(VISIBLE);
        if (openedListener != null) openedListener.onOpened();
    }

    public void showContent() {
        behind.setVisibility(GONE);
        if (closedListener != null) closedListener.onClosed();
    }

    public void toggle() {
        if (isMenuShowing()) showContent();
        else showMenu();
    }
}
