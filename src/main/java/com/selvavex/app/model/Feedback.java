/*
 * Collects a feedback type and free-text content, carries them across Parcels, and posts them to
 * the server's JSON endpoint. Callers set a type from Types, then either set the content whole or
 * build it with repeated put calls, and then call upload with a callback. On a network failure an
 * alert is shown before the callback's failure method runs.
 */
package com.selvavex.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.devspark.appmsg.AppMsg;
import com.selvavex.app.R;
import com.selvavex.app.util.Session;
import com.selvavex.app.util.SlidingActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class Feedback implements Parcelable {
	private SlidingActivity ctx;
	/**
	 * Taken from the activity at construction; the Parcel constructor leaves this field and ctx
	 * unset, so only instances built from an activity hold them.
	 */
	private Session session;

	private String type;
	private String content;

	public Feedback(SlidingActivity ctx) {
		this.ctx = ctx;
		this.session = this.ctx.getSession();
	}

	public Feedback(Parcel in) {
		this.type = in.readString();
		this.content = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.type);
		out.writeString(this.content);
	}

	public static interface UploadCallback {
		public void success(String res);

		public void failure(Throwable error, String content);
	}

	public void upload(final UploadCallback callback) {
		String url = ctx.getString(R.string.feedback_url) + ".json";

		RequestParams params = new RequestParams();
		params.put("authenticity_token",
				session.get("authenticity_token"));
		// Type and content are sent as feedback[type] and feedback[content], beside the session's
		// authenticity token.
		params.put("feedback[type]", this.type);
		params.put("feedback[content]", this.content);

		this.session.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String responseBody) {
				callback.success(responseBody);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				AppMsg.makeText(ctx, R.string.feedback_upload_failed_network,
						AppMsg.STYLE_ALERT).show();
				callback.failure(error, content);
			}
		});
	}

	public static enum Types {
		feedback, teacher, paper
	}

	public String type() {
		return type;
	}

	public void setType(Types type) {
		this.type = type.toString();
	}

	public String content() {
		return content;
	}

	public void setContent(CharSequence content) {
		this.content = content.toString();
	}

	/**
	 * Appends a labelled line to the content. Starting from null content, put("Grade", "5") then
	 * put("Class", "2") gives "Grade: 5\nClass: 2\n".
	 */
	public void put(String name, CharSequence content) {
		if (this.content == null) {
			this.content = "";
		}
		this.content += name + ": " + content + "\n";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Feedback> CREATOR = new Creator<Feedback>() {
		public Feedback createFromParcel(Parcel in) {
			return new Feedback(in);
		}

		public Feedback[] newArray(int size) {
			return new Feedback[size];
		}
	};
}
