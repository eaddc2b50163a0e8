/*
 * Shows one picture full screen, taken as a Parcelable "picture" from the intent's "args" bundle,
 * and lets the user drag to pan over it and double-tap to close. onCreate stores the display size
 * in static fields before building SampleView, which reads them for its source and destination
 * rectangles. The view loads the picture at up to MAXSIZE on each side, then draws a display-sized
 * window of the bitmap at 1:1, with touch moves adding up offsets that onDraw applies and clamps.
 */
package com.selvavex.app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class PictureActivity extends Activity {
	
	Photograph p;
	/**
	 * Static so the static nested view can read them; onCreate must set them before the view is
	 * created.
	 */
	private static int displayWidth = 0;
	private static int displayHeight = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.p = (Photograph) this.getIntent().getBundleExtra("args").getParcelable("picture");
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		setContentView(new SampleView(this));
	}
	
	static class SampleView extends View {
		
		/**
		 * Screen destination, the same size as scrollRect, so the bitmap is drawn without scaling.
		 */
		private static Rect displayRect = null;
		private Rect scrollRect = null;
		/**
		 * Left and top of the bitmap window as last drawn.
		 */
		private int scrollRectX = 0;
		private int scrollRectY = 0;
		/**
		 * Drag distance not yet applied; onDraw uses it and resets it to 0.
		 */
		private float scrollByX = 0;
		private float scrollByY = 0;
		private float startX = 0;
		private float startY = 0;
		
		Bitmap bmLargeImage;
		private Paint paint = new Paint();
		
		private GestureDetector gestureDetector;
		
		public SampleView(final PictureActivity ctx) {
			super(ctx);
			displayRect = new Rect(0, 0, displayWidth, displayHeight);
			scrollRect = new Rect(0, 0, displayWidth, displayHeight);
			// Loads at up to MAXSIZE x MAXSIZE and redraws on the UI thread once the bitmap is decoded.
			ctx.p.load(ctx, Const.MAXSIZE, Const.MAXSIZE, new Runnable() { 
				public void run() {
					FileUtil.getBitmap(ctx.p.file(), 1, Const.MAXSIZE, Const.MAXSIZE, 
							new FileUtil.PicLoadCallback() { 
						public void success(final Bitmap bm) {
							ctx.runOnUiThread(new Runnable() { 
								public void run() {
									bmLargeImage = bm;
									invalidate();
								}
							});
						} 
					});
				}
			});
			gestureDetector = new GestureDetector(ctx, new GestureListener(ctx));
		}
		
		private static class GestureListener extends GestureDetector.SimpleOnGestureListener {
			
			private PictureActivity act;
			
			public GestureListener(PictureActivity act) {
				this.act = act;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float x = e.getX();
				float y = e.getY();
				Log.d("Double Tap", "Tapped at: (" + x + "," + y + ")");
				act.finish();
				return true;
			}
			
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Raw screen coordinates keep the deltas independent of the view's position.
				startX = event.getRawX();
				startY = event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				float x = event.getRawX();
				float y = event.getRawY();
				scrollByX += x - startX;
				scrollByY += y - startY;
				// Start is reset on each move, so scrollBy adds up the deltas since the last draw,
				// which applies and clears them.
				startX = x;
				startY = y;
				invalidate();
				break;
			default:
				break;
			}
			return gestureDetector.onTouchEvent(event);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// 图片尚未加载
			if (bmLargeImage == null) {
				super.onDraw(canvas);
				return;
			}

			int newScrollRectX, newScrollRectY;
			
			// 修正拖动的坐标
			if ((newScrollRectX = scrollRectX - (int) scrollByX) < 0) {
				newScrollRectX = 0;
			} else if (newScrollRectX > bmLargeImage.getWidth() - displayWidth) {
				newScrollRectX = bmLargeImage.getWidth() - displayWidth;
			}

			if ((newScrollRectY = scrollRectY - (int) scrollByY) < 0) {
				newScrollRectY = 0;
			} else if (newScrollRectY > bmLargeImage.getHeight() - displayHeight) {
				newScrollRectY = bmLargeImage.getHeight() - displayHeight;
			}
			scrollRect.set(newScrollRectX, newScrollRectY,
					newScrollRectX + displayWidth, newScrollRectY + displayHeight);

			// 更新图片显示
			canvas.drawBitmap(bmLargeImage, scrollRect, displayRect, paint);
			// The clamped position is stored and the pending drag cleared, so each delta is
			// applied once.
			scrollRectX = newScrollRectX;
			scrollRectY = newScrollRectY;
			scrollByX = scrollByY = 0;

			super.onDraw(canvas);
		}
	}

}
