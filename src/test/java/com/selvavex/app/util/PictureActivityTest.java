/*
 * Opens PictureActivity on a 1024x1024 picture served by StubServer, then checks that the
 * SampleView loads it, scrolls by the distance of a drag, stays still on a redraw and finishes the
 * activity on a double tap.
 */
package com.selvavex.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.selvavex.app.StubServer;
import com.selvavex.app.model.Mistake;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PictureActivityTest {
    @Test
    public void thePictureLoadsPansOnADragAndADoubleTapCloses() throws Exception {
        StubServer.start();
        Bundle args = new Bundle();
        // The activity reads the Picture parcel under "picture" inside the "args" bundle extra.
        args.putParcelable("picture", new Mistake.Picture(new JSON("{\"_id\":\"pic-full\",\"w\":1024,\"h\":1024}")));
        PictureActivity a = Robolectric.buildActivity(PictureActivity.class, new Intent().putExtra("args", args)).setup().get();
        // The SampleView is the first child of the window's content view.
        PictureActivity.SampleView v = (PictureActivity.SampleView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(StubServer.idleUntil(() -> v.bmLargeImage != null));
        assertEquals(1024, v.bmLargeImage.getWidth());
        // The loaded bitmap belongs to its view, so a second view built now has none.
        assertNull(new PictureActivity.SampleView(a).bmLargeImage); // a new view starts without the last picture
        // The drag runs from (200,200) to (150,120), a move of 50 in x and 80 in y.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 120, 0));
        v.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        v.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))); // a redraw moves nothing
        // The scroll offsets are read through reflection because they are not accessible from the
        // test.
        Field x = PictureActivity.SampleView.class.getDeclaredField("scrollRectX");
        Field y = PictureActivity.SampleView.class.getDeclaredField("scrollRectY");
        x.setAccessible(true);
        y.setAccessible(true);
        // The offsets match the drag distances: 200 - 150 = 50 and 200 - 120 = 80.
        assertEquals(50, x.getInt(v));
        assertEquals(80, y.getInt(v));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 150, 120, 0));
        // Two taps at the same point, each pressed for 20 ms, with 80 ms between the first release
        // and the second press, make the double tap.
        for (int t = 100; t <= 200; t += 100) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        assertTrue(a.isFinishing());
    }
}
