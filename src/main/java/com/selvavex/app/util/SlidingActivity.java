/*
 * Hosts one content fragment in main_content beside a sliding menu, and keeps a history of shown
 * fragments whose last entry is the current one. Menu clicks reach the subclass's click, which in
 * turn calls setContentFragment. The back key and the up button step back through the history, and
 * on the first screen a back press asks for a second press to quit. The current fragment and the
 * history are saved by class name and arguments, and onCreate rebuilds them. Subclasses list in
 * subFragments the screens where up means back.
 */
package com.selvavex.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selvavex.app.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * SlidingMenu 继承 SlidingFragmentActivity 实现左滑菜单
 * 
 * 该类实现左滑菜单的基本功能, 为菜单 Id 预留保存空间. 定义了抽象的菜单点击函数.
 * 通过该类的 setContentFragment 切换 Fragment, 更改 ActionBar 的 Title
 * 
 */
public abstract class SlidingActivity extends SlidingFragmentActivity implements SessionInterface, 
	SlidingMenu.OnOpenedListener, SlidingMenu.OnClosedListener, View.OnClickListener {
	/**
	 * Assigned in onCreate; setBehindContentView uses it, so it must be called after that.
	 */
	protected SlidingMenu sm;
	protected SlidingActivity ctx;
	protected Fragment currentFragment;
	/**
	 * Id of the menu view last acted on; it is reset to 0 whenever the content changes, so the
	 * same item works again afterwards.
	 */
	protected int currentSMenuId;
	/**
	 * Last title set through mSetTitle, restored when the menu closes.
	 */
	protected String currentTitle;
	public static final String TAG = "HistoricityActivity";
	protected Session session;
	/**
	 * Tag of the content fragment in the fragment manager, used to find and remove the previous
	 * one.
	 */
	protected final String fTag = "CurrentFragment";
	
	/**
	 * Starts true because the menu opens on first start.
	 */
	protected boolean isSmShown = true;
	/**
	 * Oldest first; revisiting a fragment moves its entry to the end instead of adding a second
	 * one.
	 */
	protected List<Fragment> history = new ArrayList<Fragment>();
	
	/**
	 * Fragment classes for which the up button goes back in history instead of toggling the menu.
	 */
	protected abstract Class<?>[] subFragments();
	public abstract String getAppCode();
	public abstract void click(View v, boolean nohistory);
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.ctx = this;
        session = new Session(this.ctx);
        
        // customize the SlidingMenu
        sm = this.getSlidingMenu();
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        sm.setOnOpenedListener(this);
        sm.setOnClosedListener(this);
        this.setSlidingActionBarEnabled(false);

        // Rebuilds the current fragment, when one was saved, and the history by class name. Each
        // class needs a public no-argument constructor. On failure the error is printed and the
        // restore stops part-way.
        if (savedInstanceState != null && savedInstanceState.getString("currentFragment") != null) {
        	try {
				Fragment f = (Fragment) Class.forName(savedInstanceState.getString("currentFragment")).newInstance();
				f.setArguments(savedInstanceState.getBundle("currentFragmentArguments"));
				// This call appends f to history, but the list rebuilt below replaces that
				// history.
				this.setContentFragment(f);
				ArrayList<String> hs_n = savedInstanceState.getStringArrayList("f_history");
				this.history = new ArrayList<Fragment>();
				for(String n : hs_n) {
					Fragment fh = (Fragment) Class.forName(n).newInstance();
					fh.setArguments(savedInstanceState.getBundle("f_history_args_" + n));
					this.history.add(fh);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
        }
        
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
	    // open the sliding menu on first start
	    if (savedInstanceState == null) {
	        // The menu library's helper reads this key and opens the menu; a restored state keeps
	        // the menu as it was.
	        savedInstanceState = new Bundle();
	        savedInstanceState.putBoolean("SlidingActivityHelper.open", true);
	    }
	    super.onPostCreate(savedInstanceState);
    }
    
	public void onSaveInstanceState(Bundle sis) {
		super.onSaveInstanceState(sis);
		if (this.currentFragment != null) {
			sis.putString("currentFragment", this.currentFragment.getClass().getName());
			sis.putBundle("currentFragmentArguments", this.currentFragment.getArguments());
		}
		ArrayList<String> hs_n = new ArrayList<String>();
		for(Fragment h : this.history) {
			String fn = h.getClass().getName();
			hs_n.add(fn);
			// Arguments are keyed by class name, so two entries of the same class share one key
			// and both come back with the later entry's arguments.
			sis.putBundle("f_history_args_" + fn, h.getArguments());
		}
		sis.putStringArrayList("f_history", hs_n);
	}
	
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		// The current fragment receives the result first, then the activity's own handling runs.
		if (this.currentFragment != null) this.currentFragment.onActivityResult(reqCode, resCode, data);
		super.onActivityResult(reqCode, resCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	// If the shown fragment is one of subFragments, up goes back one step; otherwise it
	    	// opens or closes the menu.
	    	for (Class<?> f : this.subFragments()) {
	    		if (this.currentFragment.getClass().equals(f)) {
	    			return this.setContentFragment(null, true);
	    		}
	    	}
	    	// show or hide the sliding menu
	        toggle();
	        return true;
	    default:
	    	if (item.getItemId() == R.id.action_signout) {
	    		// clear exits the process, so the super call below runs only for other items.
	    		this.ctx.getSession().clear();
	    	}
	    	return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public void onOpened() {
		// While the menu is open the title shows the app name; onClosed puts the content title
		// back.
		this.getSupportActionBar().setTitle(R.string.app_name);
		this.isSmShown = true;
	}
	
	public void onClosed() {
		if (this.currentTitle != null) {
			this.getSupportActionBar().setTitle(this.currentTitle);
		}
		this.isSmShown = false;
	}
	
	@Override
	public void onClick(View v) {
		// The menu toggles on every click, but new content loads only for a different item while
		// logged in; tapping the current item again just toggles the menu.
		sm.toggle();
		if (v.getId() != this.currentSMenuId && this.session.check()) {
			this.click(v, false);
			this.currentSMenuId = v.getId();
		}
	}
	
	@Override
	public boolean onKeyUp(int key, KeyEvent e) {
		// After the first back press on the first screen, the menu is shown about 17 ms after the
		// key is released, if it is hidden; this runs on the UI thread, and the one-shot timer
		// cancels itself.
		if (this.back_twice_quit == 1) {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
			    @Override
			    public void run() {
			        ctx.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!ctx.isSmShown) sm.showMenu();
						}
			        });
			        timer.cancel();
			    }
			}, 17L);
		}
		return super.onKeyUp(key, e);
	}
	
	/**
	 * 0 until back is pressed on the first screen, 1 while a second press would quit; any back
	 * press that navigates resets it.
	 */
	protected int back_twice_quit = 0;
	@Override 
	public boolean onKeyDown(int key, KeyEvent e) { 
	    if (key == KeyEvent.KEYCODE_BACK) { 
	        // With history [A], the first press shows the toast, sets 1 and is consumed; the next
	        // press finishes the activity, then the code below resets to 0 and finds nothing to
	        // pop.
	        if (history.size() <= 1) {
	        	if (this.back_twice_quit == 0) {
		        	Toast.makeText(this, R.string.back_twice_quit, Toast.LENGTH_SHORT).show();
		        	this.back_twice_quit += 1;
		        	return true;
	        	} else {
	        		ctx.finish();
	        	}
	        }
	        this.back_twice_quit = 0;
	        // With more than one entry, this shows the previous fragment.
	        this.setContentFragment(null, true);
	        return true; 
	    } 
	    return super.onKeyDown(key, e); 
	} 
	
	@Override
	public void setBehindContentView(int id) {
	    // When the layout already contains menu_frame, a placeholder view is passed instead of
	    // inflating id.
	    if (findViewById(R.id.menu_frame) == null) {
	        super.setBehindContentView(id);
	    } else {
	        // add a dummy view 
	        View v = new View(this);
	        super.setBehindContentView(v); 
	    }
	    
	    // customize the SlidingMenu
	    this.sm.setBehindWidthRes(R.dimen.slidingmenu_width);
	    this.sm.setFadeDegree(0f);
    }

	public void click(View v) {
		this.click(v, false);
	}
	
	@Override
	public int px2dp(int px) {
		final float scale = this.getResources().getDisplayMetrics().density;
		return (int) (px * scale + 0.5f);
	}
	
	public void setContentFragment(Fragment f) {
		this.setContentFragment(f, false);
	}
	
	public boolean setContentFragment(Fragment f, boolean back) {
		return this.setContentFragment(f, back, false);
	}
	
	/**
	 * Unless nohistory is set, a forward call moves f to the end of history, and a back call drops
	 * the last entry and shows the new last one marked isBack. Returns false only when nothing can
	 * be shown, as with a back call on one entry or fewer. Showing the current fragment again does
	 * nothing and returns true.
	 */
	public boolean setContentFragment(Fragment f, boolean back, boolean nohistory) {
		if (!nohistory) {
			if (!back) {
				for (int i = 0; i < this.history.size(); i++) {
					Fragment hf = history.get(i);
					if (hf.getClass().equals(f.getClass())) {
						Bundle hfArgs = hf.getArguments();
						Bundle fArgs = f.getArguments();
						// Bundle does not override equals, so this matches only the same Bundle
						// object or two null argument sets.
						if ((hfArgs != null && hfArgs.equals(fArgs)) || hfArgs == fArgs) {
							this.history.remove(i);
							break;
						}
					}
				}
				this.history.add(f);
			} else {
				// With one entry or fewer nothing is popped, and f stays as passed.
				if (this.history.size() > 1) {
					this.history.remove(this.history.size() - 1);
					f = this.history.get(this.history.size() - 1);
					Bundle args;
					if (f.getArguments() != null) args = f.getArguments();
					else args = new Bundle();
					// Lets the shown fragment tell that it was reached by going back.
					args.putBoolean("isBack", true);
					f.setArguments(args);
				}
			}
		}
		if (f != null) {
			if (this.currentFragment != null && this.currentFragment.equals(f)) {
				return true;
			}
			this.currentFragment = f;
			this.currentSMenuId = 0;
			// The old tagged fragment is removed in its own transaction before the replace.
			Fragment cf = this.getSupportFragmentManager().findFragmentByTag(this.fTag);
			if (cf != null) {
				this.getSupportFragmentManager().beginTransaction().remove(cf).commit();
			}
			this.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, f, this.fTag).commit();
			return true;
		}
		return false;
	}
	
	@Override
	public int getWidth() {
		return getWindowManager().getDefaultDisplay().getWidth();
	}
	
	public void mSetTitle(String title) {
		// The title is remembered so that onClosed can show it again after the menu replaced it.
		this.getSupportActionBar().setTitle(title);
		this.currentTitle = title;
		if (!this.getSupportActionBar().isShowing()) {
			this.getSupportActionBar().show();
		}
	}
	
	public void mSetTitle(int tId) {
		this.mSetTitle(this.getResources().getString(tId));
	}
	
	public void mSetTitle(int tId, String str) {
		// Shows the resource text with str appended directly, with no separator.
		this.mSetTitle(this.getResources().getString(tId) + str);
	}
	
	public void mShowSMenu() {
		this.sm.showMenu();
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
