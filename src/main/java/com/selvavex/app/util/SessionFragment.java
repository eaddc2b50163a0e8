/*
 * Fragment base that gets its Session and helpers from its host SlidingActivity, so all fragments
 * of one host share that host's Session.
 */
package com.selvavex.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Session (登录状态) Fragment
 * 
 * 该类 Fragment 通过所属的 SlidingActivity 提供 Session 及相关辅助方法.
 * 
 */
public abstract class SessionFragment extends SherlockFragment implements SessionInterface {
	protected SlidingActivity ctx;
	public static final String TAG = "SessionFragment";

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The host is cast to SlidingActivity, which throws under any other host; the helpers
        // below read ctx, so they work only after onViewCreated.
        this.ctx = (SlidingActivity) getActivity();
    }
	
	@Override
	public int px2dp(int px) {
		// Uses the fragment's own resources, so the fragment must be attached; it rounds the same
		// way as the activity version.
		final float scale = this.getResources().getDisplayMetrics().density;
		return (int) (px * scale + 0.5f);
	}
	
	@Override
	public int getWidth() {
		return ctx.getWindowManager().getDefaultDisplay().getWidth();
	}
	
	@Override
	public Session getSession() {
		return ctx.getSession();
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
