/*
 * Checks that three kinds of model objects send their data to StubServer from a signed-in
 * MainActivity and get its reply back. Device.upload is counted in the server's request log,
 * Feedback.upload passes the reply to its callback, and each Photograph subclass posts a file
 * under a parent id, through the upload helper. Every check waits with StubServer.idleUntil, which
 * runs the looper until its condition holds.
 */
package com.selvavex.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.selvavex.app.StubServer;
import com.selvavex.app.mstgaokaomath.MainActivity;
import com.selvavex.app.util.JSON;
import com.selvavex.app.util.Photograph;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadsTest {
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.signIn(false);
        a = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
    }

    @Test
    public void deviceUploadIsPostedWithTheSessionToken() throws Exception {
        String line = "POST /app/devices 200"; // 403 when the token is missing or wrong
        // Taking the count first and then expecting exactly one more ties the check to this
        // upload, not to earlier requests in the shared log.
        long before = StubServer.logged(line);
        new Device(a).upload();
        assertTrue(StubServer.idleUntil(() -> StubServer.logged(line) == before + 1));
    }

    @Test
    public void feedbackUploadHandsTheReplyToTheCallback() throws Exception {
        Feedback f = new Feedback(a);
        // A teacher-type feedback with one field is enough for the server to store it.
        f.setType(Feedback.Types.teacher);
        f.put("姓名", "王老师");
        List<String> got = new ArrayList<>();
        f.upload(new Feedback.UploadCallback() {
            public void success(String res) {
                got.add(res);
            }

            public void failure(Throwable error, String content) {
                got.add("failure " + content);
            }
        });
        // Both callbacks append, so the wait ends on failure too; a failure entry then fails the
        // result check below, with the text shown as the assertion message.
        assertTrue(StubServer.idleUntil(() -> !got.isEmpty()));
        JSON reply = new JSON(got.get(0));
        assertTrue(got.get(0), reply.getBoolean("result"));
        // The reply carries the stored feedback's id, checked only by its length of 24 characters.
        assertEquals(24, reply.getString("_id").length());
    }

    /**
     * Sets up the picture, uploads it under parent and returns the parsed reply; a failure yields
     * "{}", so the caller's assertions fail instead of the wait hanging.
     */
    private JSON upload(Photograph p, File file, String parent) throws Exception {
        List<String> got = new ArrayList<>();
        p.setCtx(a, null, 1, 2, 3, 4);
        p.setFile(file);
        p.setDesc("定义域漏写");
        p.upload(parent, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, String res) {
                got.add(res);
            }

            @Override
            public void onFailure(Throwable e, String res) {
                got.add("{}");
            }
        });
        assertTrue(StubServer.idleUntil(() -> !got.isEmpty()));
        return new JSON(got.get(0));
    }

    @Test
    public void picturesUploadTheirFileToTheirOwnUrl() throws Exception {
        // A temporary file of 1234 zero bytes; the server reports the size it received, and that
        // must match.
        File file = File.createTempFile("IMG_capture_", ".jpeg");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[1234]);
        // Under a Mistake.Picture the reply echoes the parent as mistake_id, together with the
        // size and the description.
        JSON m = upload(new Mistake.Picture(), file, "M1");
        assertTrue(m.getBoolean("result"));
        assertEquals("M1", m.getString("mistake_id"));
        assertEquals(1234, m.getInt("size"));
        assertEquals("定义域漏写", m.getString("description"));
        // The same file under Paper.Picture comes back with paper_id instead, showing that each
        // subclass posts to its own URL.
        JSON p = upload(new Organization.Exam.Paper.Picture(), file, "P1");
        assertEquals("P1", p.getString("paper_id"));
        assertEquals(1234, p.getInt("size"));
    }
}
