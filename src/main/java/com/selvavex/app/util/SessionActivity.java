/*
 * Base activity that owns a Session for its screen and provides the SessionInterface helpers; the
 * action bar's up button simply finishes the activity.
 */
package com.selvavex.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class SessionActivity extends SherlockFragmentActivity implements SessionInterface {

	protected SessionActivity ctx;
	protected Session session;
	public static final String TAG = "SessionActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.ctx = this;
        // The session is created only in onCreate, so getSession returns null before then.
        this.session = new Session(this.ctx);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // Up ends this activity and returns to whatever started it.
	    case android.R.id.home:
	    	this.finish();
	    	return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public int px2dp(int px) {
		// Multiplies by the screen density and rounds to the nearest int: 11 at density 1.5 gives
		// 16.5 + 0.5 = 17.
		final float scale = this.getResources().getDisplayMetrics().density;
		return (int) (px * scale + 0.5f);
	}
	
	@Override
	public int getWidth() {
		return getWindowManager().getDefaultDisplay().getWidth();
	}
	
	@Override
	public Session getSession() {
		return session;
	}
	
	@Override
	public SharedPreferences getSharedPreferences(String tag) {
		return this.ctx.getSharedPreferences(tag, Context.MODE_PRIVATE);
	}
	
	@Override
	public Activity getContext() {
		return this.ctx;
	}
	
	@Override
	public String getResString(int id) {
		return this.ctx.getString(id);
	}
}
