/*
 * Builds a one-line description of the running device (SDK, model and product, and display size
 * with the shorter side first), carries it across Parcels, and posts it to the server. The
 * SessionInterface constructor reads the description from the platform and keeps the session
 * holder that upload uses. The JSON and Parcel constructors restore only the description string.
 */
package com.selvavex.app.model;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;

import com.selvavex.app.R;
import com.selvavex.app.util.JSON;
import com.selvavex.app.util.SessionInterface;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class Device implements Parcelable {
	public static final String TAG = "MODEL_DEVICE";

	private String info;

	/**
	 * Session holder that upload uses for the URL, the token and the POST; only the
	 * SessionInterface constructor sets it.
	 */
	private SessionInterface ctx;

	public Device(JSON device) {
		info = device.getString("info");
	}

	public Device(SessionInterface ctx) {
		this.ctx = ctx;

		info = "SDK: " + Build.VERSION.SDK + ", ";
		info += "Product: " + Build.MODEL + " (" + Build.PRODUCT + "), ";

		Display display = ctx.getContext().getWindow().getWindowManager()
				.getDefaultDisplay();
		// w is the shorter side and h the longer, so orientation does not change the text: a 1920
		// by 1080 landscape display gives Display: 1080*1920.
		int w = (display.getWidth() < display.getHeight()) ? display.getWidth()
				: display.getHeight();
		int h = (display.getHeight() > display.getWidth()) ? display
				.getHeight() : display.getWidth();
		info += "Display: " + w + "*" + h;
	}

	public Device(Parcel in) {
		info = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(info);
	}

	public void upload() {
		String url = ctx.getResString(R.string.device_url);
		RequestParams params = new RequestParams();
		// The session's stored authenticity token goes with each post, beside the description
		// under device[info].
		params.put("authenticity_token", ctx.getSession().get(
				"authenticity_token"));
		params.put("device[info]", info);
		Log.d(TAG, "upload: " + params);
		// The request is asynchronous; success is ignored and failures are only logged.
		ctx.getSession().post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String responseBody) {
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Log.d(TAG, "upload, onFailure: " + content);
				error.printStackTrace();
			}
		});
	}

	public String info() {
		return info;
	}
	
	/**
	 * Two devices match when their description strings are equal.
	 */
	public boolean equals(Device device) {
		return this.info.equals(device.info);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Device> CREATOR = new Creator<Device>() {
		public Device createFromParcel(Parcel in) {
			return new Device(in);
		}

		public Device[] newArray(int size) {
			return new Device[size];
		}
	};

}
