/*
 * Models a textbook parsed from server JSON, including its knowledge points, chapters and cover
 * picture, and makes it parcelable. The JSON constructor derives certificate, version, type and an
 * optional extension by splitting the name on bullet characters. It also flags the book as new
 * when any knowledge point carries questions. `Picture` builds a resized-image URL from the stored
 * source. `Version` loads the list of textbook versions with a cache-then-network pattern through
 * the session.
 */
package com.selvavex.app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.devspark.appmsg.AppMsg;
import com.selvavex.app.R;
import com.selvavex.app.util.JSON;
import com.selvavex.app.util.Photograph;
import com.selvavex.app.util.SessionInterface;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Arrays;

public class Textbook implements Parcelable{
	private String num;
	private String name;
	private String certificate;
	private String version;
	private String type;
	/**
	 * Stays null unless the name splits into exactly four parts; `isNew` stays false unless some
	 * knowledge has questions.
	 */
	private String extend = null;
	private boolean isNew = false;
	private Picture picture;
	private Knowledge[] knowledges;
	private Chapter[] chapters;

	/**
	 * Reads in the same order `writeToParcel` writes. `readParcelableArray` returns a plain
	 * Parcelable[], so `Arrays.copyOf` copies it into correctly typed arrays, which a direct cast
	 * could not produce.
	 */
	public Textbook(Parcel in){
		Parcelable[] arr = in.readParcelableArray(Knowledge.class.getClassLoader());
		this.knowledges  = Arrays.copyOf(arr, arr.length, Knowledge[].class);
		arr = in.readParcelableArray(Chapter.class.getClassLoader());
		this.chapters    = Arrays.copyOf(arr, arr.length, Chapter[].class);

		this.num         = in.readString();
		this.name        = in.readString();
		this.certificate = in.readString();
		this.version     = in.readString();
		this.type        = in.readString();
		this.isNew       = in.readInt() == 1;
		this.extend      = in.readString();
		this.picture     = in.readParcelable(Picture.class.getClassLoader());
	}
	public static final Parcelable.Creator<Textbook> CREATOR = new Parcelable.Creator<Textbook>(){
		@Override
		public Textbook createFromParcel(Parcel source){
			return new Textbook(source);
		}
		@Override
		public Textbook[] newArray(int size){
			return new Textbook[size];
		}
	};
	public Textbook(JSON t){
		JSON.Array ks = t.getJSONArray("knowledges");
		int i;
		// Stops at the first knowledge with a non-empty "questions" array; an empty "knowledges"
		// array leaves `isNew` false.
		for (i = 0; i < ks.length(); i++){
			if (ks.getJSONObject(i).getJSONArray("questions").length() > 0){
				this.isNew = true;
				break;
			}
		}

		this.num = t.getString("num");
		this.name = t.getString("name");
		// "A•B•C•D" gives certificate A, version B, type C, extend D. "A•B•C" fills the first
		// three and leaves extend null. With fewer than three parts all four stay null; with five
		// or more, extend stays null.
		String d[] = this.name.split("\u2022");
		if (d.length == 4)
			this.extend = d[3];
		if (d.length >= 3){
			this.certificate = d[0];
			this.version     = d[1];
			this.type        = d[2];
		}
		// The picture id comes from the textbook's own "_id", and its source from "pic".
		this.picture = new Picture();
		this.picture.setId(t.getString("_id"));
		this.picture.setSrc(t.getString("pic"));

		JSON.Array arr = t.getJSONArray("knowledges");
		this.knowledges = new Knowledge[arr.length()];
		for (i = 0; i < arr.length(); i++){
			this.knowledges[i] = new Knowledge(arr.getJSONObject(i));
		}
		arr = t.getJSONArray("chapters");
		this.chapters = new Chapter[arr.length()];
		for (i = 0; i < arr.length(); i++){
			this.chapters[i] = new Chapter(arr.getJSONObject(i));
		}
	}
	public Textbook(String str){
		this(new JSON(str));
	}
	@Override
	public int describeContents(){
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags){
		// The arrays are written with flags 0 regardless of the `flags` argument, while the
		// picture receives the caller's flags.
		dest.writeParcelableArray(this.knowledges, 0);
		dest.writeParcelableArray(this.chapters, 0);

		dest.writeString(this.num);
		dest.writeString(this.name);
		dest.writeString(this.certificate);
		dest.writeString(this.version);
		dest.writeString(this.type);
		dest.writeInt(this.isNew ? 1 : 0);
		dest.writeString(this.extend);
		dest.writeParcelable(this.picture, flags);
	}

