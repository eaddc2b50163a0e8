/*
 * Robolectric tests of the question screen, which is opened with the Intent that the detail
 * screen's explain button sends. Only the server start is shared, so each test signs in itself:
 * the first with false, the second with true, which leads to the /app/teacher/ request path.
 * StubServer.logged counts of request lines are compared against snapshots to check that a view is
 * recorded and that a mark is uploaded. A fresh Teacher.Question reads the mark so that the stored
 * state is checked rather than the button. The last test drives ImageViewFlipper directly from a
 * parcelled array of pictures.
 */
package com.selvavex.app.act.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.selvavex.app.StubServer;
import com.selvavex.app.act.R;
import com.selvavex.app.model.Mistake;
import com.selvavex.app.model.Question;
import com.selvavex.app.model.Teacher;
import com.selvavex.app.util.PictureActivity;
import com.selvavex.app.util.flipper.ImageViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestionActivityTest {
    /**
     * The question id that AssignmentDetailActivityTest also finds on the first page of assignment
     * 0.
     */
    private static final String Q = "529ff72b418297202a000301";

    @Before
    public void server() throws Exception {
        StubServer.start();
    }

    /** The Intent that the explain button of the first assignment's first page sends. */
    private static Intent explain() throws Exception {
        // Reuses open(0), so it depends on the same stub data and on a sign-in having already
        // happened in the test.
        AssignmentDetailActivity d = AssignmentDetailActivityTest.open(0);
        d.findViewById(R.id.assignmnet_detail_question_explan_btn).performClick();
        return shadowOf(d).getNextStartedActivity();
    }

    @Test
    public void theQuestionShowsItsMistakePicturesKeepsTheMarkAndRecordsTheView() throws Exception {
        StubServer.signIn(false);
        Intent i = explain();
        // The count is taken before the screen opens, because earlier loads may already have
        // logged this request; later checks are relative to it.
        long views = StubServer.logged("POST /app/card/questions/" + Q + ".json 200");
        QuestionActivity q = Robolectric.buildActivity(QuestionActivity.class, i).setup().get();
        assertEquals(((Question) i.getBundleExtra("args").getParcelable("question")).description(),
                ((TextView) q.findViewById(R.id.question_detail_title_description_tv)).getText());
        ViewGroup pictures = (ViewGroup) q.findViewById(R.id.picture_list_ll);
        // Two mistake-picture rows; in the first row the caption is the second child.
        assertEquals(2, pictures.getChildCount());
        assertEquals("1. 切线斜率算错", ((TextView) ((ViewGroup) pictures.getChildAt(0)).getChildAt(1)).getText());
        // No caption for an empty description, once the row's progress bar has gone.
        assertTrue(StubServer.idleUntil(() -> ((ViewGroup) pictures.getChildAt(1)).getChildCount() == 1));
        // The mark toggles: the first tap sets it and the second clears it. Each check builds a
        // new Teacher.Question, so it reads what was stored.
        q.findViewById(R.id.question_mark_btn).performClick();
        assertTrue(new Teacher.Question(q, Q).marked());
        q.findViewById(R.id.question_mark_btn).performClick();
        assertFalse(new Teacher.Question(q, Q).marked());
        // Waits until this POST has been logged exactly once more than before the screen was
        // opened.
        assertTrue(StubServer.idleUntil(() -> StubServer.logged("POST /app/card/questions/" + Q + ".json 200") == views + 1));
        // A mistake picture opens the flipper with that picture.
        pictures.getChildAt(0).performClick();
        Intent f = shadowOf(q).getNextStartedActivity();
        assertEquals(ImageViewFlipper.class.getName(), f.getComponent().getClassName());
        // The flipper receives only the tapped picture, not the whole list.
        assertEquals(1, f.getBundleExtra("args").getParcelableArray("pictures").length);
    }

    @Test
    public void aTeachersMarkIsSentAndComesBackFromTheServer() throws Exception {
        StubServer.signIn(true);
        Intent i = explain();
        QuestionActivity q = Robolectric.buildActivity(QuestionActivity.class, i).setup().get();
        // The snapshot is taken after setup, so only the tap below can move the count up by one.
        final long sent = StubServer.logged("POST /app/teacher/questions/" + Q + ".json 200");
        // The starting state is remembered so the test works whichever way the mark starts.
        boolean was = new Teacher.Question(q, Q).marked();
        q.findViewById(R.id.question_mark_btn).performClick();
        assertTrue(StubServer.idleUntil(() -> StubServer.logged("POST /app/teacher/questions/" + Q + ".json 200") == sent + 1));
        // Stored on the server: a new screen reads it back over a wiped local copy.
        q.getSharedPreferences(Teacher.TAG + Q, 0).edit().clear().commit();
        final QuestionActivity again = Robolectric.buildActivity(QuestionActivity.class, i).setup().get();
        // Once the local copy is gone, only the server's reply can make the mark differ from was.
        assertTrue(StubServer.idleUntil(() -> new Teacher.Question(again, Q).marked() != was));
    }

    @Test
    public void theFlipperFlipsOnATapAndOpensThePictureFullScreenOnALongPress() throws Exception {
        // Two pictures with sort values 1 and 2, built from JSON with no server involved.
        Mistake.Picture[] both = new Mistake("{\"pictures\":[{\"_id\":\"p1\",\"sort\":1},{\"_id\":\"p2\",\"sort\":2}]}").getPictures();
        Bundle args = new Bundle();
        args.putParcelableArray("pictures", both);
        ImageViewFlipper a = Robolectric.buildActivity(ImageViewFlipper.class, new Intent().putExtra("args", args)).setup().get();
        // The ViewFlipper is the first child of the activity's content view.
        ViewFlipper flipper = (ViewFlipper) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, flipper.getChildCount());
        // A tap advances the display from child 0 to child 1.
        flipper.performClick();
        assertEquals(1, flipper.getDisplayedChild());
        // A long press opens the picture being shown, p2, full screen; the check below only tests
        // the end of the URL that src builds.
        flipper.performLongClick();
        Intent full = shadowOf(a).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), full.getComponent().getClassName());
        assertTrue(((Mistake.Picture) full.getBundleExtra("args").getParcelable("picture")).src(a, 1, 1).endsWith("/p2.jpeg"));
    }
}
