/*
 * Helper contract shared by the activity and fragment bases, so screen code reaches the Session,
 * private preferences, screen width and strings the same way in either.
 */
package com.selvavex.app.util;

import android.app.Activity;
import android.content.SharedPreferences;

public interface SessionInterface {
	public int px2dp(int px);
	public int getWidth();
	public Session getSession();
	public SharedPreferences getSharedPreferences(String tag);
	public Activity getContext();
	public String getResString(int id);
}
