/*
 * Base for the sliding screens that host the assignment list and service list fragments. When no
 * session exists on create, it registers a guest card. The card is keyed by the Wi-Fi MAC address,
 * or by the current time when no usable address exists, and saves the returned session on success.
 */
package com.selvavex.app.act.activity;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import com.devspark.appmsg.AppMsg;
import com.selvavex.app.act.R;
import com.selvavex.app.act.fragment.AssignmentList;
import com.selvavex.app.act.fragment.ServiceList;
import com.selvavex.app.model.Card;

import java.util.Calendar;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SlidingActivity extends com.selvavex.app.util.SlidingActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 未登录时注册一个游客账号
		if (!session.check()) {
			Card card = new Card(ctx);
			card.setName(ctx.getString(R.string.guest));
			String serial = getMacAddress(ctx);
			// Fallback serial is the current time in milliseconds as a string, so each such guest
			// is distinct.
			if (null == serial) serial = Calendar.getInstance().getTimeInMillis() + "";
			card.setMobile(serial);
			// The email is derived from the same serial as the mobile field, which keeps the two
			// consistent.
			card.setEmail("guest-" + serial + "@mail.example");
			card.setPassword(UUID.randomUUID().toString());
			card.reg(new Card.UpdateCallback() {
				@Override
				public void success(String res) {
					try {
						JSONObject json = new JSONObject(res);
						// Only a JSON reply with "result" true creates the session. A false result
						// shows the sign-in alert, and unparsable JSON is only logged.
						if (json.getBoolean("result")) ctx.getSession().save(json);
						else AppMsg.makeText(ctx, R.string.signin_failure, AppMsg.STYLE_ALERT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void failure(Throwable err, String res) {
					AppMsg.makeText(ctx, R.string.signin_failure_network, AppMsg.STYLE_ALERT).show();
				}
			});
		}
	}

	@Override
	protected Class<?>[] subFragments() {
		// Fragment order here sets the order of the sliding screens.
		return new Class[] {AssignmentList.class, ServiceList.class};
	}

	private static String getMacAddress(Context context) {
		WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String macAddress = wimanager.getConnectionInfo().getMacAddress();
		// Null when Wi-Fi is disabled or the device reports no MAC, or only the fixed placeholder.
		if ("02:00:00:00:00:00".equals(macAddress)) macAddress = null;
		if (null == macAddress) Log.d(TAG, "Device don't have mac address or wi-fi is disabled");
		return macAddress;
	}
}
