/*
 * Keeps one picture's server metadata (id, size, sort order, server path, description, parent id)
 * together with a local image file, and moves it between a Parcel, JSON, the camera and gallery
 * activities, and the server. setCtx must run before the capture, crop, pick, pickFile, showMenu
 * and showPic methods, since they use the stored activity, image view and request codes. The
 * results of those activities go back to that activity, which can call setPhoto2CropPic after a
 * crop. setFile fixes both the working file and the crop output path next to it. For viewing, show
 * goes through load, which uses a cached copy or downloads one, then decodes the file into an
 * ImageView and remembers its height in th; upload posts the file and fields as a form through the
 * session.
 */
package com.selvavex.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selvavex.app.R;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class Photograph {
	
	protected String id = "525ffc48418297018100000d";
	/**
	 * th is the height of the last bitmap decoded by show, 0 until then; show applies it to the
	 * view before a new load so the view keeps its space while it waits.
	 */
	protected int w = 1510, h = 939, th = 0;
	protected int sort = 1;
	protected String src = "mistakes/525ffc48418297018100000d/1.jpeg";
	protected String desc = "用户自己写的描述";
	protected String parent_id = "";
	/**
	 * Null until setCtx, and every method that starts an activity or reads the app code goes
	 * through it.
	 */
	private SlidingActivity ctx;
	private Bitmap bm;
	private ImageView taked;
	private int reqPickFileCode, reqPickImgCode, reqCaptureImgCode, reqCropImgCode;
	private AlertDialog.Builder menu;
	protected File file = null;
	/**
	 * Set only by setFile, always next to file, and used as the crop activity's output.
	 */
	private File cPhotoCrop;
	
	/**
	 * Fields not set here keep their declared defaults; only desc and sort are cleared.
	 */
	public Photograph() {
		this.desc = "";
		this.sort = 0;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so the two must change
	 * together; th is not carried and starts at 0.
	 */
	public Photograph(Parcel in) {
		id = in.readString();
		w = in.readInt();
		h = in.readInt();
		sort = in.readInt();
		src = in.readString();
		desc = in.readString();
		parent_id = in.readString();
		String filename = in.readString();
		// writeToParcel writes a null file as an empty path, which is turned back into null here.
		file = filename.equals("") ? null : new File(filename);
	}
	
	// 从JSON构造
	public Photograph(JSON p) {
		id = p.getString("_id");
		w = p.getInt("w");
		h = p.getInt("h");
		sort = p.getInt("sort");
		if (p.has("src")) src = p.getString("src");
		if (p.has("description")) desc = p.getString("description");
		// When both mistake_id and paper_id are present, paper_id is read last and wins.
		if (p.has("mistake_id")) parent_id = p.getString("mistake_id");
		if (p.has("paper_id")) parent_id = p.getString("paper_id");
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeInt(w);
		dest.writeInt(h);
		dest.writeInt(sort);
		dest.writeString(src);
		dest.writeString(desc);
		dest.writeString(parent_id);
		// A null file is written as an empty path so the Parcel always holds the same number of
		// strings.
		dest.writeString(file == null ? "" : file.getAbsolutePath());
	}
	
	public int describeContents() {
		return 0;
	}
	
	public void setCtx(SlidingActivity ctx, ImageView taked, int capReqCode, 
			int crpReqCode, int pickReqCode, int pickFileReqCode) {
		this.ctx = ctx;
		this.taked = taked;
		this.reqCaptureImgCode = capReqCode;
		this.reqCropImgCode = crpReqCode;
		this.reqPickImgCode = pickReqCode;
		this.reqPickFileCode = pickFileReqCode;
		// Menu item indexes 0, 1 and 2 map to capture, crop and rotate in the switch below.
		this.menu = (new AlertDialog.Builder(ctx))
			.setTitle(R.string.picture_edit)
			.setItems(new String[] { 
					ctx.getResources().getString(R.string.picture_reshot), 
					ctx.getResources().getString(R.string.picture_crop), 
					ctx.getResources().getString(R.string.picture_rotate),
			}, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case 0: // 重拍
						capture();
						break;
					case 1: // 裁剪
						crop();
						break;
					case 2: // 旋转
						rotate();
						break;
					}
				} 
				
			});
	}
	
	/**
	 * Asks a crop activity to read file and write its result to cPhotoCrop; if file does not exist
	 * yet, no activity starts.
	 */
	public void crop() {
		if (file.exists()) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(Uri.fromFile(file), "image/*");
            intent.putExtra("noFaceDetection", true); // no face detection
            intent.putExtra("crop", "true");
            intent.putExtra("output", Uri.fromFile(cPhotoCrop));
                
        	ctx.startActivityForResult(intent, reqCropImgCode);
		}
	}
	
	public void setPhoto2CropPic() throws IOException {
		// file is replaced only when the crop activity produced an output file, so a crop that
		// wrote nothing leaves the photo as it was.
		if (cPhotoCrop.exists()) FileUtil.mv(cPhotoCrop, this.file);
	}
	
	public void rotate() {
		if (file.exists()) {
			FileUtil.getBitmap(file, 1, Const.MAXSIZE, Const.MAXSIZE, new FileUtil.PicLoadCallback() {
				public void success(Bitmap bm) {
					Matrix matrix = new Matrix();
					// A positive angle turns the bitmap a quarter turn clockwise, so width and
					// height swap: 1510x939 becomes 939x1510.
					matrix.postRotate(90);
					Photograph.this.bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
					try {
						// Saves the rotated bitmap, now held in bm, over file with its EXIF
						// orientation value kept, then redisplays it.
						Photograph.this.save();
					} catch (IOException e) {
						e.printStackTrace();
					}
					Photograph.this.showPic();
				} 
			});
		}
	}
	
	public void capture() {
		// The camera writes straight into file, so a reshot replaces the previous picture in
		// place.
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, 
				Uri.fromFile(file));
        ctx.startActivityForResult(takePictureIntent, reqCaptureImgCode);
    }
	
	public void pick() {
		ctx.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), reqPickImgCode);
    }
	
	public void pickFile() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("file/*");
        ctx.startActivityForResult(intent, reqPickFileCode);
	}
	
	public void showMenu() {
		this.menu.show();
	}

	public boolean showPic() {
		return showPic(ctx.getWidth());
	}
	
	/**
	 * Starts an asynchronous decode bounded by w and 720 and returns true as soon as it has
	 * started, or false if file is missing; the view is updated later on the UI thread.
	 */
	public boolean showPic(int w) {
		boolean ret = false;
		if (this.file.exists()) {
			FileUtil.getBitmap(this.file, 2, w, 720, false, new FileUtil.PicLoadCallback() {
				public void success(final Bitmap bm) {
					if (bm == null) return;
					Photograph.this.bm = bm;
					ctx.runOnUiThread(new Runnable() {
						public void run() {
							taked.setVisibility(View.VISIBLE);
							taked.setImageBitmap(bm);
						}
					});
				}
			});
			ret = true;
		}
		return ret;
	}
	
	public void delete() {
		this.file.delete();
	}

	public boolean exists() {
		return this.file.exists();
	}
	
	public void resize(final Runnable r) {
		// Re-decodes file bounded by MAXSIZE on each side and writes the result back over it; r
		// runs only when saving succeeds.
		FileUtil.getBitmap(file, 1, Const.MAXSIZE, Const.MAXSIZE, true, new FileUtil.PicLoadCallback() {
			public void success(Bitmap bm) {
				try {
					save(bm);
					r.run();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public void save() throws IOException {
		save(this.bm);
	}
	
	public void save(Bitmap bm) throws IOException {
		// A null bitmap leaves the file untouched.
		if (bm == null) return;
		ExifInterface ei1 = new ExifInterface(file.getAbsolutePath());
        // The orientation tag is read before saveBitmap overwrites the file and written back after
        // it, so the stored file keeps its original orientation value.
        int o = ei1.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
		FileUtil.saveBitmap(bm, file);
        ExifInterface ei2 = new ExifInterface(file.getAbsolutePath());
        ei2.setAttribute(ExifInterface.TAG_ORIENTATION, ""+o);
        ei2.saveAttributes();
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public int w() {
		return this.w;
	}
	
	public int h() {
		return this.h;
	}
	
	public int h(int sw) {
		// Height scaled to the display width sw with the aspect ratio kept: with w 1510, h 939 and
		// sw 755 the factor is 0.5, giving 469 after truncation.
		return (int) (this.h * (1.0 * sw / this.w));
	}
	
	public int sort() {
		return this.sort;
	}
	
	public void setSort(int sort) {
		this.sort = sort;
		// A file named from the app code and sort is created only when none is set, which needs
		// setCtx first; an existing file keeps its name when sort changes.
		if (this.file == null) setFile(FileUtil.setUpPhotoFile(ctx.getAppCode(), sort + ""));
	}

	public String src(Context ctx, int w, int h) {
		// With an id, builds a URL under the root that carries w, h and the id; only a null id
		// falls back to the gridfs root followed by src.
		return id != null ? ctx.getResources().getString(R.string.selvavex_url_root) + "/app/mistakes/pictures/" + w + "-" + h + "/" + id + ".jpeg"
				 : ctx.getResources().getString(R.string.selvavex_url_gridfs) + "/" + this.src; 
	}
	
	public String src() {
		return this.src;
	}
	
	public void setSrc(String src) {
		this.src = src;
	}
	
	public String desc() {
		return this.desc;
	}
	
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	public File file() {
		return file;
	}
	
	public void setFile(SlidingActivity ctx, File file) {
		setFile(file);
		// The sort number is read back from the file name; when it gives none, sort stays as it
		// was. Because file was just set, setSort does not replace it.
		String sort = FileUtil.getPhotoFilename(ctx.getAppCode(), file);
		Log.d("setFile", "FileUtil.getPhotoFilename: " + sort);
		if (sort != null) {
			setSort(Integer.valueOf(sort));
		}
	}
	
	public void setFile(File file) {
		this.file = file;
		// The regex splits at the last dot, so /p/3.jpeg gives /p/3_crop.jpeg; a path with no dot
		// is not split, and then the crop path equals the file path.
		this.cPhotoCrop = new File(
				StringUtils.join(file.getAbsolutePath().split("\\.(?=[^\\.]+$)"), "_crop.")
		);
	}
	
	public abstract String uploadUrl(Context ctx);
	
	public void upload(String parent_id, AsyncHttpResponseHandler r) 
			throws IOException {
		Session session = ctx.getSession();
		RequestParams p = new RequestParams();
		p.put("authenticity_token", session.get("authenticity_token"));
		// Uses the parent_id argument, not the field, alongside the session's authenticity token,
		// sort, the file and description.
		p.put("picture[parent_id]", parent_id);
		p.put("picture[sort]", "" + sort);
		p.put("picture[photo]", file);
		p.put("picture[description]", desc);
		// The target URL comes from the subclass, and r receives the server's response.
		ctx.getSession().post(uploadUrl(ctx), p, r);	    
	}
	
	/**
	 * A cached copy is used at once and r runs on the caller's thread. If the cached width is
	 * smaller than w, a download follows on a new thread and r runs a second time on the UI
	 * thread, also when the download fails.
	 */
	public void load(final Activity ctx, final int w, final int h, final Runnable r) { 
		Map.Entry<File, Integer> cache = FileUtil.getCachePhoto(ctx, id, w, h);
		if (cache != null) {
			file = cache.getKey();
			r.run();
			// A cached copy at least w wide is enough; a narrower one is shown first and then
			// replaced by the download below.
			if (cache.getValue() >= w) return;
		}
		new Thread(new Runnable() {
				public void run() {
					File file = null;
					try {
						String src = Photograph.this.src(ctx, w, h);
						if (src == null) return;
						URL url = new URL(src);
						Log.d("Photograph.load", url.toString());
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.connect();
						InputStream is = conn.getInputStream();
						file = FileUtil.setCachePhotoFile(ctx, id, w, h);
						FileOutputStream fos = new FileOutputStream(file);
						// 读取大文件
						final byte[] buf = new byte[8192];
						// Copies in 8192-byte chunks until read reports no more bytes, so the
						// whole response body lands in the cache file.
						for (;;) {
							final int numread = is.read(buf);
							if (numread <= 0) break;
							fos.write(buf, 0, numread);
						}
						fos.close();
						is.close();
						// setFile also points the crop path at the downloaded file before r runs
						// on the UI thread.
						setFile(file);
						ctx.runOnUiThread(r);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						// No partial file is kept as a cache, and r still runs to end the wait.
						if (file != null) file.delete();
						ctx.runOnUiThread(r);
					}
				} 
		}).start();
	}
	
	public static interface Callback { public void success(int h); } 
	
	/**
	 * Each shorter overload fills in a null parent, a false resize flag or a null callback and
	 * ends in the seven-argument version.
	 */
	public void show(final Activity ctx, final ImageView iv, final int w, final int h) {
		show(ctx, iv, w, h, null);
	}
	
	public void show(final Activity ctx, final ImageView iv, final int w, final int h, Callback r) {
		show(ctx, (ViewGroup) null, iv, w, h, r);
	}
	
	public void show(final Activity ctx, final ImageView iv, final int w, final int h, boolean resize, Callback r) {
		show(ctx, (ViewGroup) null, iv, w, h, resize, r);
	}
	
	public void show(final Activity ctx, final ViewGroup parent, final ImageView iv, final int w, final int h) {
		show(ctx, parent, iv, w, h, null);
	}
	
	public void show(final Activity ctx, final ViewGroup parent, final ImageView iv, final int w, final int h, Callback r) {
		show(ctx, parent, iv, w, h, false, r);
	}
	
	public void show(final Activity ctx, final ViewGroup parent, final ImageView iv, final int w, final int h, final boolean resize, final Callback r) {
		final ProgressBar pgb = new ProgressBar(ctx, null, android.R.attr.progressBarStyle);
		iv.setVisibility(View.VISIBLE);
		// A height remembered from an earlier show is applied before loading so the view keeps its
		// size while the picture arrives.
		if (th != 0 && iv != null) iv.getLayoutParams().height = th;
		// The spinner is only created on screen when a parent is given to hold it.
		if (parent != null) {
			pgb.setIndeterminate(true);
			pgb.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			parent.addView(pgb, params);
		}
		load(ctx, w, h, new Runnable() {
			public void run() {
				// Without a file (a failed download) no bitmap comes, so the progress bar goes now.
				if (parent != null && (Photograph.this.file == null || !Photograph.this.file.exists())) parent.removeView(pgb);
				// load can run this Runnable twice (cache, then download), so the bitmap may be
				// decoded and set twice.
				FileUtil.getBitmap(Photograph.this.file, 1, w, h, resize, new FileUtil.PicLoadCallback() {
					public void success(final Bitmap bm) {
						ctx.runOnUiThread(new Runnable() {
							public void run() {
								if (parent != null) parent.removeView(pgb);
								iv.setImageBitmap(bm);
								if (bm != null) {
									// Stores the decoded height so the next show starts at it, and
									// passes it to the callback.
									Photograph.this.th = bm.getHeight();
									iv.getLayoutParams().height = Photograph.this.th;
									if (r != null) r.success(Photograph.this.th);
								}
							}
						});
					} 
				});
			} 
		});
	}
	
}
