/*
 * Flattens a JSON object into a string map and reads the Wi-Fi MAC address.
 */
package com.selvavex.app.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetUtil {
	public static Map<String,String> json2map(JSONObject json) throws JSONException {
		Map<String,String> data = new HashMap<String, String>();
        for(Iterator<?> iter = json.keys(); iter.hasNext();){
            String key = iter.next().toString();
            // Each value becomes its toString form: nested objects and arrays turn into JSON text,
            // and JSON null becomes the text null.
            data.put(key, json.get(key).toString());
        }
		return data;
	}

	public static String getMacAddress(Context context){
		WifiManager wimanager=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		String macAddress= wimanager.getConnectionInfo().getMacAddress();
		// A null address is logged and returned unchanged to the caller.
		if (macAddress == null) {
			Log.d("NetUtil","Device don't have mac address or wi-fi is disabled");
		}
		return macAddress;
	}
}
