/*
 * Robolectric tests of the assignment detail screen, run against the stub server. tapAssignment
 * builds the main screen, waits until its list holds two rows, taps one row and captures the
 * Intent that the tap starts instead of launching it. open feeds that Intent to a new
 * AssignmentDetailActivity and waits until the question pager has an adapter. The tests then check
 * the title, the labels, paging between questions, the launch of the question screen and comment
 * posting. QuestionActivityTest also uses open to reach its screen.
 */
package com.selvavex.app.act.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvavex.app.StubServer;
import com.selvavex.app.act.R;
import com.selvavex.app.act.fragment.QuestionSlidePageFragment;
import com.selvavex.app.model.Assignment;
import com.selvavex.app.model.Question;
import com.selvavex.app.mstgaokaomath.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AssignmentDetailActivityTest {
    @Before
    public void server() throws Exception {
        // Each test starts the stub server and signs in with false before any screen is built,
        // because the list and detail screens load their data from it.
        StubServer.start();
        StubServer.signIn(false);
    }

    /** The Intent that a tap on row i of the assignments list sends. */
    static Intent tapAssignment(int i) throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // The list fragment is found by the tag "CurrentFragment", and its root view is expected
        // to be the ListView itself.
        final ListView lv = (ListView) a.getSupportFragmentManager().findFragmentByTag("CurrentFragment").getView();
        // Rows arrive asynchronously from the stub server, so this idles until there are exactly
        // two; assertTrue fails the test if idleUntil returns false.
        assertTrue(StubServer.idleUntil(() -> lv.getAdapter().getCount() == 2));
        // No row view is passed, only position i and id i, so the click listener must rely on the
        // position alone.
        lv.performItemClick(null, i, i);
        // getNextStartedActivity returns the Intent the main screen started without running the
        // target activity.
        return shadowOf(a).getNextStartedActivity();
    }

    /** The detail screen of row i, once its question pages are there. */
    static AssignmentDetailActivity open(int i) throws Exception {
        // The captured Intent is used as if the system had started the detail screen from the tap.
        AssignmentDetailActivity d = Robolectric.buildActivity(AssignmentDetailActivity.class, tapAssignment(i)).setup().get();
        final ViewPager pager = (ViewPager) d.findViewById(R.id.assignment_detail_questions_pager);
        // The pager gets its adapter only after the questions have loaded, so callers receive a
        // screen whose pages are ready.
        assertTrue(StubServer.idleUntil(() -> pager.getAdapter() != null));
        return d;
    }

    private static String text(AssignmentDetailActivity d, int id) {
        // Throws ClassCastException if id does not name a TextView.
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void theDetailShowsTheAPagesPostsCommentsAndSendsNoEmptyOne() throws Exception {
        final AssignmentDetailActivity d = open(0);
        assertEquals("导数综合训练包", d.getTitle());
        assertEquals("老师：高三数学备课组", text(d, R.id.assignment_detail_teacher_name_tv));
        assertEquals("浏览 12/87", text(d, R.id.assignment_detail_v_count_tv));
        assertEquals("练习 (2)", text(d, R.id.assignment_detail_practices_btn));
        ViewPager pager = (ViewPager) d.findViewById(R.id.assignment_detail_questions_pager);
        assertEquals(2, pager.getAdapter().getCount()); // orders A1 and A2, not B1
        // The page: its number and description; a tap opens the question screen.
        QuestionSlidePageFragment page = (QuestionSlidePageFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0);
        // The heading is the first child of the first child of the page's root view, so a change
        // to the page layout breaks this lookup.
        TextView head = (TextView) ((ViewGroup) ((ViewGroup) page.getView()).getChildAt(0)).getChildAt(0);
        assertTrue(head.getText().toString().startsWith("1. 求函数"));
        assertTrue(page.getPageHeight() > 0);
        // With two pages, Next moves from page 0 to page 1, the last page, which disables Next and
        // enables Prev.
        d.findViewById(R.id.assignmnet_detail_question_next_btn).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(d.findViewById(R.id.assignmnet_detail_question_next_btn).isEnabled());
        assertTrue(d.findViewById(R.id.assignmnet_detail_question_prev_btn).isEnabled());
        d.findViewById(R.id.assignmnet_detail_question_prev_btn).performClick();
        // Back on page 0, Prev is disabled.
        assertFalse(d.findViewById(R.id.assignmnet_detail_question_prev_btn).isEnabled());
        // The explain button starts QuestionActivity for the current page (page 0), with the
        // question parcelled under "question" inside the "args" bundle.
        d.findViewById(R.id.assignmnet_detail_question_explan_btn).performClick();
        Intent q = shadowOf(d).getNextStartedActivity();
        assertEquals(QuestionActivity.class.getName(), q.getComponent().getClassName());
        assertEquals("529ff72b418297202a000301", ((Question) q.getBundleExtra("args").getParcelable("question")).id());

        final ViewGroup comments = (ViewGroup) d.findViewById(R.id.assignment_comment_list_ll);
        // Comments load separately from the questions, so the test waits for at least two rows and
        // then records the count n.
        assertTrue(StubServer.idleUntil(() -> comments.getChildCount() >= 2));
        final int n = comments.getChildCount();
        final EditText et = (EditText) d.findViewById(R.id.comment_et);
        et.setText("新的评论");
        d.findViewById(R.id.comment_btn).performClick();
        // A post counts as done once exactly one row has been added and the input field has been
        // cleared.
        assertTrue(StubServer.idleUntil(() -> comments.getChildCount() == n + 1 && et.length() == 0));
        // The new comment is the first child, so new comments are placed at the top of the list.
        assertEquals("新的评论", ((TextView) comments.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        // Resetting clears the latest dialog, so the assertNull below sees only what this
        // empty-field click did.
        ShadowDialog.reset();
        d.findViewById(R.id.comment_btn).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        // Sending an empty comment shows no dialog and adds no row.
        assertEquals(n + 1, comments.getChildCount());
    }

    @Test
    public void theTitleIsThePackageNameElseTheDateOfAFourDigitCodeElseTheName() throws Exception {
        // Row 1 checks the second case in the test name: its title comes from its code, not from a
        // package name.
        assertEquals("12月5日作业", open(1).getTitle());
        Bundle args = new Bundle();
        // An Assignment built directly from JSON, with no package key and the non-four-digit code
        // "W1", so the title falls back to the name.
        args.putParcelable("assignment", new Assignment("{\"_id\":\"x\",\"name\":\"周末练习\",\"code\":\"W1\"}"));
        Intent i = new Intent().putExtra("args", args);
        assertEquals("周末练习", Robolectric.buildActivity(AssignmentDetailActivity.class, i).setup().get().getTitle());
    }
}
