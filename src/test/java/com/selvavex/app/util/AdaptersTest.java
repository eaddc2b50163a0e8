/*
 * Checks ListAdapter, SpinnerAdapter and StrictSpinnerAdapter, plus PromptDialog, on a bare
 * Robolectric activity. A single Row type implements all three item interfaces. It returns fixed
 * TextViews and writes its clicks and selections to the shared log, which each test compares with
 * the expected list or set.
 */
package com.selvavex.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    /**
     * JUnit makes a new instance for each test method, so the activity and log start fresh every
     * time.
     */
    private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> log = new ArrayList<>();

    /** One item for all three adapters: its views are labelled, its click/selection logged. */
    private class Row implements ListAdapter.Item, SpinnerAdapter.Item, StrictSpinnerAdapter.Item {
        final String name;
        /**
         * Two distinct views let a test tell whether an adapter called getView or getDropDownView.
         */
        final TextView view = new TextView(a), dropDown = new TextView(a);

        Row(String name) { this.name = name; }
        public View getView(int position, View convertView, ViewGroup parent) { return view; }
        public View getDropDownView(int position, View convertView, ViewGroup parent) { return dropDown; }
        public void onClick() { log.add("click " + name); }
        public void onItemSelected() { log.add("select " + name); }
    }

    @Test
    public void listAdapterRowsClickTheirItemPastAPlainListViewsHeaders() {
        ListAdapter adp = new ListAdapter(a);
        Row r0 = new Row("0");
        adp.addAll(r0, new Row("1"));
        assertSame(r0.view, adp.getView(0, null, null));
        ListView lv = new ListView(a);
        // The header takes ListView position 0, so the click at position 1 must reach row 0;
        // GridView has no headers, so position 1 is row 1, giving "click 0" then "click 1".
        lv.addHeaderView(new View(a));
        lv.setAdapter(adp);
        lv.setOnItemClickListener(adp);
        lv.performItemClick(null, 1, 1);
        GridView gv = new GridView(a);
        gv.setAdapter(adp);
        gv.setOnItemClickListener(adp);
        gv.performItemClick(null, 1, 1);
        assertEquals(List.of("click 0", "click 1"), log);
    }

    @Test
    public void spinnerSelectionReachesTheItem() {
        SpinnerAdapter plain = new SpinnerAdapter(a);
        StrictSpinnerAdapter strict = new StrictSpinnerAdapter(a);
        Row p0 = new Row("p0"), s0 = new Row("s0");
        plain.addAll(p0, new Row("p1"));
        strict.addAll(s0, new Row("s1"));
        // The plain adapter's drop-down returns the item's normal view, while the strict one uses
        // the item's own drop-down view.
        assertSame(p0.view, plain.getDropDownView(0, null, null));
        assertSame(s0.view, strict.getView(0, null, null));
        assertSame(s0.dropDown, strict.getDropDownView(0, null, null));

        Spinner sp = new Spinner(a), ssp = new Spinner(a);
        sp.setAdapter(plain);
        sp.setOnItemSelectedListener(plain);
        ssp.setAdapter(strict);
        ssp.setOnItemSelectedListener(strict);
        ViewGroup content = a.findViewById(android.R.id.content);
        // Only once attached and laid out by the idle below do the spinners report their initial
        // selection of position 0, one per spinner; their order is not fixed, so sets are
        // compared.
        content.addView(sp);
        content.addView(ssp);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Set.of("select p0", "select s0"), new HashSet<>(log));
        log.clear();
        sp.setSelection(1);
        ssp.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Set.of("select p1", "select s1"), new HashSet<>(log));
    }

    @Test
    public void promptPassesTheTextAndDismissesOnlyWhenAccepted() {
        // Held in an array so the anonymous subclass can read a flag that the test changes later.
        boolean[] accept = {false};
        PromptDialog prompt = new PromptDialog(a, android.R.string.dialog_alert_title) {
            public boolean onOkClicked(String value) {
                log.add(value);
                return accept[0];
            }
        };
        AlertDialog d = prompt.show();
        // The input is the first child of the dialog's custom view.
        EditText input = (EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0);
        input.setText("42");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("42"), log);
        assertTrue(d.isShowing()); // refused: the text can be corrected

        int[] dismissed = {0};
        // A DialogInterface that only counts dismiss calls lets onClick be called directly,
        // without a shown dialog.
        DialogInterface di = new DialogInterface() {
            public void cancel() { }
            public void dismiss() { dismissed[0]++; }
        };
        prompt.onClick(di, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, dismissed[0]);
        accept[0] = true;
        prompt.onClick(di, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, dismissed[0]);
        prompt.onClick(di, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, dismissed[0]);
        // The button click and the two direct positive clicks each passed the input's current
        // text, "42"; the negative click passed none and only dismissed.
        assertEquals(List.of("42", "42", "42"), log);
    }
}
