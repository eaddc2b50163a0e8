/*
 * Drives Mistake.Picture against a MainActivity with a signed-out StubServer, and checks the
 * intents its menu, pick, crop and rotate actions start. The four numbers passed to setCtx come
 * back as the request codes of reshoot, crop, pick and file pick, in that order. Background work
 * such as rotating, resizing or a failed download is awaited with StubServer.idleUntil. Test
 * images are blank JPEGs written to the cache dir.
 */
package com.selvavex.app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selvavex.app.R;
import com.selvavex.app.StubServer;
import com.selvavex.app.mstgaokaomath.MainActivity;
import com.selvavex.app.model.Mistake;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PhotographTest {
    private MainActivity a;
    private ImageView iv;
    private Mistake.Picture p;
    private File file;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.signIn(false);
        a = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        iv = new ImageView(a);
        // Starts hidden so the rotate test can see the picture being shown again.
        iv.setVisibility(View.GONE);
        p = new Mistake.Picture();
        p.setCtx(a, iv, 1, 2, 3, 4);
        // A 300x100 image, so a quarter turn is visible as 100x300.
        file = jpeg(new File(a.getCacheDir(), "IMG_capture_3.jpg"), 300, 100);
        p.setFile(file);
    }

    static File jpeg(File f, int w, int h) throws IOException {
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        return f;
    }

    static String size(File f) {
        Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
        return b.getWidth() + "x" + b.getHeight();
    }

    /**
     * Opens the picture menu, clicks the entry at the given index and returns the
     * activity-for-result it started, or null if none was started.
     */
    private IntentForResult menuEntry(int which) {
        p.showMenu();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        return shadowOf(a).getNextStartedActivityForResult();
    }

    @Test
    public void menuReshootsCropsAndRotates() throws Exception {
        p.showMenu();
        assertArrayEquals(new CharSequence[] {a.getString(R.string.picture_reshot), a.getString(R.string.picture_crop),
                a.getString(R.string.picture_rotate)}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());

        IntentForResult shot = menuEntry(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        assertEquals(1, shot.requestCode);
        assertEquals(Uri.fromFile(file), shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        IntentForResult crop = menuEntry(1);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(2, crop.requestCode);
        assertEquals(Uri.fromFile(file), crop.intent.getData());
        // The crop output sits beside the picture, with "_crop" added before the extension.
        assertEquals(Uri.fromFile(new File(a.getCacheDir(), "IMG_capture_3_crop.jpg")), crop.intent.getParcelableExtra("output"));

        // Rotate starts no activity; it works on the file itself and then shows it in the view.
        assertNull(menuEntry(2));
        assertTrue(StubServer.idleUntil(() -> iv.getVisibility() == View.VISIBLE && iv.getDrawable() != null));
        assertEquals("100x300", size(file));
    }

    @Test
    public void picksAndTakesTheCropOnlyWhenThereIsOne() throws Exception {
        p.pick();
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals(3, pick.requestCode);
        p.pickFile();
        IntentForResult pickFile = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pickFile.intent.getAction());
        assertEquals("file/*", pickFile.intent.getType());
        assertEquals(4, pickFile.requestCode);

        p.setPhoto2CropPic(); // no crop file: the picture stays
        assertEquals("300x100", size(file));
        // A 50x40 crop that replaces the 300x100 picture only because this file now exists.
        File crop = jpeg(new File(a.getCacheDir(), "IMG_capture_3_crop.jpg"), 50, 40);
        p.setPhoto2CropPic();
        assertFalse(crop.exists());
        assertEquals("50x40", size(file));

        // With the picture file gone, crop and rotate start nothing and showPic reports false.
        file.delete();
        p.crop();
        p.rotate();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertFalse(p.showPic());
    }

    @Test
    public void resizeShrinksTheFileKeepsItsOrientationAndRunsTheRunnable() throws Exception {
        // 4000 wide so the resize has to shrink it; the orientation tag is written afterwards and
        // must survive the rewrite.
        jpeg(file, 4000, 100);
        ExifInterface e = new ExifInterface(file.getAbsolutePath());
        e.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        e.saveAttributes();
        AtomicBoolean ran = new AtomicBoolean();
        p.resize(() -> ran.set(true));
        assertTrue(StubServer.idleUntil(ran::get));
        // Width is capped at 2047 and the height scales by the same ratio: 100 * 2047 / 4000 =
        // 51.2, truncated to 51.
        assertEquals("2047x51", size(file));
        assertEquals(6, new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void aFailedDownloadTakesTheProgressBarAway() throws Exception {
        // With the server stopped, the download of picture "gone" fails.
        StubServer.stop();
        try {
            FrameLayout parent = new FrameLayout(a);
            new Mistake.Picture(new JSON("{_id:'gone',w:10,h:10}")).show(a, parent, new ImageView(a), 10, 10);
            // The one child is the progress view that show adds, and it is removed after the
            // download fails.
            assertEquals(1, parent.getChildCount());
            assertTrue(StubServer.idleUntil(() -> parent.getChildCount() == 0));
        } finally {
            StubServer.start();
        }
    }
}
