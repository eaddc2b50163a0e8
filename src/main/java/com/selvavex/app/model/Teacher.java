/*
 * Models a teacher that can be built from the current session, from a server JSON object, or from
 * a Parcel, and loads the teacher list with a cache-then-network pattern. `loads` first delivers
 * any response cached in SharedPreferences, then fetches the list and delivers it again only if
 * the body changed, then stores it. The nested `Question` keeps a per-question "marked" flag in
 * its own preferences file. For sessions where `isTeacher()` is true, it syncs that flag with the
 * server, showing the local value first and the server value second.
 */
package com.selvavex.app.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.devspark.appmsg.AppMsg;
import com.selvavex.app.R;
import com.selvavex.app.util.JSON;
import com.selvavex.app.util.Session;
import com.selvavex.app.util.SessionInterface;
import com.selvavex.app.util.SlidingActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class Teacher implements Parcelable{
	public static final String TAG = "MODEL_TEACHER";

	/**
	 * Set only by the JSON constructor when a non-null context is given; never parcelled, so both
	 * are null on an unparcelled Teacher.
	 */
	private SessionInterface ctx;
	private Session session;

	private String id = null;
	private String name = null;
	private String title = null;
	private String mobile = null;
	private String email = null;
	private Province province = null;
	private Locality locality = null;
	private String description = null;

	/**
	 * Reads fields in exactly the order `writeToParcel` writes them; reordering either side
	 * without the other shifts every later value.
	 */
	public Teacher(Parcel in){
		this.id          = in.readString();
		this.name        = in.readString();
		this.title       = in.readString();
		this.mobile      = in.readString();
		this.email       = in.readString();
		this.province    = in.readParcelable(Province.class.getClassLoader());
		this.locality    = in.readParcelable(Locality.class.getClassLoader());
		this.description = in.readString();
	}
	public static final Parcelable.Creator<Teacher> CREATOR = new Parcelable.Creator<Teacher>(){
		@Override
		public Teacher createFromParcel(Parcel source){
			return new Teacher(source);
		}
		@Override
		public Teacher[] newArray(int size){
			return new Teacher[size];
		}
	};
	/**
	 * Either argument may be null; with both null every field stays null.
	 */
	public Teacher(SessionInterface ctx, JSON json){
		if (ctx != null){
			this.ctx   = ctx;
			this.session = this.ctx.getSession();
			// Session values are only defaults: when `json` is also given, its "_id" and "name"
			// overwrite them.
			this.id    = session.get("card_id");
			Log.d(TAG, "session.get('card_id'): " + this.id);
			this.name  = session.get("name");
		}

		if (json != null){
			this.id          = json.getString("_id");
			this.name        = json.getString("name");
			this.title       = json.getString("title");
			this.mobile      = json.getString("mobile");
			this.email       = json.getString("email");
			// Province and Locality are always constructed here, even if the nested objects are
			// absent, so null handling depends on those constructors and `JSON.getJSONObject`.
			this.setProvince(new Province(json.getJSONObject("province")));
			this.setLocality(new Locality(json.getJSONObject("locality")));
			this.description = json.getString("description");
		}
	}
	@Override
	public int describeContents(){
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeString(this.id);
		dest.writeString(this.name);
		dest.writeString(this.title);
		dest.writeString(this.mobile);
		dest.writeString(this.email);
		dest.writeParcelable(this.province, flags);
		dest.writeParcelable(this.locality, flags);
		dest.writeString(this.description);
	}

	public static interface LoadsCallback{
		public void success(Teacher[] ts);
	}
	/**
	 * Parses a JSON array body into one Teacher per element, all sharing `ctx` for session
	 * defaults, and calls back once with the whole array; an empty array yields a zero-length
	 * result.
	 */
	private static void loads(SlidingActivity ctx, String res, final LoadsCallback callback){
		JSON.Array arr = new JSON.Array(res);
		Teacher[] ts   = new Teacher[arr.length()];
		for (int i = 0; i < arr.length(); i++){
			ts[i] = new Teacher(ctx, arr.getJSON(i));
		}
		callback.success(ts);
	}
	/**
	 * The callback can fire zero, one or two times: once from the cache if present, and once more
	 * after the network only when the body differs.
	 */
	public static void loads(final SlidingActivity ctx, final LoadsCallback callback){
		final SharedPreferences sp = ctx.getSharedPreferences(TAG + "s", Context.MODE_PRIVATE);
		final String spRes = sp.getString(TAG, null);
		// The cached copy is delivered synchronously, before the request is even sent.
		if (spRes != null)
			loads(ctx, spRes, callback);

		String url = ctx.getString(R.string.teacher_url) + ".json";
		ctx.getSession().get(url, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int status, String res){
				// Avoids a redundant second callback: if the cache held "[]" and the server also
				// returns "[]", only the cached delivery happens.
				if (!res.equals(spRes))
					loads(ctx, res, callback);
				// The latest body is written back on every success, so the next call starts from
				// it.
				sp.edit().putString(TAG, res).commit();
			}
			@Override
			public void onFailure(Throwable e, String res){
				e.printStackTrace();
				AppMsg.makeText(ctx, R.string.teacher_load_failed_network,
					AppMsg.STYLE_ALERT).show();
			}
		});
	}

	public String id(){
		return this.id;
	}
	public void setId(String id){
		this.id = id;
	}
	public String name(){
		return this.name;
	}
	public void setName(String name){
		this.name = name;
	}
	public String title(){
		return this.title;
	}
	public String mobile(){
		return this.mobile;
	}
	public void setMobile(String mobile){
		this.mobile = mobile;
	}
	public String email(){
		return this.email;
	}
	public void setEmail(String email){
		this.email = email;
	}
	public Province province(){
		return this.province;
	}
	public void setProvince(Province p){
		this.province = p;
	}
	public Locality locality(){
		return this.locality;
	}
	public void setLocality(Locality l){
		this.locality = l;
	}
	public String description(){
		return this.description;
	}

	public static interface UpdateCallback{
		public void success(String res);
		public void failure(Throwable e, String res);
	}

	/**
	 * A question's "marked" flag, persisted locally per question id and, for teacher sessions,
	 * mirrored on the server.
	 */
	public static class Question{
		private boolean marked = false;

		private SharedPreferences sp;
		private String id;

		public Question(Activity ctx, String id){
			// One preferences file per question, named `TAG` plus the id, e.g. id "42" gives
			// "MODEL_TEACHER42".
			sp = ctx.getSharedPreferences(TAG + id, Context.MODE_PRIVATE);
			this.id     = id;
			this.marked = sp.getBoolean("marked", false);
		}

		/**
		 * Pushes the current local flag to the server; for non-teacher sessions nothing is sent
		 * and the flag stays local only.
		 */
		public void update(final Activity ctx, Session session){
			if (session.isTeacher()){
				String url = ctx.getString(R.string.teacher_question_url) + this.id + ".json";
				RequestParams p = new RequestParams();
				p.put("authenticity_token", session.get("authenticity_token"));
				// Sent as a POST with a "_method" override of put; the flag travels as the string
				// "true" or "false".
				p.put("_method", "put");
				p.put("question[marked]", this.marked+"");
				session.post(url, p, new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(String res){
						// A body whose "result" is false is routed to `onFailure`, so a rejected
						// update shows the same alert as a network error.
						if (!new JSON(res).getBoolean("result"))
							onFailure(new Exception(), "");
					}
					@Override
					public void onFailure(Throwable e, String res){
						e.printStackTrace();
						AppMsg.makeText(ctx, R.string.update_question_failed_network,
							AppMsg.STYLE_ALERT).show();
					}
				});
			}
		}

		public static interface LoadCallback{
			public void success(Question q);
		}
		/**
		 * Delivers the locally stored flag at once, then, for teacher sessions, the server's flag
		 * in a second callback on the same Question object.
		 */
		public static void load(final Activity ctx, Session session, final String id, final LoadCallback callback){
			final Question question = new Question(ctx, id);
			callback.success(question);
			if (session.isTeacher()){
				String url = ctx.getString(R.string.teacher_question_url) + id + ".json";
				session.get(url, new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(int status, String res){
						// `setMarked` also persists the server value, so the next local load
						// starts from it.
						question.setMarked(new JSON(res).getBoolean("marked"));
						callback.success(question);
					}
					@Override
					public void onFailure(Throwable e, String res){
						e.printStackTrace();
						AppMsg.makeText(ctx, R.string.question_failed_network,
							AppMsg.STYLE_ALERT).show();
					}
				});
			}
		}

		public String id(){
			return this.id;
		}
		public void setId(String id){
			this.id = id;
		}
		public boolean marked(){
			return this.marked;
		}
		public void setMarked(boolean marked){
			this.marked = marked;
			// Written through on each set, so `update` and later loads see the new value.
			sp.edit().putBoolean("marked", marked).commit();
		}
	}
}
