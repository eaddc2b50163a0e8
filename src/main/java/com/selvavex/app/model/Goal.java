/*
 * Models a goal decoded from server JSON, with its metadata, an optional picture and its services,
 * and carries it across Parcels. The static loads first replays a response cached in
 * SharedPreferences for the given start index. It then fetches the list for a type and start
 * index, and passes the parsed array to the callback again only when the fresh response differs
 * from the cache, which it then replaces. The nested Picture builds resized image URLs through the
 * server's gridfs path.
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

public class Goal implements Parcelable {
	public static final String TAG = "MODEL_GOAL";

	private String id;
	private String code;
	private String name;
	private String description;
	private int cardCount;
	private Picture picture;
	private Service[] services;

	public Goal(String json) {
		this(new JSON(json));
	}

	public Goal(JSON goal) {
		this.id = goal.getString("_id");
		this.code = goal.getString("code");
		this.name = goal.getString("name");
		this.description = goal.getString("description");
		this.cardCount = goal.getInt("card_count");
		// A picture is created only when the pic string is longer than three characters; otherwise
		// picture stays null. Its id joins the goal id with the URI-encoded update time, so an
		// edited goal gets a new picture id.
		if (goal.getString("pic").length() > 3) {
			this.picture = new Picture();
			this.picture.setId(goal.getString("_id")
					+ Uri.encode(goal.getString("updated_at")));
			this.picture.setSrc(goal.getString("pic"));
		}
		JSON.Array services = goal.getJSONArray("services");
		this.services = new Service[services.length()];
		for (int i = 0; i < services.length(); i++) {
			this.services[i] = new Service(services.getJSON(i));
		}
	}

	public Goal(Parcel in) {
		this.id = in.readString();
		this.code = in.readString();
		this.name = in.readString();
		this.description = in.readString();
		this.cardCount = in.readInt();
		// Fields are read in the same order writeToParcel writes them; changing the order on
		// either side breaks unparcelling.
		this.picture = in.readParcelable(Picture.class.getClassLoader());
		Parcelable[] parcels = in.readParcelableArray(Service.class
				.getClassLoader());
		// readParcelableArray returns Parcelable[], so its contents are copied into a Service[] of
		// the same length.
		this.services = Arrays.copyOf(parcels, parcels.length, Service[].class);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.id);
		out.writeString(this.code);
		out.writeString(this.name);
		out.writeString(this.description);
		out.writeInt(this.cardCount);
		out.writeParcelable(this.picture, flags);
		out.writeParcelableArray(this.services, flags);
	}

	public static interface LoadsCallback {
		public void success(Goal[] goals);

		public void onFailure(Throwable error, String content);
	}

	/**
	 * Parses each element of the array into a Goal and reports all of them in one success call;
	 * ctx is not used here.
	 */
	private static void loads(SessionInterface ctx, final JSON.Array arr,
			final LoadsCallback callback) {
		Goal[] goals = new Goal[arr.length()];
		for (int i = 0; i < arr.length(); i++) {
			goals[i] = new Goal(arr.getJSON(i));
		}
		callback.success(goals);
	}

	public static enum Type {
		MATH, TRAVEL
	}

	public static void loads(final SessionInterface ctx, Type type,
			String start, final LoadsCallback callback) {

		// Each start index has its own preferences file, named TAG plus start, and the response is
		// stored there under the key TAG.
		final SharedPreferences sp = ctx.getSharedPreferences(TAG + start);
		final String spRes = sp.getString(TAG, null);

		// With a cached response the callback gets success right away, and it may get success a
		// second time when a different response arrives.
		if (spRes != null) {
			loads(ctx, new JSON.Array(spRes), callback);
		}

		String url = ctx.getResString(R.string.goal_url) + "?index="
				+ start;
		url += "&type=" + type;
		ctx.getSession().get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String res) {
				// An identical response skips both the callback and the cache write, so unchanged
				// data is not reported twice.
				if (spRes == null || !spRes.equals(res)) {
					loads(ctx, new JSON.Array(res), callback);
					sp.edit().putString(TAG, res).commit();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				error.printStackTrace();
				AppMsg.makeText(ctx.getContext(), R.string.goal_failed_network,
						AppMsg.STYLE_ALERT).show();
				// On failure an alert is shown and onFailure runs, even if cached goals were
				// already delivered.
				callback.onFailure(error, content);
			}
		});
	}

	public String id() {
		return id;
	}

	public String code() {
		return code;
	}

	public String name() {
		return name;
	}

	public String description() {
		return description;
	}

	public int cardCount() {
		return cardCount;
	}

	public Picture picture() {
		return picture;
	}

	public Service[] services() {
		return this.services;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Goal> CREATOR = new Creator<Goal>() {
		public Goal createFromParcel(Parcel in) {
			return new Goal(in);
		}

		public Goal[] newArray(int size) {
			return new Goal[size];
		}
	};

	public static class Picture extends Photograph implements Parcelable {
		public Picture() {
		}

		public Picture(Parcel in) {
			super(in);
		}

		@Override
		public String src(Context ctx, int w, int h) {
			// With no source, no URL is built. A src of a/b.png at 100 by 50 gives the root
			// followed by /app/gridfs/?w=100&h=50&src=a%2Fb.png.
			if (this.src == null || this.src.equals(""))
				return null;

			return ctx.getResources().getString(R.string.selvavex_url_root)
					+ "/app/gridfs/?w=" + w + "&h=" + h + "&src="
					+ Uri.encode(this.src);
		}

		@Override
		public String uploadUrl(Context context) {
			// Goal pictures have no upload address.
			return null;
		}

		public static final Creator<Picture> CREATOR = new Creator<Picture>() {
			public Picture createFromParcel(Parcel in) {
				return new Picture(in);
			}

			public Picture[] newArray(int size) {
				return new Picture[size];
			}
		};
	}
}
