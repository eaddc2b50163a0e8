/*
 * Robolectric tests of the main screen's fragment lists, run against the stub server. Each test
 * builds a fresh MainActivity after starting the server and signing in. current idles the main
 * looper and then finds the fragment by the tag "CurrentFragment". text waits until that list has
 * a given number of rows and then renders one row to read a field, and tap clicks a row by
 * position. The tests cover the assignment list, the goal and service lists with their headers and
 * numbering, the up arrow, and the comments entry.
 */
package com.selvavex.app.act.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selvavex.app.StubServer;
import com.selvavex.app.act.R;
import com.selvavex.app.act.activity.AssignmentDetailActivity;
import com.selvavex.app.model.Assignment;
import com.selvavex.app.mstgaokaomath.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    private MainActivity a;

    @Before
    public void open() throws Exception {
        StubServer.start();
        StubServer.signIn(false);
        a = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
    }

    private Fragment current() {
        // Idling runs pending fragment transactions first; without this the tag could still name
        // the fragment being replaced.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentByTag("CurrentFragment");
    }

    /** The text of view id in row i of the current list, once the list has n rows. */
    private String text(int n, int i, int id) throws Exception {
        final ListView lv = (ListView) current().getView();
        assertTrue(StubServer.idleUntil(() -> lv.getAdapter().getCount() == n));
        // getView is called with a null convertView, so the row is built fresh and rows not laid
        // out on screen can still be read.
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
    }

    private void tap(int i) {
        ListView lv = (ListView) current().getView();
        // Only the position and id are passed, as in AssignmentDetailActivityTest.
        lv.performItemClick(null, i, i);
    }

    @Test
    public void anAssignmentRowOpensItsDetail() throws Exception {
        assertEquals("函数与导数专项", text(2, 0, android.R.id.text1));
        tap(0);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(AssignmentDetailActivity.class.getName(), i.getComponent().getClassName());
        // The tapped row's Assignment travels as a Parcelable inside the "args" bundle, and its
        // team survives that trip.
        Assignment as = i.getBundleExtra("args").getParcelable("assignment");
        assertEquals("529ff72b418297202a000001", as.id());
        assertEquals("高三数学备课组", as.team().name());
    }

    @Test
    public void goalsListHeadersAndNumberedServicesAndAServiceOpensItsDetail() throws Exception {
        // The goal entry in the sliding menu is found by its view tag "goal_1".
        a.findViewById(R.id.sliding_menu_goals_ll).findViewWithTag("goal_1").performClick();
        // Six rows: row 0 is a goal header, and rows 1 and 2 are numbered 1. and 2.
        assertEquals("函数满分计划", text(6, 0, R.id.service_item_header_goal_name_tv));
        assertEquals("1.", text(6, 1, R.id.service_item_num_tv));
        assertEquals("2.", text(6, 2, R.id.service_item_num_tv));
        // Row 4 is numbered 1. again, so the numbers do not run over the whole list.
        assertEquals("1.", text(6, 4, R.id.service_item_num_tv));
        String name = text(6, 1, R.id.item_service_name_tv);
        tap(1);
        // Tapping a service replaces the current fragment with ServiceShow, whose root view is a
        // TextView with non-empty text.
        assertTrue(current() instanceof ServiceShow);
        // The action bar title is set to the service's name read from row 1 before the tap.
        assertEquals(name, a.getSupportActionBar().getTitle());
        assertTrue(((TextView) current().getView()).getText().length() > 0);
    }

    @Test
    public void servicesListTheAppsServicesAndTheUpArrowStepsBack() throws Exception {
        // The service list is shown directly, without going through the menu.
        a.setContentFragment(new ServiceList());
        assertEquals("每日作业", text(2, 0, R.id.item_service_name_tv));
        assertEquals("2.", text(2, 1, R.id.service_item_num_tv));
        // The up arrow leads back to the AssignmentList fragment.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(current() instanceof AssignmentList);
    }

    @Test
    public void theCommentsEntryListsEveryComment() throws Exception {
        a.findViewById(R.id.sliding_menu_comments_btn).performClick();
        // The comment rows sit in the first child of the fragment's root view.
        final ViewGroup list = (ViewGroup) ((ViewGroup) current().getView()).getChildAt(0);
        assertTrue(StubServer.idleUntil(() -> list.getChildCount() >= 2));
        // Each row's two texts are joined into one string, which also serves as the failure
        // message so that every row shows up when the check fails.
        String all = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            all += ((TextView) row.findViewById(android.R.id.text1)).getText() + "|" + ((TextView) row.findViewById(android.R.id.text2)).getText() + "\n";
        }
        assertTrue(all, all.contains("|第二题注意对 a 分类讨论。") && all.contains("李同学  2026-12-1"));
        assertEquals(a.getString(R.string.comments), a.getSupportActionBar().getTitle());
    }
}
