/*
 * Round-trip tests of the model classes. Each fixture is parsed from JSON text, with unquoted keys
 * and single-quoted strings, then written to a Parcel and read back through trip. The getters are
 * checked on the copy that comes back. Beyond the fields, the tests check how picture URLs are
 * built from the URL root resource and a width and height. They also cover how Textbook splits its
 * name, which collections are empty or null, and how counts are chosen.
 */
package com.selvavex.app.model;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selvavex.app.R;
import com.selvavex.app.model.Organization.Exam.Paper;
import com.selvavex.app.util.JSON;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** JSON -> model -> Parcel -> model: what the getters return survives. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Expected URLs are built from this string resource, so the tests do not depend on its value.
     */
    private final String root = ctx.getString(R.string.selvavex_url_root);

    @SuppressWarnings("unchecked")
    static <T extends Parcelable> T trip(T in) {
        // writeParcelable also writes the class name, and readParcelable uses it with the model's
        // class loader to find the creator. dataAvail of 0 shows that the reader consumed exactly
        // what the writer wrote, which catches mismatched field counts. recycle returns the parcel
        // to the pool.
        Parcel p = Parcel.obtain();
        p.writeParcelable(in, 0);
        p.setDataPosition(0);
        T out = (T) p.readParcelable(in.getClass().getClassLoader());
        assertEquals("the reader takes all the writer wrote", 0, p.dataAvail());
        p.recycle();
        return out;
    }

    @Test
    public void organizationExamsPapersAndPictures() {
        Organization o = trip(new Organization(new JSON("{_id:'o1',name:'Org',exams:[{name:'E1',papers:[{name:'P1',pictures:["
                + "{_id:'p1',w:300,h:200,sort:2,src:'s/1.jpg',description:'d'},{_id:'p2'}]}]},{name:'E2'}]}")));
        // E2 has no papers key, yet getPapers returns an empty array, not null.
        assertEquals(asList("o1", "Org", 2, "E2", 0), asList(o.id(), o.name(), o.getExams().length,
                o.getExams()[1].name(), o.getExams()[1].getPapers().length));
        Paper paper = o.getExams()[0].getPapers()[0];
        assertEquals("P1", paper.name());
        assertEquals(2, paper.getPictures().length);
        Paper.Picture pic = paper.getPictures()[0];
        // A picture parsed without a file gives null.
        assertEquals(asList(300, 200, 2, "s/1.jpg", "d", null), asList(pic.w(), pic.h(), pic.sort(), pic.src(), pic.desc(), pic.file()));
        // The URL puts width-height in the path and the id in the query; the stored src s/1.jpg is
        // not used.
        assertEquals(root + "/app/organizations/pics/30-20?id=p1", pic.src(ctx, 30, 20));
    }

    private static List<String> parts(Textbook t) {
        return asList(t.getCertificate(), t.getVersion(), t.getType(), t.getExtend());
    }

    @Test
    public void textbookNameSplitPictureAndKnowledges() {
        Textbook t = trip(new Textbook("{_id:'t1',name:'人教\u2022A版\u2022必修\u2022一',pic:'t/1 a.png',"
                + "knowledges:[{_id:'k1'},{_id:'k2',questions:[{_id:'q1'}]}],chapters:[{name:'c1'}]}"));
        // The name splits on U+2022 into certificate, version, type and extend.
        assertEquals(asList("人教", "A版", "必修", "一"), parts(t));
        // In these fixtures isNew is true when some knowledge holds at least one question; k2 has
        // q1.
        assertTrue(t.isNew());
        assertEquals(asList(2, "k2", 1), asList(t.getKnowledges().length, t.getKnowledges()[1].id(), t.getChapters().length));
        // The pic path is URI-encoded, so its space becomes %20, and it follows the w and h
        // parameters.
        assertEquals(root + "/app/gridfs/?w=30&h=20&src=" + Uri.encode("t/1 a.png"), t.picture().src(ctx, 30, 20));

        Textbook three = new Textbook("{name:'a\u2022b\u2022c',knowledges:[{_id:'k1',questions:[]}]}");
        // With three parts the fourth, extend, is null; with an empty questions list isNew is
        // false.
        assertEquals(asList("a", "b", "c", null), parts(three));
        assertFalse(three.isNew());
        assertNull(three.picture().src(ctx, 30, 20));
        // Two parts leave all four null, and five parts keep the first three and leave extend
        // null.
        assertEquals(asList(null, null, null, null), parts(new Textbook("{name:'a\u2022b'}")));
        assertEquals(asList("a", "b", "c", null), parts(new Textbook("{name:'a\u2022b\u2022c\u2022d\u2022e'}")));
    }

    @Test
    public void syllabusKnowledgesQuestionsAndMistakes() {
        Syllabus s = trip(new Syllabus(new JSON("{name:'第一章',knowledges:[{_id:'k1',chapter:'c',title:'t',desc:'d',"
                + "questions:[{_id:'q1',description:'qd',order:'3',pic:'http://h/pic?path=a.png',mistakes:[{_id:'m1',"
                + "code_date:'131010',code_index:'002',status:'wait',pictures:[{_id:'mp',w:1510,h:939,sort:1,src:'m/1.jpeg'}],"
                + "questions:[{_id:'q2',mistakes:[{_id:'m2'},{_id:'m3'}]},{_id:'q3'}]}]}],mistakes:[{_id:'m4'}]},{_id:'k2'}]}")));
        assertEquals("第一章", s.getName());
        Knowledge k = s.getKnowledges()[0];
        assertEquals(asList("k1", "c", "t", "d", true, 1), asList(k.id(), k.getChapter(), k.getTitle(), k.getDesc(),
                k.isNew(), k.getMistakes().length));
        assertFalse(s.getKnowledges()[1].isNew());
        Question q = k.getQuestions()[0];
        assertEquals(asList("q1", "qd", "3"), asList(q.id(), q.description(), q.order()));
        // The pic URL already has a query, so w and h are appended with &.
        assertEquals("http://h/pic?path=a.png&w=30&h=20", q.picture().src(ctx, 30, 20));
        // A question without pic yields a null src.
        assertNull(q.getMistakes()[0].getQuestions()[0].picture().src(ctx, 30, 20));

        Mistake m = q.getMistakes()[0];
        // getNum and the mistakes length are both 2 here, matching the two mistakes under the
        // first question, q2.
        assertEquals(asList("m1", "131010", "002", "wait", 2, 2), asList(m.id(), m.getCodeDate(), m.getCodeIndex(), m.getStatus(),
                m.getNum(), m.getMistakes().length));
        Mistake none = k.getMistakes()[0];
        // A mistake without questions gives 0 and an empty array.
        assertEquals(asList(0, 0), asList(none.getNum(), none.getMistakes().length));

        Mistake.Picture mp = m.getPictures()[0];
        // The file is set after parsing and must survive the parcel too.
        mp.setFile(new File("/x/1.jpeg"));
        Mistake.Picture back = trip(mp);
        // h(755) scales the height to width 755: 939 * 755 / 1510 = 469.5, truncated to 469.
        assertEquals(asList(1510, 939, 1, "m/1.jpeg", new File("/x/1.jpeg"), 469),
                asList(back.w(), back.h(), back.sort(), back.src(), back.file(), back.h(755)));
    }

    @Test
    public void problemCountsTheFirstQuestionsMistakes() throws Exception {
        Problem p = new Problem("{pictures:[{src:'a.png'},{src:'b.png'}],code_date:'131010',code_index:'002',status:'wait',"
                + "questions:[{m_count:4},{m_count:9}]}");
        assertArrayEquals(new String[] {"a.png", "b.png"}, p.getPictures());
        // getNum takes m_count from the first question only (4); the 9 is ignored.
        assertEquals(asList("131010", "002", "wait", 4), asList(p.getCodeDate(), p.getCodeIndex(), p.getStatus(), p.getNum()));
        // An empty questions array gives 0.
        assertEquals(0, new Problem("{pictures:[],code_date:'',code_index:'',status:'',questions:[]}").getNum());
        // A fixture without code_index, status and questions throws JSONException.
        assertThrows(JSONException.class, () -> new Problem("{pictures:[],code_date:''}"));
        // The five-argument constructor and toString run without throwing.
        new Problem(new String[0], "", "", "", 0).toString();
    }

    @Test
    public void phasesAndTeachers() {
        // Seven phases, each keeping its name and title through a parcel.
        assertEquals(7, Phase.ALL.length);
        for (Phase ph : Phase.ALL) {
            Phase back = trip(ph);
            assertEquals(asList(ph.name(), ph.title()), asList(back.name(), back.title()));
        }
        // A null first argument is enough here; the nested province, its localities and the
        // locality all survive the trip.
        Teacher t = trip(new Teacher(null, new JSON("{_id:'t1',name:'王',title:'高级',mobile:'138',email:'e@x',description:'d',"
                + "province:{_id:'p1',title:'上海',localities:[{_id:'l1'}]},locality:{_id:'l2'}}")));
        assertEquals(asList("t1", "王", "高级", "138", "e@x", "d", "p1", "上海", "l1", "l2"), asList(t.id(), t.name(), t.title(),
                t.mobile(), t.email(), t.description(), t.province().id(), t.province().title(),
                t.province().localities()[0].id(), t.locality().id()));
        // A province without a localities key returns null, also after the trip.
        assertNull(trip(new Province("{_id:'p'}")).localities());
    }
}
