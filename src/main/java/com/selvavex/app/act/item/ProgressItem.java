/*
 * Supplies a list row that shows only a spinning progress indicator centred in its cell. getView
 * builds a fresh layout on every call and ignores convertView, and tapping the row does nothing.
 */
package com.selvavex.app.act.item;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.selvavex.app.util.ListAdapter;

public class ProgressItem implements ListAdapter.Item {

    private Activity ctx;

    public ProgressItem(Activity ctx) {
        this.ctx = ctx;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout rl = new RelativeLayout(this.ctx);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // WRAP_CONTENT with CENTER_IN_PARENT keeps the spinner at its natural size in the middle
        // of the row.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        ProgressBar pb = new ProgressBar(this.ctx, null, android.R.attr.progressBarStyle);
        rl.addView(pb, lp);
        return rl;
    }

    public void onClick() {
        
    }

}
