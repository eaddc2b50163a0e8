/*
 * Checks a server for a newer build of an installed package, downloads the APK and hands it to the
 * system package installer. UpdateManager binds to check and download widgets in the host
 * activity. Its check button runs an HTTP request whose JSON is compared against the installed
 * versionCode, and a confirm dialog then starts a background download thread that reports progress
 * and completion to the UI through a Handler. The server map saved by isUpdate is shared state
 * that the download thread and installApk read later. On completion the manager starts an activity
 * with the file path, and APKInstallActivity either opens the installer with it or, without a
 * path, falls back to the main activity.
 */
package com.selvavex.app.act.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.devspark.appmsg.AppMsg;
import com.selvavex.app.act.R;
import com.selvavex.app.util.NetUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * APK安装Activity
 */
public abstract class APKInstallActivity extends Activity {

	/**
	 * Activity started instead of the installer when the intent carries no APK path.
	 */
	public abstract Class<?> mainActivity();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.apk_installing);
        
        // The path arrives under the "apkfile" key, as installApk sends it; without it there is
        // nothing to install, so this activity redirects to the main screen and finishes.
        String apkfile = this.getIntent().getStringExtra("apkfile");
        if (apkfile == null) {
            startActivity(new Intent(APKInstallActivity.this, mainActivity()));
            finish();
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + apkfile), "application/vnd.android.package-archive");
        startActivity(i);
	}
	
	/**
	 * Drives the update widgets of the sliding menu in the given activity, which must already
	 * contain every referenced view, since the constructor dereferences the check button at once.
	 */
	public static class UpdateManager {
		public static final String TAG = "UpdateManager";
		/* 保存解析的更新信息 */
		Map<String, String> mHashMap;
		/* 下载保存路径 */
		private String mSavePath;
		/* 记录进度条数量 */
		private int progress;
		/* 是否取消更新 */
		private boolean cancelUpdate = false;
		Activity ctx;

		/**
		 * Routes download-thread messages by the "process" int in their Bundle: DOWNLOAD moves the
		 * progress bar, and DOWNLOAD_FINISH resets the widgets and starts installation.
		 */
		private static class UpdateProcess extends Handler {
			private UpdateManager um;
			private Class<?> apkInstallActClass;
			
			public UpdateProcess(UpdateManager um, Class<?> apkInstallActClass) {
				this.um = um;
				this.apkInstallActClass = apkInstallActClass;
			}
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				switch (data.getInt("process")) {
				case DOWNLOAD:
					um.setProgress(data.getInt("progress"));
					break;
				case DOWNLOAD_FINISH:
					// 下载完成后清除所有下载信息，执行安装提示
					um.onDownloadDone();
					um.installApk(apkInstallActClass);
					break;
				default:
					break;
				}
			}
		};
		
		private String url;
		String packageName;
		
		public UpdateManager(Activity ctx, String url, String packageName, Class<?> apkInstallActClass) {
			this.ctx = ctx;
			this.url = url;
			this.packageName = packageName;
			
			check_wrap = ctx.findViewById(R.id.sliding_menu_updatecheck_wrap);
			check_pgb = ctx.findViewById(R.id.sliding_menu_updatecheck_pgb);
			check_btn = ((Button) ctx.findViewById(R.id.sliding_menu_updatecheck_btn));
			// Keeps the button's original left icon so it can be restored after the blank
			// placeholder shown while a check runs.
			check_btn_img = check_btn.getCompoundDrawables()[0];
			check_btn_img_blank = ctx.getResources().getDrawable(R.drawable.ic_blank);
			
			download_wrap = ctx.findViewById(R.id.sliding_menu_updatedownload_wrap);
			download_pgb = ((ProgressBar) ctx.findViewById(R.id.sliding_menu_updatedownload_pgb));
			download_btn = ((Button) ctx.findViewById(R.id.sliding_menu_updatedownload_btn));
			
			// Starts in the check state: button row shown, spinner hidden, download row hidden
			// until an update is accepted.
			check_wrap.setVisibility(View.VISIBLE);
			check_pgb.setVisibility(View.GONE);
			check_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkUpdate(true);
				}
			});
			
			download_wrap.setVisibility(View.GONE);
			download_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			
			// The no-argument Handler constructor binds to the looper of the thread building this
			// manager, so messages from the download thread are handled there, where views may be
			// touched.
			mHandler = new UpdateProcess(this, apkInstallActClass);
		}
		
		/* 更新进度提示 */
		private static final int DOWNLOAD = 1;
		/* 更新安装完成提示 */
		private static final int DOWNLOAD_FINISH = 2;
		private Handler mHandler;
		
		public void setProgress(int progress) {
			download_pgb.setProgress(progress);
		}
		
		View check_pgb;
		Button check_btn;
		Drawable check_btn_img;
		private Drawable check_btn_img_blank;
		private View check_wrap;
		private View download_wrap;
		private Button download_btn;
		private ProgressBar download_pgb;
		/**
		 * tip decides whether a "no update" notice appears; the button stays disabled with the
		 * spinner shown until a result arrives, so repeated taps cannot start overlapping checks.
		 */
		public void checkUpdate(final boolean tip) {
			check_btn.setEnabled(false);
			check_btn.setCompoundDrawablesWithIntrinsicBounds(check_btn_img_blank, null, null, null);
			check_pgb.setVisibility(View.VISIBLE);
			AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
				@Override
				protected String doInBackground(String... urls) {
					// The HTTP client is itself asynchronous, so doInBackground only starts the
					// request and returns null at once; results come back through publishProgress,
					// which AsyncTask delivers to onProgressUpdate on the UI thread.
					new AsyncHttpClient().get(urls[0], new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String res) {
							try {
								// Progress code 0 means the server version is newer and -1 means
								// it is not; e.g. server "version" 12 against installed 11
								// publishes 0.
								if (isUpdate(NetUtil.json2map(new JSONObject(res)), packageName)) {
									publishProgress(0);
								} else {
									publishProgress(-1);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// Malformed JSON is reported the same way as a network failure.
								onFailure(e, res);
							}
		                }
					    @Override
						public void onFailure(Throwable error, String res) {
							// This handler was made on a thread with no looper, so it is called there.
							ctx.runOnUiThread(new Runnable() {
								public void run() {
									AppMsg.makeText(ctx, R.string.soft_update_failure_network, AppMsg.STYLE_ALERT).show();
									check_pgb.setVisibility(View.GONE);
									check_btn.setCompoundDrawablesWithIntrinsicBounds(check_btn_img, null, null, null);
									check_btn.setEnabled(true);
								}
							});
					    }
					});
					return null;
				}

				@Override
				protected void onProgressUpdate(Integer... progress) {
					// Any code other than 0 takes the no-update path and restores the button.
					switch (progress[0]) {
						case 0:
							showNoticeDialog();
							break;
						default:
			    			if (tip) {
			    				AppMsg.makeText(ctx, R.string.soft_update_no, AppMsg.STYLE_INFO).show();
			    			}
			    			check_pgb.setVisibility(View.GONE);
							check_btn.setCompoundDrawablesWithIntrinsicBounds(check_btn_img, null, null, null);
			    			check_btn.setEnabled(true);
							break;
					}
				}
				
				@Override
				protected void onPostExecute(String str) {
				}
			};
			task.execute(url);
		}
	    
	    /**
	     * Also stores the parsed map for the later download; Integer.valueOf throws
	     * NumberFormatException when "version" is absent or not numeric.
	     */
	    final boolean isUpdate(Map<String, String> mHashMap, String packageName){
	        int versionCode = getVersionCode(packageName);
	    	this.mHashMap = mHashMap;
	    	int serviceCode = Integer.valueOf(mHashMap.get("version"));
	    	Log.d(TAG, "!!! serviceCode: " + serviceCode + ", versionCode: " + versionCode);
	    	return serviceCode > versionCode;
	    }
	    
	    private int getVersionCode(String packageName){	
	    	int versionCode = 0;
	    	try {	
	    		// A missing package leaves the code at 0, so any positive server version counts as
	    		// newer.
	    		versionCode = ctx.getPackageManager().getPackageInfo(packageName, 0).versionCode;	
	    	} catch (PackageManager.NameNotFoundException e) {	
	    		e.printStackTrace();	
	    	}	
	    	return versionCode;	
	    }
	    
	    /**
	     * Confirming dismisses this dialog and starts the download; declining only dismisses it.
	     */
	    final void showNoticeDialog(){
	    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);   //创建对话框
	    	builder.setTitle(R.string.soft_update_title);
	    	builder.setMessage(R.string.soft_update_info);
	    	builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() { //更新
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                    showDownloadDialog();
	                }
	            });
	    	builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() { //稍后
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }
	            });
	    	Dialog noticeDialog = builder.create();
	    	// Runs on every dismissal, whichever way the dialog closed, marking the button with
	    	// the accept icon and "has new" text; tapping it runs the check again.
	    	noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() { //当对话窗口取消时

				@Override
				public void onDismiss(DialogInterface dialog) {
	    			check_pgb.setVisibility(View.GONE);
					check_btn.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.ic_accept), null, null, null);
	    			check_btn.setEnabled(true);
	    			check_btn.setText(ctx.getString(R.string.soft_update_has_new));
				}
	    	});
	    	noticeDialog.show();//显示对话框
	    }
	    
	    /**
	     * Shows no dialog: the download starts on its own thread and the menu swaps the check row
	     * for the download row, reset to 0.
	     */
	    final void showDownloadDialog(){
	    	downloadApk();//执行更新
	    	check_wrap.setVisibility(View.GONE);
	    	download_wrap.setVisibility(View.VISIBLE);
	    	download_pgb.setProgress(0);
	    }
	    
	    private void downloadApk() {
			new downloadApkThread().start();//开线程下载
		}

	    /**
	     * Runs off the UI thread, so it never touches views directly and reports only through
	     * mHandler messages or onDownloadFailed.
	     */
	    private class downloadApkThread extends Thread {
			@Override
			public void run() {
				try {
					//判断SD卡是否存在，并且是否具有读写权限
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						//获得存储卡的路径
						String sdpath = Environment.getExternalStorageDirectory() + "/";
						// mSavePath is set here, before resolveApkFile and installApk read it;
						// without mounted external storage the thread ends without sending any
						// message.
						mSavePath = sdpath + "download";
						File apkFile = resolveApkFile();
						if (apkFile == null) {
							// A name that would leave the download directory becomes an
							// IOException so it shares the failure path.
							throw new IOException("Invalid file name: " + mHashMap.get("name"));
						}
						URL url = new URL(mHashMap.get("url"));
						//创建连接
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.connect();
						//获取文件大小
						int length = conn.getContentLength();
						//创建输入流
						InputStream is = conn.getInputStream();

						File file = new File(mSavePath);
						//判断文件目录是否存在
						if (!file.exists()) {
							// mkdir creates only the last directory level.
							file.mkdir();
						}
						FileOutputStream fos = new FileOutputStream(apkFile);
						int count = 0;
						//缓存
						byte buf[] = new byte[1024];
						//写入到文件中
						do {
							// Each pass reads up to 1024 bytes; read returns -1 at end of stream.
							int numread = is.read(buf);
							// With a 2048-byte length, the first full read gives 1024 / 2048 * 100
							// = 50. The end-of-stream -1 is added as well, and a progress message
							// is still sent for that pass before the check below.
							count += numread;
							//计算进度条位置
							progress = (int) (((float) count / length) * 100);
							//更新进度
				    		Bundle data = new Bundle();
				    		data.putInt("process", DOWNLOAD);
				    		data.putInt("progress", progress);
				    		Message msg = new Message();
				    		msg.setData(data);
				    		mHandler.sendMessage(msg);
							// A non-positive read queues DOWNLOAD_FINISH and leaves the loop; the
							// handler then resets the widgets and installs.
							if (numread <= 0) {	
				    			//下载完成通知安装
				    			Bundle data1 = new Bundle();
				    			data1.putInt("process", DOWNLOAD_FINISH);
				    			Message msg1 = new Message();
				    			msg1.setData(data1);
				    			mHandler.sendMessage(msg1);
								break;
							}
							fos.write(buf, 0, numread);
						} while (!cancelUpdate);//取消更新时停止下载
						fos.close();
						is.close();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					onDownloadFailed();
				} catch (IOException e) {
					e.printStackTrace();
					onDownloadFailed();
				}
			}
		};
	    
	    /**
	     * Returns the menu to the check row with the original icon and the update title as text;
	     * it touches views, so it runs from the handler or through onDownloadFailed's UI-thread
	     * post.
	     */
	    private void onDownloadDone() {
	    	download_wrap.setVisibility(View.GONE);
            download_pgb.setVisibility(View.GONE);
	    	check_wrap.setVisibility(View.VISIBLE);
			check_pgb.setVisibility(View.GONE);
			check_btn.setCompoundDrawablesWithIntrinsicBounds(check_btn_img, null, null, null);
	    	check_btn.setText(ctx.getString(R.string.soft_update_title));
	    	check_btn.setEnabled(true);
	    }
	    
	    private void onDownloadFailed() {
	    	// Called from the download thread, so the reset and alert are posted to the UI thread.
	    	ctx.runOnUiThread(new Runnable() {
	    		public void run() {
	    			onDownloadDone();
	    			AppMsg.makeText(ctx, R.string.soft_update_failure_network, AppMsg.STYLE_ALERT).show();
	    		}
	    	});
	    }
	    
	    /**
	     * Keeps the server-supplied name inside mSavePath by comparing canonical paths: with save
	     * path /sdcard/download, "app.apk" gives /sdcard/download/app.apk and passes, while
	     * "../app.apk" resolves to /sdcard/app.apk and yields null. The appended separator also
	     * rejects a sibling such as /sdcard/download2, and an I/O error while resolving yields
	     * null.
	     */
	    private File resolveApkFile() {
	    	File dir = new File(mSavePath);
	    	File f = new File(dir, mHashMap.get("name"));
	    	try {
	    		if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
	    			return null;
	    		}
	    	} catch (IOException e) {
	    		return null;
	    	}
	    	return f;
	    }
	    
	    /**
	     * Resolves the same file the thread wrote and passes its path as "apkfile" to the given
	     * activity class; a missing or rejected file skips installation without notice.
	     */
	    private void installApk(Class<?> apkInstallActClass) {
	    	File apkfile = resolveApkFile();
	    	if (apkfile == null || !apkfile.exists()) {
	    		return;
	    	}
	    	Intent intent = new Intent(ctx, apkInstallActClass);
	    	intent.putExtra("apkfile", apkfile.toString());
	    	ctx.startActivity(intent);
	    }
	}
}
