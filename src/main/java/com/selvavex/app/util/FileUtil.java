/*
 * Static file, display and image helpers with no shared state beyond the constant names and the
 * pattern. Photo files named by setUpPhotoFile sit in an album directory on external storage, and
 * getPhotoFilename pulls their digits back out. Cached pictures live under cache/pic_cache/<id> as
 * width-height.jpg files; setCachePhotoFile names them and getCachePhoto picks one by width.
 * getBitmap decodes an image and fits it to a box on a background thread, then reports through
 * PicLoadCallback.
 */
package com.selvavex.app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtil {

    private final static String CAMERA_DIR = "/dcim/";
    public final static String JPEG_FILE_PREFIX = "IMG_";
    public final static String JPEG_FILE_SUFFIX = ".jpg";
    public static final String cameraPrefix="IMG_capture";
    /**
     * Group 1 captures the digits after IMG_capture_, so IMG_capture_123.jpg yields 123; a suffix
     * that is not numeric does not match.
     */
    public static final Pattern cameraPattern=Pattern.compile( cameraPrefix+"_(\\d+)" );


    /**
     * Keeps the file name inside the cache dir; if the rename fails, the file is copied and the
     * source deleted.
     */
    public static File mv2cache(Context ctx, File f) throws IOException{
        File to = new File(ctx.getCacheDir(),f.getName());
        // renameTo returns false when it cannot move the file, for example across file systems.
        if(!f.renameTo(to)){
            cp(f,to);
            f.delete();
        }
        return to;
    }

    public static File cp(File f, File to) throws IOException {
        // Both streams close even when a read or write throws, and an existing target is
        // overwritten from the start.
        try (InputStream inStream = new FileInputStream(f); OutputStream outStream = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int length;
            //copy the file content in bytes
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
        }
        return to;
    }

    public static File mv(File f, File to) throws IOException{
        // Deleting the target first lets the rename replace it. The renameTo result is not
        // checked, so the returned File is to whether or not the move happened.
        to.delete();
        f.renameTo(to);
        return to;
    }

    public static String uri2filename(String uri) {
        if(uri == null) return null;
        // URL-safe Base64 without line wraps uses - and _ in place of + and /, so the result holds
        // no path separator and can serve as a file name. The = padding is kept, and the bytes
        // come from the platform default charset.
        return Base64.encodeToString(uri.getBytes(),Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static int dip2px(Context ctx,float dipValue) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative input: at
        // density 1.5, 11dip gives 16.5 + 0.5, which becomes 17px.
        return (int) (dipValue * scale + 0.5f);
    }

    public static int px2dip(Context ctx,float pxValue) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public static String getResolution(Activity act){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)act.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels+"x"+displayMetrics.heightPixels;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. Manufacturer maker with model maker M1 gives Maker M1, and
        // with model M1 it also gives Maker M1.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static void saveImageView(ImageView iv,File file) throws IOException{
        // A view that is not yet laid out has zero width or height; then nothing is written and no
        // exception signals it.
        if(iv.getWidth()==0||iv.getHeight()==0)return;
        Bitmap b = Bitmap.createBitmap(iv.getWidth(), iv.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        iv.draw(canvas);
        OutputStream fOut = new FileOutputStream(file);
        b.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
        fOut.close();
    }

    public static void saveBitmap(Bitmap bitmap,File file) throws IOException{
        FileOutputStream fos = new FileOutputStream(file);
        // Write the image in JPEG format with quality 90
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        fos.close();
    }

    public interface PicLoadCallback{
        void success(Bitmap bitmap);
    }

    public static void getBitmap(final File file, final int w, final int h, final PicLoadCallback r){
        getBitmap(file,2,w,h,true,r);
    }


    public static void getBitmap(final File file,final int inSampleSize, final int w, final int h, final PicLoadCallback r){
        getBitmap(file,inSampleSize,w,h,true,r);
    }

    /**
     * Decodes on a new thread and calls back on that thread, not the UI thread. A missing or null
     * file means no callback at all; a failed decode or out-of-memory calls back with null.
     */
    public static void getBitmap(final File file,final int inSampleSize, final int w, final int h, final boolean resize,final PicLoadCallback r){
        if(file == null || !file.exists())return;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The sample size comes from the file length, not straight from the argument. The
                // divisor is 1370 / inSampleSize in integer math, times 1024 bytes; with 2 that is
                // 685 * 1024 = 701440. A 1,500,000-byte file then gives 2.14 + 1, truncated to 3,
                // and any file under 701440 bytes gives 1. An inSampleSize of 0 throws
                // ArithmeticException on the worker thread, and no callback follows.
                opts.inSampleSize =(int) (file.length()/(1370/inSampleSize*1024.0) + 1);
                Bitmap bitmap = null;
                try{
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),opts);
                }catch (OutOfMemoryError e){}

                if(!resize){
                    r.success(bitmap);
                    return;
                }

                if(bitmap == null){
                    r.success(bitmap);
                    return;
                }

                int w_c=w,h_c=h;
                // Scales only when the bitmap exceeds the w x h box, keeping the aspect ratio and
                // never enlarging. A 2000x1000 bitmap in an 800x600 box is fitted by width: height
                // 800*1000/2000 = 400, giving 800x400. A 1000x2000 bitmap is fitted by height:
                // width 600*1000/2000 = 300, giving 300x600. A square takes the height-first
                // branch.
                if(bitmap.getHeight()>h || bitmap.getWidth()>w){
                    if(bitmap.getHeight() < bitmap.getWidth()){
                        h_c = (int)(w_c*1.0*bitmap.getHeight()/bitmap.getWidth());
                        if( h_c > h){
                            h_c = h;
                            w_c = (int)(h_c*1.0*bitmap.getWidth()/bitmap.getHeight());
                        }
                    }else{
                        w_c = (int)(h_c*1.0*bitmap.getWidth()/bitmap.getHeight());
                        if(w_c>w){
                            w_c = w;
                            h_c = (int)(w_c*1.0*bitmap.getHeight()/bitmap.getWidth());
                        }
                    }
                    // If scaling runs out of memory, the unscaled decoded bitmap is delivered
                    // instead.
                    try{
                        bitmap = Bitmap.createScaledBitmap(bitmap,w_c,h_c,true);
                    }catch (OutOfMemoryError e){}
                }
                r.success(bitmap);
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    public static File getAlbumStorageDir(String albumName) {
        // From API level 8 the album sits in the shared Pictures directory; older versions use the
        // dcim folder at the external storage root.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
        return new File(Environment.getExternalStorageDirectory()+CAMERA_DIR+albumName);
    }

    public static Map.Entry<File,Integer> getCachePhoto(Context ctx,String id,int w,int h){
        File dir = new File(getPicCacheDir(ctx), id);
        if(!dir.isDirectory())return null;

        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if(name.endsWith(".jpg"))return true;
                return false;
            }
        });
        if(files.length==0)
            return null;
        Map<File,Integer> rs = new HashMap<File, Integer>();
        int max_w=0;
        for(File f:files){
            // The width is the number before the first dash of the base name, so 480-800.jpg gives
            // 480. A .jpg name whose first part is not a number throws NumberFormatException.
            int cw = Integer.valueOf(f.getName().split("\\.")[0].split("-")[0]);
            if(cw>max_w)max_w=cw;
            rs.put(f,cw);
        }
        // Only width is compared, and an exact match wins. Otherwise the widest file is returned;
        // max_w comes from the same values, so one is found whenever files is non-empty. Ties fall
        // to HashMap iteration order.
        for(Map.Entry<File,Integer> r:rs.entrySet()){
            if(r.getValue() == w) return r;
        }
        for(Map.Entry<File,Integer> r:rs.entrySet()){
            if(r.getValue() == max_w)
                return r;
        }
        return null;
    }

    public static File setCachePhotoFile(Context ctx,String id,int w,int h){
        File dir = new File(getPicCacheDir(ctx), id);
        if(!dir.isDirectory()){
            dir.mkdirs();
        }
        // Only names the file, for example 480-800.jpg for w 480 and h 800; the file itself is not
        // created.
        return new File(dir, w+"-"+h+".jpg");
    }

    public static File getPicCacheDir(Context ctx){
        File cacheDir = new File(ctx.getCacheDir(), "pic_cache");
        // A plain file named pic_cache would block the directory, so it is deleted first.
        if(cacheDir.isFile() && !cacheDir.isDirectory()) cacheDir.delete();
        if(!cacheDir.isDirectory()){
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    public static File getAlbumDir(String appCode) {
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDir = getAlbumStorageDir(appCode);
            if (storageDir != null) {
                // mkdirs also returns false when the directory already exists, so the exists check
                // separates that case from a real failure. A real failure returns null, as does
                // unmounted storage.
                if (! storageDir.mkdirs()) {
                    if (! storageDir.exists()){
                        Log.d("CameraSample", "failed to create directory");
                        return null;
                    }
                }
            }

        } else {
            Log.v("getAlbumDir", "External storage is not mounted READ/WRITE.");
        }

        return storageDir;
    }

    public static String getPhotoFilename(String appCode,File file){
        Matcher m = cameraPattern.matcher(file.getName());
        if(m.find())
            return m.group(1);
        return null;
    }

    public static File setUpPhotoFile(String appCode,String name) {
        // A null name gives IMG_capture.jpg, which getPhotoFilename cannot match; 123 gives
        // IMG_capture_123.jpg. If getAlbumDir returns null, the File constructor ignores the null
        // parent and the result is a bare relative name.
        return new File(getAlbumDir(appCode), cameraPrefix+(name==null?"":"_"+name)+JPEG_FILE_SUFFIX);
    }
}
