/*
 * Drives MainActivity against StubServer, which is started before each test: guest sign-up on
 * first launch, a refused repeat sign-up, menu navigation and its back history across recreation,
 * the double back press to quit, a run with the server down, and sign-out. launch resolves the
 * launcher intent and sets the Wi-Fi MAC address before setup, because the guest is named by it.
 * The other tests call signIn(false) and build from a plain intent. current reads the fragment
 * tagged CurrentFragment, which holds the shown content.
 */
package com.selvavex.app.mstgaokaomath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.selvavex.app.StubServer;
import com.selvavex.app.act.fragment.AssignmentList;
import com.selvavex.app.act.fragment.CommentList;
import com.selvavex.app.act.fragment.GoalList;

import java.io.File;
import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void server() throws Exception {
        StubServer.start();
    }

    private MainActivity launch() {
        // A new MAC from nanoTime for each call, so every launch is a new guest unless a test
        // passes the same one again.
        return launch("02:" + Long.toHexString(System.nanoTime()));
    }

    /** Starts the launcher activity on a device with this MAC address, which names the guest. */
    private MainActivity launch(String mac) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        // Fails if the manifest's launcher is some other activity.
        assertEquals(MainActivity.class.getName(), ri.activityInfo.name);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        // c.get() returns the activity before setup has created it, so the MAC is in place when
        // creation reads it.
        shadowOf((WifiManager) c.get().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        return c.setup().get();
    }

    @Test
    public void launcherOpensTheMenuAndTheAssignmentsAndRegistersAGuest() throws Exception {
        final MainActivity a = launch();
        assertTrue(StubServer.idleUntil(() -> a.getSession().check()));
        assertEquals(a.getString(R.string.guest), a.getSession().get("name"));
        assertTrue(a.getSession().isCard());
        assertTrue(a.getSlidingMenu().isMenuShowing());
        assertEquals(a.getString(R.string.app_name), a.getSupportActionBar().getTitle());
        final ListView lv = (ListView) ((AssignmentList) a.getSupportFragmentManager().findFragmentByTag("CurrentFragment")).getView();
        // The assignments list fills only after its reply, hence the wait for exactly two rows.
        assertTrue(StubServer.idleUntil(() -> lv.getAdapter().getCount() == 2));
        // The update check ran and found nothing newer: its button is back.
        assertTrue(StubServer.idleUntil(() -> a.findViewById(R.id.sliding_menu_updatecheck_btn).isEnabled()));
        assertEquals(View.GONE, a.findViewById(R.id.sliding_menu_updatecheck_pgb).getVisibility());
    }

    @Test
    public void aGuestWhoseEmailIsTakenIsNotSignedIn() throws Exception {
        String mac = "02:" + Long.toHexString(System.nanoTime());
        final MainActivity first = launch(mac);
        assertTrue(StubServer.idleUntil(() -> first.getSession().check()));
        // Clearing the Session preferences forgets the stored login, so the second launch with the
        // same MAC signs up again and is refused.
        RuntimeEnvironment.getApplication().getSharedPreferences("Session", 0).edit().clear().commit();
        final MainActivity again = launch(mac);
        String refused = again.getString(R.string.signin_failure);
        assertTrue(StubServer.idleUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(!again.getSession().check());
        // The fixed placeholder MAC of current devices is no serial: a guest signs up each time.
        for (int i = 0; i < 2; i++) {
            RuntimeEnvironment.getApplication().getSharedPreferences("Session", 0).edit().clear().commit();
            final MainActivity g = launch("02:00:00:00:00:00");
            assertTrue(StubServer.idleUntil(() -> g.getSession().check()));
        }
    }

    @Test
    public void menuEntriesSwitchTheContentAndTheHistoryStepsBack() throws Exception {
        StubServer.signIn(false);
        // The controller is kept so the activity can be recreated later.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity a = c.get();
        a.findViewById(R.id.sliding_menu_comments_btn).performClick();
        // Runs the fragment transaction the click posted; before this the content has not changed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(a) instanceof CommentList);
        // The menu closed: the title of the shown entry comes back.
        assertFalse(a.getSlidingMenu().isMenuShowing());
        assertEquals(a.getString(R.string.comments), a.getSupportActionBar().getTitle());
        Fragment comments = current(a);
        a.findViewById(R.id.sliding_menu_comments_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the entry already shown keeps the same fragment instance instead of replacing
        // it.
        assertSame(comments, current(a));
        // Goal entries are found by tag inside the goals layout; "goal_2" opens a GoalList.
        a.findViewById(R.id.sliding_menu_goals_ll).findViewWithTag("goal_2").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(a) instanceof GoalList);
        // The history survives a saved and restored instance state.
        c.recreate();
        a = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation the back press is consumed (true) by the restored history instead of
        // being left to the system.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(a) instanceof GoalList);
        assertEquals("2", current(a).getArguments().getString("index"));
        // The up arrow toggles the menu on a goal list, and steps back on the assignments list.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.getSlidingMenu().isMenuShowing());
        // Shows an assignments list over the goal list, so the next up press has something to step
        // back from.
        a.setContentFragment(AssignmentList.newInstance("x", "y"));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(a).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(a) instanceof GoalList);
        // A state saved before any content was shown restores to the first content.
        assertTrue(current(Robolectric.buildActivity(MainActivity.class, new Intent()).setup(new Bundle()).get()) instanceof AssignmentList);
    }

    @Test
    public void theLastBackPressAsksToBePressedTwice() throws Exception {
        StubServer.signIn(false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press only shows the toast and leaves the activity open; the second finishes
        // it.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(a.getString(R.string.back_twice_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutASessionTheMenuEntriesDoNothing() throws Exception {
        // The server goes down before launch, so sign-up and the update check both fail on the
        // network; finally restarts it for what follows.
        StubServer.stop();
        try {
            MainActivity a = launch();
            Fragment first = current(a);
            a.findViewById(R.id.sliding_menu_comments_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(first, current(a));
            // The server is down: the sign-up and the update check say so.
            assertTrue(StubServer.idleUntil(() -> ShadowToast.showedToast(a.getString(R.string.signin_failure_network))
                    && ShadowToast.showedToast(a.getString(R.string.soft_update_failure_network))));
        } finally {
            StubServer.start();
        }
    }

    /**
     * SecurityManager is deprecated for removal, hence the suppression.
     */
    @Test
    @SuppressWarnings("removal")
    public void signingOutClearsTheSessionAndTheDataAndSchedulesARestart() throws Exception {
        StubServer.signIn(false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // The parent of the cache directory is the app's data directory.
        File data = new File(a.getCacheDir().getParent());
        // lib and files/x are created so that clearing can be seen: lib must survive and files
        // must go.
        assertTrue(new File(data, "lib").mkdirs() && new File(data, "files/x").mkdirs());
        // Turns System.exit into an exception carrying its status, so the test JVM keeps running;
        // checkPermission permits everything else.
        SecurityManager exits = new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        };
        System.setSecurityManager(exits);
        try {
            shadowOf(a).clickMenuItem(R.id.action_signout);
            fail("clear() ends the process");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally so that later tests run without it.
            System.setSecurityManager(null);
        }
        assertFalse(a.getSession().check());
        assertTrue(new File(data, "lib").exists());
        assertFalse(new File(data, "files").exists());
        AlarmManager alarms = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        // The next alarm's PendingIntent targets MainActivity, which shows a restart was
        // scheduled.
        assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    private static Fragment current(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentByTag("CurrentFragment");
    }
}
