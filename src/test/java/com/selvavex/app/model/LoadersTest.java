/*
 * Robolectric tests of the model loaders against the stub server. Each loader gets the activity
 * and a callback that appends to a list, and first waits until something arrives. The tests tell
 * two cache behaviours apart by checking the list size right after a call, with no idling. Teacher
 * and Knowledge answer a repeat call at once from the stored reply. Province, School and App
 * deliver the cache first and then the server's reply. The last test stops the server, expects
 * each loader's toast and checks which callbacks still run.
 */
package com.selvavex.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import com.selvavex.app.R;
import com.selvavex.app.StubServer;
import com.selvavex.app.mstgaokaomath.MainActivity;
import com.selvavex.app.util.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoadersTest {
    /**
     * A locality id: the first locality of the first province in the stub data.
     */
    private static final String HANGZHOU = "529ff72b418297202a000a11";
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.signIn(false);
        a = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
    }

    private static <T> T first(List<T> got) throws Exception {
        // Waits for the first delivery and returns it; anything delivered later stays in the list
        // for the caller to check.
        assertTrue(StubServer.idleUntil(() -> !got.isEmpty()));
        return got.get(0);
    }

    @Test
    public void teachersLoad() throws Exception {
        List<Teacher[]> got = new ArrayList<>();
        Teacher.loads(a, got::add);
        Teacher[] ts = first(got);
        assertEquals(2, ts.length);
        assertEquals("王老师", ts[0].name());
        assertEquals("浙江省", ts[0].province().title());
        assertEquals("529ff72b418297202a000a12", ts[1].locality().id());
        // The size is checked with no idling, so the stored reply is delivered inside the call.
        Teacher.loads(a, got::add); // the stored reply comes at once
        assertEquals(2, got.size());
    }

    @Test
    public void knowledgesLoadWithTheirQuestions() throws Exception {
        List<Knowledge[]> got = new ArrayList<>();
        Knowledge.load(a, got::add);
        Knowledge[] ks = first(got);
        assertEquals(2, ks.length);
        assertEquals("函数的概念与性质", ks[0].getTitle());
        assertEquals("529ff72b418297202a000311", ks[0].getQuestions()[0].id());
        assertTrue(ks[0].isNew());
        assertFalse(ks[1].isNew());
        Knowledge.load(a, got::add); // the stored reply comes at once
        assertEquals(2, got.size());
    }

    @Test
    public void provincesLoadThenComeFromTheCacheFirst() throws Exception {
        List<Province[]> got = new ArrayList<>();
        Province.loadAll(a, got::add);
        Province[] ps = first(got);
        assertEquals("上海市", ps[1].title());
        assertEquals(HANGZHOU, ps[0].localities()[0].id());
        assertNull(ps[1].localities()); // no "localities" key
        // The cached list is delivered synchronously (size 2 at once), and the server's reply then
        // arrives as the third delivery.
        Province.loadAll(a, got::add);
        assertEquals(2, got.size());
        assertTrue(StubServer.idleUntil(() -> got.size() == 3));
        assertEquals(2, got.get(2).length);
    }

    @Test
    public void schoolsLoadByLocalityAndPhaseEachWithItsOwnCache() throws Exception {
        List<School[]> got = new ArrayList<>();
        Phase high = new Phase("high", "高中");
        School.load(a, null, high, got::add); // no locality: never calls back
        assertTrue(got.isEmpty());
        Locality hz = new Locality(new JSON("{\"_id\":\"" + HANGZHOU + "\"}"));
        // A locality with no phase yields three schools.
        School.load(a, hz, null, got::add);
        assertEquals(3, first(got).length);
        School.load(a, hz, high, got::add);
        assertEquals(1, got.size()); // the list without a phase is not this one's cache
        // The phase-specific request comes back from the server with two schools, the first named
        // 杭州第一中学.
        assertTrue(StubServer.idleUntil(() -> got.size() == 2));
        assertEquals("杭州第一中学", got.get(1)[0].title());
        assertEquals(2, got.get(1).length);
        // Now cached under the high phase, the two-school list is delivered at once, making a
        // third delivery.
        School.load(a, hz, high, got::add);
        assertEquals(3, got.size());
        assertEquals(2, got.get(2).length);
    }

    @Test
    public void textbookVersionsLoad() throws Exception {
        List<Textbook.Version[]> got = new ArrayList<>();
        Textbook.Version.loadAll(a, got::add);
        Textbook.Version[] vs = first(got);
        assertEquals(2, vs.length);
        assertEquals("1", vs[0].num());
        assertEquals("北师大版", vs[1].name());
    }

    @Test
    public void appLoadGivesTheCacheFirstAndTheReplyOnlyWhenItDiffers() throws Exception {
        // Request lines are logged as method, path and status; logged counts how many times this
        // exact line appears.
        String request = "GET /app/apps?app_code=mstgaokaomath 200";
        long before = StubServer.logged(request);
        List<String> names = new ArrayList<>();
        App.Callback cb = app -> names.add(app.name());
        App.load(a, cb);
        // On the first load the callback is expected once, with the server's reply.
        assertTrue(StubServer.idleUntil(() -> names.size() == 1));
        SharedPreferences sp = a.getSharedPreferences(App.TAG);
        String fresh = sp.getString(App.TAG, null);
        App.load(a, cb); // same text as the cache
        // The second load gives the cached name only; since the reply matches the cache, the test
        // waits for the request count instead of a callback.
        assertTrue(StubServer.idleUntil(() -> StubServer.logged(request) == before + 2)); // its reply has come
        // The cache is altered so that the third load first reports 旧名 and then the reply, which
        // now differs.
        sp.edit().putString(App.TAG, fresh.replace("高考数学", "旧名")).commit();
        App.load(a, cb);
        assertTrue(StubServer.idleUntil(() -> names.size() >= 4));
        // Trace: load 1 gives the reply, load 2 gives the cache only, and load 3 gives the altered
        // cache and then the reply, four names in all.
        assertEquals(Arrays.asList("高考数学", "高考数学", "旧名", "高考数学"), names);
        // After the differing reply the cache holds the server's text again.
        assertEquals(fresh, sp.getString(App.TAG, null));
    }

    private void alert(int msg, Runnable load) throws Exception {
        // Old toasts are cleared so the wait only matches a toast caused by load; the message
        // string doubles as the assertion message.
        ShadowToast.reset();
        load.run();
        assertTrue(a.getString(msg), StubServer.idleUntil(() -> ShadowToast.showedToast(a.getString(msg))));
    }

    @Test
    public void serverDownShowsEachLoadersAlertAndKeepsTheCache() throws Exception {
        List<Object> got = new ArrayList<>();
        // The province cache is filled while the server is up, so a cached list exists once it is
        // stopped.
        Province.loadAll(a, got::add);
        first(got);
        QuestionRefreshTest.Page p = new QuestionRefreshTest.Page(a);
        // One refresh succeeds first, so the page has rows before the failing next-page call
        // below.
        p.refresh(null, true, null);
        assertTrue(StubServer.idleUntil(() -> !p.ptr.isRefreshing()));
        // The server stays down until the finally block restarts it, which happens even when an
        // assertion fails.
        StubServer.stop();
        try {
            alert(R.string.province_failed_network, () -> Province.loadAll(a, got::add));
            // One list from the warm-up plus the cached list from this call; the failed request
            // adds nothing.
            assertEquals(2, got.size()); // the cached list only
            got.clear();
            alert(R.string.app_failed_network, () -> App.load(a, got::add));
            alert(R.string.teacher_load_failed_network, () -> Teacher.loads(a, got::add));
            alert(R.string.knowledge_load_failed_network, () -> Knowledge.load(a, got::add));
            Locality hz = new Locality(new JSON("{\"_id\":\"" + HANGZHOU + "\"}"));
            alert(R.string.school_failed_network, () -> School.load(a, hz, null, got::add));
            alert(R.string.province_failed_network, () -> Textbook.Version.loadAll(a, got::add));
            // None of the five loaders above calls back when the network fails; got was cleared
            // before them.
            assertEquals(0, got.size());
            // Goal and Feedback, unlike the loaders above, report the failure through their
            // callbacks, and the list below checks both calls and their order.
            alert(R.string.goal_failed_network, () -> Goal.loads(a, Goal.Type.MATH, "1", new Goal.LoadsCallback() {
                public void success(Goal[] goals) {
                    got.add(goals);
                }

                public void onFailure(Throwable error, String content) {
                    got.add("goal failure");
                }
            }));
            Feedback f = new Feedback(a);
            f.setType(Feedback.Types.feedback);
            f.setContent("x");
            alert(R.string.feedback_upload_failed_network, () -> f.upload(new Feedback.UploadCallback() {
                public void success(String res) {
                    got.add(res);
                }

                public void failure(Throwable error, String content) {
                    got.add("feedback failure");
                }
            }));
            assertEquals(Arrays.asList("goal failure", "feedback failure"), got);
            // A failed next page takes its progress row away, so a later call asks again.
            alert(R.string.question_failed_network, () -> p.refresh(null, true, p.row(2)));
            // A position of -1 means the progress row is no longer in the adapter.
            assertEquals(-1, p.adp.getPosition(p.pg));
        } finally {
            StubServer.start();
        }
    }
}
