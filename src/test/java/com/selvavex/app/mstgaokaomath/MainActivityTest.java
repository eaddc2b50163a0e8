package com.selvavex.app.mstgaokaomath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;

import com.selvavex.app.StubServer;
import com.selvavex.app.act.fragment.AssignmentList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void server() throws Exception {
        StubServer.start();
        // The guest's e-mail is made from the MAC address: a new one per run gives a new guest.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("02:" + Long.toHexString(System.nanoTime()));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private MainActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        assertEquals(MainActivity.class.getName(), ri.activityInfo.name);
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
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
        assertTrue(StubServer.idleUntil(() -> lv.getAdapter().getCount() == 2));
        // The update check ran and found nothing newer: its button is back.
        assertTrue(StubServer.idleUntil(() -> a.findViewById(R.id.sliding_menu_updatecheck_btn).isEnabled()));
        assertEquals(View.GONE, a.findViewById(R.id.sliding_menu_updatecheck_pgb).getVisibility());
    }

    @Test
    public void aGuestWhoseEmailIsTakenIsNotSignedIn() throws Exception {
        final MainActivity first = launch();
        assertTrue(StubServer.idleUntil(() -> first.getSession().check()));
        RuntimeEnvironment.getApplication().getSharedPreferences("Session", 0).edit().clear().commit();
        final MainActivity again = launch();
        String refused = again.getString(R.string.signin_failure);
        assertTrue(StubServer.idleUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(!again.getSession().check());
    }
}
