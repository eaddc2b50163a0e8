/*
 * Tests Question.refresh, which pages and caches a question list, through Page, a small class that
 * does the screen's part: it owns a ListAdapter, a PullToRefreshLayout and the progress and end
 * marker rows, and it counts every question handed back through addItem. Each test starts
 * StubServer, signs in and builds MainActivity, then calls refresh and runs the looper with
 * StubServer.idleUntil until the refresh state or a marker row shows that the reply was applied.
 * The first test follows pages until an empty one ends the list. The second reads the first page
 * from the cache and checks that a reply equal to it is not added again.
 */
package com.selvavex.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.selvavex.app.StubServer;
import com.selvavex.app.mstgaokaomath.MainActivity;
import com.selvavex.app.util.ListAdapter;
import com.selvavex.app.util.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;

@RunWith(RobolectricTestRunner.class)
public class QuestionRefreshTest {
    /**
     * Knowledge id used as given in the paging test's Knowledge JSON.
     */
    private static final String K = "529ff72b418297202a000601";
    private MainActivity a;

    /** A question list as a screen would build it: one row per question, plus the progress and end rows. */
    static class Page implements Question.LoadMore {
        final MainActivity a;
        final ListAdapter adp;
        final PullToRefreshLayout ptr;
        /**
         * Neither marker row holds a question, so the tests find them in the adapter only by
         * identity, through getPosition and assertSame.
         */
        final Row pg = new Row(null), end = new Row(null);
        /**
         * Counts every addItem call, including rows that later get replaced, so it can exceed the
         * adapter count: the caching test ends with 6 added but 3 rows.
         */
        int added;

        Page(MainActivity a) {
            this.a = a;
            adp = new ListAdapter(a);
            ptr = new PullToRefreshLayout(a);
        }

        void refresh(Knowledge k, boolean reload, Question.LoadMoreItem last) {
            // Hands this page over as the LoadMore callback; a null last asks for the first page,
            // and a row asks for the page after that row's question.
            Question.refresh(this, adp, ptr, pg, end, k, reload, last);
        }

        Row row(int i) {
            return (Row) adp.getItem(i);
        }

        public void addItem(Question q) {
            added++;
            adp.add(new Row(q));
        }

        /**
         * Left empty: the tests read the end of the list from the end row's position instead.
         */
        public void isLast(Question.LoadMoreItem last) {
        }

        public int px2dp(int px) {
            return a.px2dp(px);
        }

        public int getWidth() {
            return a.getWidth();
        }

        public Session getSession() {
            return a.getSession();
        }

        public SharedPreferences getSharedPreferences(String tag) {
            return a.getSharedPreferences(tag);
        }

        public Activity getContext() {
            return a;
        }

        public String getResString(int id) {
            return a.getString(id);
        }
    }

    /**
     * Wraps one question for the adapter; no view is drawn in these tests, so getView returns
     * null.
     */
    static class Row extends Question.LoadMoreItem {
        final Question q;

        Row(Question q) {
            this.q = q;
        }

        public Question question() {
            return q;
        }

        public View getView(int position, View convertView, ViewGroup container) {
            return null;
        }

        public void onClick() {
        }
    }

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.signIn(false);
        // Built last, after the server is up and signed in, so the activity starts from that
        // state.
        a = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
    }

    @Test
    public void pagesFollowTheLastQuestionUntilAnEmptyPageEndsTheList() throws Exception {
        Page p = new Page(a);
        Knowledge k = new Knowledge("{\"_id\":\"" + K + "\"}");
        // With reload set and no last row, the first page is requested, and the pull-to-refresh
        // shows as refreshing at once, before the looper runs.
        p.refresh(k, true, null);
        assertTrue(p.ptr.isRefreshing());
        // idleUntil returns whether the condition came true, so a reply that never lands fails
        // here rather than at a later count.
        assertTrue(StubServer.idleUntil(() -> !p.ptr.isRefreshing()));
        // The first page fills three rows; row 2 holds the last question, and the next calls page
        // after it.
        assertEquals(3, p.adp.getCount());
        assertEquals("529ff72b418297202a000313", p.row(2).question().id());

        // The next page shows the progress row; a second call while it loads adds and sends nothing.
        p.refresh(k, true, p.row(2));
        // The first call is still in flight, so the count stays at 4: this call adds no second
        // progress row and sends no second request.
        p.refresh(k, true, p.row(2));
        assertEquals(4, p.adp.getCount());
        assertSame(p.pg, p.adp.getItem(3));
        // The progress row goes once the next page lands, and its two questions take rows 3 and 4,
        // for 5 in all.
        assertTrue(StubServer.idleUntil(() -> p.adp.getPosition(p.pg) == -1));
        assertEquals(5, p.adp.getCount());
        assertEquals("529ff72b418297202a000315", p.row(4).question().id());

        p.refresh(k, true, p.row(4));
        // The third page is empty, so the end row is appended at position 5, after the five
        // question rows.
        assertTrue(StubServer.idleUntil(() -> p.adp.getPosition(p.end) == 5));
        assertEquals(6, p.adp.getCount());
    }

    @Test
    public void theFirstPageIsCachedAndAnEqualReplyIsNotShownAgain() throws Exception {
        Page first = new Page(a);
        // A null Knowledge with reload set loads the unfiltered first page, whose three questions
        // come in through addItem.
        first.refresh(null, true, null);
        assertTrue(StubServer.idleUntil(() -> !first.ptr.isRefreshing()));
        assertEquals(3, first.added);

        Page p = new Page(a);
        p.refresh(null, false, null); // cache only, at once
        assertEquals(3, p.adp.getCount());
        assertEquals(first.row(0).question().id(), p.row(0).question().id());
        p.refresh(null, true, null); // cached copy replaces the list, the equal reply is dropped
        // added rose from 3 to 6 while the count stayed at 3, so the cached page replaced the list
        // instead of being appended.
        assertEquals(6, p.added);
        assertEquals(3, p.adp.getCount());
        assertTrue(StubServer.idleUntil(() -> !p.ptr.isRefreshing()));
        // Still 6 after the reply arrived: a reply equal to the cache made no addItem call.
        assertEquals(6, p.added);
    }
}
