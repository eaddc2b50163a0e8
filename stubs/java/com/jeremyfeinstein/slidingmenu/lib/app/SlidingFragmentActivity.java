package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Stand-in for the SlidingMenu library's activity base (not served by any registry). The activity's
 * content and its behind view both go into one SlidingMenu, which is the window's content, so
 * findViewById finds the views of either. onPostCreate opens the menu when the bundle carries
 * "SlidingActivityHelper.open" = true, and shows the content otherwise.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity {
    private SlidingMenu slidingMenu;
    private boolean slidingActionBarEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
        super.setContentView(slidingMenu);
    }

    @Override
    public void setContentView(int id) {
        setContentView(getLayoutInflater().inflate(id, null));
    }

    @Override
    public void setContentView(View v) {
        slidingMenu.setContent(v);
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams params) {
        setContentView(v);
    }

    public void setBehindContentView(int id) {
        setBehindContentView(getLayoutInflater().inflate(id, null));
    }

    public void setBehindContentView(View v) {
        slidingMenu.setMenu(v);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public void setSlidingActionBarEnabled(boolean b) {
        slidingActionBarEnabled = b;
    }

    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getBoolean("SlidingActivityHelper.open")) {
            slidingMenu.showMenu();
        } else {
            slidingMenu.showContent();
        }
    }

    public void toggle() {
        slidingMenu.toggle();
    }
}
