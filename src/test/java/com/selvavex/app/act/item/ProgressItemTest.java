/*
 * Checks that a ProgressItem added to a ListAdapter renders as a row whose first child is an
 * indeterminate progress bar, which is the spinning form.
 */
package com.selvavex.app.act.item;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.selvavex.app.util.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressItemTest {
    @Test
    public void rowHoldsASpinningProgressBar() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ListAdapter adp = new ListAdapter(a);
        adp.add(new ProgressItem(a));
        // A null convertView makes the adapter build a new row.
        ViewGroup row = (ViewGroup) adp.getView(0, null, new ListView(a));
        ProgressBar pb = (ProgressBar) row.getChildAt(0);
        assertTrue(pb.isIndeterminate());
    }
}
