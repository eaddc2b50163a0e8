/*
 * Keeps the signed-in user's record in the private "Session" SharedPreferences and sends the app's
 * HTTP requests through this same client, with cookies kept across launches. A login reply goes to
 * save. check and the get overloads read the stored fields back. The request helpers resolve their
 * URLs from string resources. clear ends the session by wiping all preferences and app data, then
 * schedules a relaunch of the current activity and exits the process.
 */
package com.selvavex.app.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户 Session
 * 
 * 保存登录状态的 Session 类，在 SharedPreferences 中存储一条用户信息。 
 *
 */
public class Session extends AsyncHttpClient {
	/**
	 * The activity that owns this session; every preference read and URL lookup goes through it,
	 * so it must stay valid while the session is in use.
	 */
	protected Activity ctx;
	public static final String TAG = "Session";
	/**
	 * The reply handlers of this session's requests. The library reaches a handler's callbacks
	 * through a weak reference only, so a garbage collection between a reply and its delivery on
	 * the main thread would drop the reply; these references keep the handlers.
	 */
	private final List<ResponseHandlerInterface> handlers = Collections.synchronizedList(new ArrayList<ResponseHandlerInterface>());
	
	/**
	 * The cookie store is backed by the activity's storage, so server cookies survive restarts of
	 * the app.
	 */
	public Session(Activity ctx) {
		this.ctx = ctx;
		this.setCookieStore(new PersistentCookieStore(ctx));
	}
	
	/**
	 * check and save read the keys by position, so index 0 and index 1 must stay the id and the
	 * token.
	 */
	public String[] fields() {
		return new String[]{"_id", "authenticity_token", "name", "card_id", "teacher_id"};
	}
	
	public boolean check() {
		Map<String, String> row = this.get();
		String[] fields = this.fields();
		// Logged in means both the id and the token are stored; the other three fields are not
		// checked.
		return (row.get(fields[0]) != null && row.get(fields[1]) != null);
	}
	
	public void save(JSONObject res) {
		try {
			String[] fields = this.fields();
			if (res.has(fields[0]) && res.has(fields[1])) { // 正确登录后返回 _id 和 token 两个内容
				SharedPreferences.Editor e = this.ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).edit();
				// Each of the five fields is read with getString, which throws when one is absent;
				// a reply lacking any field then reaches the catch before commit, and nothing is
				// stored.
				for (String field : this.fields()) {
					String value = res.getString(field);
					e.putString(field, value);
				}
				e.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only a stored id longer than seven characters counts: an eight-character card_id gives true,
	 * while a missing or seven-character one gives false.
	 */
	public boolean isCard() {
		String t_id = this.get("card_id");
		if (t_id != null && t_id.length() > 7) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same length rule as isCard, applied to teacher_id.
	 */
	public boolean isTeacher() {
		String t_id = this.get("teacher_id");
		if (t_id != null && t_id.length() > 7) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null when the field was never saved or has been cleared.
	 */
	public String get(String field) {
		return this.ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).getString(field, null);
	}
	
	public Map<String, String> get() {
		Map<String, String> row = new HashMap<String, String>();
		for (String field : this.fields()) {
			row.put(field, this.get(field));
		}
		return row;
	}
	
	/**
	 * res_url is a string resource id holding the full URL; the activity is passed as the request
	 * context.
	 */
	public void get(int res_url, AsyncHttpResponseHandler rh) {
		super.get(this.ctx, ctx.getResources().getString(res_url), rh);
	}

	public void get(int res_url, RequestParams p, AsyncHttpResponseHandler rh) {
		super.get(this.ctx, ctx.getResources().getString(res_url), p, rh);
	}

	public void post(int res_url, RequestParams p, AsyncHttpResponseHandler rh) {
		super.post(this.ctx, ctx.getResources().getString(res_url), p, rh);
	}

	/**
	 * Every request of this client, whether from the helpers above or from direct calls, passes
	 * through here, so its handler is held in the list before the request starts.
	 */
	@Override
	protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
			String contentType, ResponseHandlerInterface responseHandler, Context context) {
		handlers.add(responseHandler);
		return super.sendRequest(client, httpContext, uriRequest, contentType, responseHandler, context);
	}
	
	public void clear() {
		// 清除所有 SharedPrefrences
		File sharedPrefs = new File(this.ctx.getCacheDir().getParent(), "shared_prefs");
		if (sharedPrefs.exists()) {
			for (File sf : sharedPrefs.listFiles()) {
				String name = sf.getName().split(".xml")[0];
				Log.d(Session.TAG, "clear SharedPreferences: " + name);
				// Clearing through an editor empties both the stored file and the copy held in
				// memory, looked up by the file name without ".xml".
				this.ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
			}
		}
		// 清除用户数据
		this.clearApplicationData();
		
		// Relaunches the current activity class 100 ms after exit through a one-shot wall-clock
		// alarm; FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request
		// code.
		Intent mStartActivity = new Intent(this.ctx, this.ctx.getClass());
		int mPendingIntentId = 123456;
		PendingIntent mPendingIntent = PendingIntent.getActivity(this.ctx, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager mgr = (AlarmManager)this.ctx.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
		// The process ends here, so no code after a call to clear runs.
		System.exit(0);
	}
	
    public void clearApplicationData() {
    	// Deletes every entry of the data directory except lib, including the cache and
    	// shared_prefs folders.
    	File cacheDirectory = new File(this.ctx.getCacheDir().getParent());
        if (cacheDirectory.exists()) {
            for (String s : cacheDirectory.list()) if (!s.equals("lib")) deleteDir(new File(cacheDirectory, s));
        }
    }
	
    /**
     * Deletes children depth first and stops at the first one that fails, returning false; a plain
     * file is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
}
