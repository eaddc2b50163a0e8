package com.selvavex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.loopj.android.http.PersistentCookieStore;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: starts the backend stand-in (stubs/server.py) when nothing listens on the port of
 * selvavex_url_root yet, and ends it when the test JVM ends (or on stop(), for tests of a server
 * that is down); idles the main looper until a condition holds.
 */
public final class StubServer {
    private StubServer() {
    }

    private static URI root() {
        return URI.create(RuntimeEnvironment.getApplication().getString(R.string.selvavex_url_root));
    }

    public static void start() throws Exception {
        URI root = root();
        if (listening(root)) return;
        final Process p = new ProcessBuilder("python3", "stubs/server.py")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stub-server.log")))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        System.setProperty("stubs.pid", Long.toString(p.pid()));
        for (int i = 0; i < 100 && !listening(root); i++) Thread.sleep(100);
    }

    /** Ends the server that start() launched; start() brings a fresh one up again. */
    public static void stop() throws Exception {
        ProcessHandle.of(Long.getLong("stubs.pid", -1L)).ifPresent(h -> {
            h.destroy();
            h.onExit().join();
        });
        for (int i = 0; i < 100 && listening(root()); i++) Thread.sleep(100);
    }

    /**
     * Stores the session of the seed's teacher or student card, as Session.save would after a
     * sign-in, with the teacher's web session cookie; so no guest sign-up runs.
     */
    public static void signIn(boolean teacher) {
        String n = teacher ? "1" : "2";
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("Session", 0).edit();
        e.putString("_id", "5300000000000000000000a" + n);
        e.putString("authenticity_token", teacher ? "teacher-token-0001" : "student-token-0001");
        e.putString("name", teacher ? "王老师" : "李同学");
        e.putString("card_id", "5300000000000000000000c" + n);
        e.putString("teacher_id", teacher ? "5300000000000000000000t1" : "");
        e.commit();
        if (teacher) {
            BasicClientCookie c = new BasicClientCookie("session", "teacher-session-0001");
            c.setDomain(root().getHost());
            c.setPath("/");
            new PersistentCookieStore(RuntimeEnvironment.getApplication()).addCookie(c);
        }
    }

    /** How many lines of the request log of the server that start() launched equal line. */
    public static long logged(String line) {
        try {
            return Files.readAllLines(Paths.get("target/stub-server.log"), StandardCharsets.UTF_8).stream()
                    .filter(line::equals).count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean listening(URI root) {
        try (Socket s = new Socket(root.getHost(), root.getPort())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper, with short sleeps for the network threads, until cond holds (10 s at most). */
    public static boolean idleUntil(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(25);
        }
        return false;
    }
}
