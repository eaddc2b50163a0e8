/*
 * Robolectric tests of the in-app update flow as MainActivity runs it against the stub server,
 * plus the install screen and the student screen. Before each test, setup starts the server if
 * needed, stores a student session and mounts external storage. Waits go through
 * StubServer.idleUntil, which runs the main looper until the condition holds. The tests cover an
 * offered and downloaded update, a manual check with nothing newer, a check whose reply cannot be
 * parsed, a refused file name, and how the install screen hands a file to Android.
 */
package com.selvavex.app.act.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.selvavex.app.StubServer;
import com.selvavex.app.act.R;
import com.selvavex.app.mstgaokaomath.MainActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class APKInstallActivityTest {
    /**
     * The student session is stored before any activity is built, so MainActivity starts signed in
     * and runs no guest sign-up.
     */
    @Before
    public void server() throws Exception {
        StubServer.start();
        StubServer.signIn(false);
        // External storage must read as mounted for the download under getExternalStorageDirectory
        // to happen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstallScreen() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Forcing the installed versionCode to 0 makes whatever version the server reports count
        // as newer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).versionCode = 0;
        final MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // The update check runs on its own when MainActivity starts, so the dialog appears without
        // a button press.
        assertTrue(StubServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.soft_update_info), shadowOf(notice).getMessage());
        // Pressing the positive button starts the download. The test then waits until an activity
        // start is recorded.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent[] started = new Intent[1];
        assertTrue(StubServer.idleUntil(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null));
        // This is the APKInstallActivity of the mstgaokaomath package, not the act.activity one
        // that owns UpdateManager.
        assertEquals(com.selvavex.app.mstgaokaomath.APKInstallActivity.class.getName(), started[0].getComponent().getClassName());
        File apk = new File(started[0].getStringExtra("apkfile"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "download/mstgaokaomath.apk"), apk);
        // The file on disk must hold exactly the 20480 bytes the stub server serves, which shows
        // the whole download was written.
        assertEquals(20480, apk.length());
        // After the download the update-check button is enabled again.
        assertTrue(a.findViewById(R.id.sliding_menu_updatecheck_btn).isEnabled());
    }

    @Test
    public void aManualCheckSaysWhenNothingIsNewerAndANameOutsideTheDownloadFolderIsRefused() throws Exception {
        final MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        final String no = a.getString(R.string.soft_update_no);
        // Here the real versionCode is kept, so the check at start finds nothing newer. Its end
        // shows as the button being enabled again.
        assertTrue(StubServer.idleUntil(() -> a.findViewById(R.id.sliding_menu_updatecheck_btn).isEnabled()));
        assertFalse(ShadowToast.showedToast(no)); // the check at start says nothing
        a.findViewById(R.id.sliding_menu_updatecheck_btn).performClick();
        assertTrue(StubServer.idleUntil(() -> ShadowToast.showedToast(no)));
        // A reply that is no JSON ends the check as a failure.
        String root = a.getString(R.string.selvavex_url_root);
        // The URL given is the APK itself, not a version reply. checkUpdate(true) is the manual
        // form, the one that reports its result in a toast.
        new APKInstallActivity.UpdateManager(a, root + "/app/download/mstgaokaomath.apk", a.getPackageName(), APKInstallActivity.class).checkUpdate(true);
        assertTrue(StubServer.idleUntil(() -> ShadowToast.showedToast(a.getString(R.string.soft_update_failure_network))
                && a.findViewById(R.id.sliding_menu_updatecheck_btn).isEnabled()));

        // The empty URL is never fetched: isUpdate gets the reply map directly and
        // showDownloadDialog uses the URL stored from it.
        APKInstallActivity.UpdateManager m = new APKInstallActivity.UpdateManager(a, "", a.getPackageName(), APKInstallActivity.class);
        Map<String, String> reply = new HashMap<String, String>();
        reply.put("version", "9");
        reply.put("name", "../evil.apk");
        reply.put("url", root + "/app/download/mstgaokaomath.apk");
        // Version "9" is above the installed one, so isUpdate accepts the reply and keeps its name
        // and URL for the download.
        assertTrue(m.isUpdate(reply, a.getPackageName()));
        m.showDownloadDialog();
        final long end = System.currentTimeMillis() + 1500;
        // The result is ignored because the condition only lets 1.5 s of looper time pass. It
        // gives a download the chance to start if it ever would.
        StubServer.idleUntil(() -> System.currentTimeMillis() > end);
        // A name that climbs out of the download folder must start no install screen and write no
        // file one level up.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "evil.apk").exists());
        assertEquals(View.GONE, a.findViewById(R.id.sliding_menu_updatedownload_wrap).getVisibility());
    }

    @Test
    public void theInstallScreenOpensTheAppWithoutAFileAndAsksAndroidToInstallOne() throws Exception {
        // With no "apkfile" extra the install screen starts MainActivity and finishes itself.
        com.selvavex.app.mstgaokaomath.APKInstallActivity plain = Robolectric.buildActivity(com.selvavex.app.mstgaokaomath.APKInstallActivity.class, new Intent()).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());
        assertTrue(plain.isFinishing());
        // With a path given, the screen must ask Android to view it as a file URI with the
        // package-archive MIME type.
        Intent i = new Intent().putExtra("apkfile", "/sdcard/download/a.apk");
        com.selvavex.app.mstgaokaomath.APKInstallActivity install = Robolectric.buildActivity(com.selvavex.app.mstgaokaomath.APKInstallActivity.class, i).setup().get();
        Intent view = shadowOf(install).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("file:///sdcard/download/a.apk"), view.getData());
        assertEquals("application/vnd.android.package-archive", view.getType());
    }

    @Test
    public void theStudentScreenHidesTheActionBar() {
        // StudentActivity is built with no extras. Its title must be apps_for_student and its
        // support action bar hidden.
        StudentActivity s = Robolectric.buildActivity(StudentActivity.class, new Intent()).setup().get();
        assertEquals(s.getString(R.string.apps_for_student), s.getTitle());
        assertFalse(s.getSupportActionBar().isShowing());
    }
}