	public String getName(){
		return this.name;
	}
	public String getCertificate(){
		return this.certificate;
	}
	public String getVersion(){
		return this.version;
	}
	public String getType(){
		return this.type;
	}
	public String getExtend(){
		return this.extend;
	}
	public boolean isNew(){
		return this.isNew;
	}

	public Picture picture(){
		return this.picture;
	}
	public Knowledge[] getKnowledges(){
		return this.knowledges;
	}
	public Chapter[] getChapters(){
		return this.chapters;
	}

	public static class Picture extends Photograph implements Parcelable{
		@Override
		public String src(Context ctx, int width, int height){
			// Returns null for a null or empty source. Otherwise it builds a resize URL, e.g.
			// width 100, height 80 and src "a b" give root + "/app/gridfs/?w=100&h=80&src=a%20b".
			return this.src != null && !this.src.equals("") ?
				(ctx.getResources().getString(R.string.selvavex_url_root) +
					"/app/gridfs/?w="+width+"&h="+height+"&src="+Uri.encode(this.src)) :
				null;
		}
		@Override
		public String uploadUrl(Context ctx){
			return null;
		}
		public Picture(Parcel in){
			super(in);
		}
		public Picture(){}
		public static final Parcelable.Creator<Picture> CREATOR = new Parcelable.Creator<Picture>(){
			@Override
			public Picture createFromParcel(Parcel source){
				return new Picture(source);
			}
			@Override
			public Picture[] newArray(int size){
				return new Picture[size];
			}
		};
	}

	/**
	 * A textbook version, num and name only, fetched as a list.
	 */
	public static class Version implements Parcelable{
		public static final String TAG = "Textbooks::Version";

		private String num;
		private String name;

		public Version(Parcel in){
			this.num  = in.readString();
			this.name = in.readString();
		}
		public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>(){
			@Override
			public Version createFromParcel(Parcel source){
				return new Version(source);
			}
			@Override
			public Version[] newArray(int size){
				return new Version[size];
			}
		};
		public Version(JSON json){
			this.num  = json.getString("num");
			this.name = json.getString("name");
		}
		@Override
		public int describeContents(){
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags){
			dest.writeString(this.num);
			dest.writeString(this.name);
		}

		public String num(){
			return this.num;
		}
		public String name(){
			return this.name;
		}

		public static interface Callback{
			public void all(Version[] versions);
		}
		/**
		 * One Version per element of the JSON array body, delivered in a single callback.
		 */
		private static void loadAll(String res, Callback callback){
			JSON.Array arr = new JSON.Array(res);
			Version[] versions = new Version[arr.length()];
			for (int i = 0; i < arr.length(); i++){
				versions[i] = new Version(arr.getJSONObject(i));
			}
			callback.all(versions);
		}
		/**
		 * Like `Teacher.loads`, it delivers the cached body first if present, then fetches the
		 * list with "?versions=1" appended.
		 */
		public static void loadAll(final SessionInterface ctx, final Callback callback){
			final SharedPreferences sp = ctx.getSharedPreferences(TAG);
			String res = sp.getString("all", null);
			if (res != null)
				loadAll(res, callback);

			String url = ctx.getResString(R.string.textbook_url) + "?versions=1";
			ctx.getSession().get(url, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(int status, String res){
					// The network result is delivered again even when identical to the cached
					// body, then saved under "all".
					loadAll(res, callback);
					sp.edit().putString("all", res).commit();
				}
				@Override
				public void onFailure(Throwable err, String res){
					// Only an alert is shown; any cached list already delivered stays in effect.
					AppMsg.makeText(ctx.getContext(), R.string.province_failed_network,
						AppMsg.STYLE_ALERT).show();
				}
			});
		}
	}
}
