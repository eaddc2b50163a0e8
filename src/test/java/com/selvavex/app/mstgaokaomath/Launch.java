/*
 * Prints the first screen after launch instead of asserting it. The activity comes from the
 * launcher intent, as the package manager resolves it. The test waits until sign-in succeeds or a
 * toast reports it, the content list has rows and the update-check button is enabled again, then
 * writes the title, the menu buttons, the content fragment, each list row, the signed-in name and
 * the last toast to standard output.
 */
package com.selvavex.app.mstgaokaomath;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selvavex.app.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app as Android would (mvn -B test -Dtest=Launch): the backend stand-in up,
 * the manifest's launcher activity resolved and created, the main looper run until the first
 * screen has loaded; then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        StubServer.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first match is used; List.get throws IndexOutOfBoundsException if the package
        // declares no launcher activity.
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // Setting the component makes the intent explicit, naming the resolved class as a launch
        // from the home screen does.
        launcher.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
        final MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        final View list = a.getSupportFragmentManager().findFragmentByTag("CurrentFragment").getView();
        // The result is ignored, so the screen is printed even if the wait gives up, which shows a
        // stalled launch in the output.
        StubServer.idleUntil(() -> (a.getSession().check() || ShadowToast.shownToastCount() > 0)
                && ((ListView) list).getCount() > 0 && a.findViewById(R.id.sliding_menu_updatecheck_btn).isEnabled());

        System.out.println("== " + ri.activityInfo.name + " started");
        System.out.println("Title: " + a.getSupportActionBar().getTitle());
        System.out.println("Menu" + (a.getSlidingMenu().isMenuShowing() ? " (open):" : ":"));
        // The parent of the assignments button is the menu's container, so walking it lists every
        // menu entry.
        print((ViewGroup) a.findViewById(R.id.sliding_menu_assignments_btn).getParent());
        System.out.println("Content: " + a.getSupportFragmentManager().findFragmentByTag("CurrentFragment").getClass().getSimpleName());
        ListView lv = (ListView) list;
        for (int i = 0; i < lv.getCount(); i++) {
            // Each row is built with a null convertView, so a fresh view; the casts expect text1
            // and text2 in the row layout.
            View row = lv.getAdapter().getView(i, null, lv);
            System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + " - " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        System.out.println("Signed in as: " + a.getSession().get("name"));
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
        System.out.println("== end");
    }

    /**
     * Walks the tree depth first and prints only Buttons that are shown; hidden buttons and other
     * leaf views are skipped.
     */
    private static void print(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof ViewGroup) print((ViewGroup) v);
            else if (v instanceof Button && v.isShown()) System.out.println("  [" + ((Button) v).getText() + "]");
        }
    }
}
