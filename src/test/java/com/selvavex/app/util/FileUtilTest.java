/*
 * Tests FileUtil's file helpers on the Robolectric application's directories: copying and moving
 * over existing files, moving into the cache and failing without loss, URL-safe one-line base64
 * names, cached photo lookup by width, photo paths in the public pictures album, and getBitmap
 * scaling. write creates parent directories so that a test can put a file anywhere.
 */
package com.selvavex.app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    private final Context c = RuntimeEnvironment.getApplication();

    private static File write(File f, byte[] data) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void copiesAndMovesOverExistingFiles() throws Exception {
        byte[] data = new byte[20000];
        // Bytes follow a counting pattern, so a shifted, truncated or reordered copy differs from
        // the source.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        File src = write(new File(c.getFilesDir(), "src"), data);
        // The target exists with other content, so cp must overwrite it, not append to it.
        File to = write(new File(c.getFilesDir(), "to"), "old".getBytes());
        FileUtil.cp(src, to);
        assertArrayEquals(data, Files.readAllBytes(to.toPath()));

        File moved = write(new File(c.getFilesDir(), "moved"), "old".getBytes());
        assertEquals(moved, FileUtil.mv(to, moved));
        assertFalse(to.exists());
        assertArrayEquals(data, Files.readAllBytes(moved.toPath()));

        // mv2cache keeps the file name, places it in the cache directory and removes the source.
        File cached = FileUtil.mv2cache(c, moved);
        assertFalse(moved.exists());
        assertEquals(new File(c.getCacheDir(), "moved"), cached);
        assertArrayEquals(data, Files.readAllBytes(cached.toPath()));

        // When neither the rename nor the copy can be done, the file stays where it was.
        write(new File(new File(c.getCacheDir(), "src"), "x"), new byte[1]);
        // The non-empty directory cache/src blocks the target path, so both rename and copy fail
        // with IOException and the source keeps its bytes.
        assertThrows(IOException.class, () -> FileUtil.mv2cache(c, src));
        assertArrayEquals(data, Files.readAllBytes(src.toPath()));
    }

    @Test
    public void uri2filenameIsUrlSafeBase64OnOneLine() {
        assertEquals("YWI=", FileUtil.uri2filename("ab"));
        // Standard base64 would give '/' and '+' here; the URL-safe alphabet uses '_' and '-'.
        assertEquals("Pz8_Pj4-", FileUtil.uri2filename("???>>>"));
        // 100 characters encode to more than 76, the length at which a wrapping encoder would
        // insert a line break.
        assertFalse(FileUtil.uri2filename("x".repeat(100)).contains("\n"));
        assertNull(FileUtil.uri2filename(null));
    }

    @Test
    public void cachedPhotoPrefersTheExactWidthElseTheWidest() throws Exception {
        assertNull(FileUtil.getCachePhoto(c, "pic1", 320, 240));
        File small = FileUtil.setCachePhotoFile(c, "pic1", 320, 240);
        assertEquals("320-240.jpg", small.getName());
        // setCachePhotoFile only names the file as width-height.jpg; the lookup still finds
        // nothing until the file is written.
        assertNull(FileUtil.getCachePhoto(c, "pic1", 320, 240));
        write(small, new byte[1]);
        File wide = write(FileUtil.setCachePhotoFile(c, "pic1", 640, 480), new byte[1]);
        // A .tmp file is ignored; otherwise its width of 900 would win the widest lookup.
        write(new File(small.getParentFile(), "900-9.tmp"), new byte[1]);

        Map.Entry<File, Integer> exact = FileUtil.getCachePhoto(c, "pic1", 320, 1);
        assertEquals(small, exact.getKey());
        assertEquals(320, (int) exact.getValue());
        // No photo is 500 wide, so the widest, 640, is returned even though it is wider than
        // asked; the height of 1 shows the lookup goes by width only.
        Map.Entry<File, Integer> widest = FileUtil.getCachePhoto(c, "pic1", 500, 1);
        assertEquals(wide, widest.getKey());
        assertEquals(640, (int) widest.getValue());
    }

    @Test
    public void photoFilesLiveInTheAlbumAndCarryTheirSort() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "app");
        File f = FileUtil.setUpPhotoFile("app", "42");
        assertEquals(new File(album, "IMG_capture_42.jpg"), f);
        assertTrue(album.isDirectory());
        assertEquals("42", FileUtil.getPhotoFilename("app", f));
        // Without an id the name has no suffix, and getPhotoFilename gives null for such a name.
        assertEquals(new File(album, "IMG_capture.jpg"), FileUtil.setUpPhotoFile("app", null));
        assertNull(FileUtil.getPhotoFilename("app", new File("IMG_capture.jpg")));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed the same call returns a bare relative file name.
        assertEquals(new File("IMG_capture_42.jpg"), FileUtil.setUpPhotoFile("app", "42"));
    }

    /**
     * The callback result goes through a queue; poll waits 10 s when the file exists, 1 s
     * otherwise, and returns null if no callback came.
     */
    private static String fit(File f, int w, int h, boolean resize) throws Exception {
        LinkedBlockingQueue<Object> got = new LinkedBlockingQueue<>();
        FileUtil.getBitmap(f, 2, w, h, resize, bm -> got.add(bm == null ? "null" : bm.getWidth() + "x" + bm.getHeight()));
        return (String) got.poll(f.exists() ? 10 : 1, TimeUnit.SECONDS);
    }

    @Test
    public void getBitmapShrinksToFitKeepingTheAspectRatio() throws Exception {
        File f = new File(c.getCacheDir(), "p.jpg");
        assertNull(fit(f, 80, 80, true)); // no file, no callback
        // 400x300 in an 80x80 box scales by 80/400 = 0.2 to 80x60; with resize false the original
        // 400x300 comes back.
        assertEquals("80x60", fit(PhotographTest.jpeg(f, 400, 300), 80, 80, true));
        assertEquals("400x300", fit(f, 80, 80, false));
        // 400x360 in 80x40: height limits, 40/360 of 400 is 44.4, truncated to 44x40; 360x400 in
        // 40x80 likewise gives 40x44.
        assertEquals("44x40", fit(PhotographTest.jpeg(f, 400, 360), 80, 40, true));
        assertEquals("60x80", fit(PhotographTest.jpeg(f, 300, 400), 80, 80, true));
        assertEquals("40x44", fit(PhotographTest.jpeg(f, 360, 400), 40, 80, true));
        // 50x20 already fits in 80x80, so it is not enlarged.
        assertEquals("50x20", fit(PhotographTest.jpeg(f, 50, 20), 80, 80, true));
    }
}
