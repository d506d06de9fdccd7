/*
 * Collects key/value arguments in a shared table and, on sendLog, sends them with an event name
 * and time as one JSON string through PatcherManager. Arguments added before a call belong to that
 * event alone, since the table is cleared afterwards.
 */
package kr.co.sysavan;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import kr.co.sysavan.sspatcher.PatcherContext;
import kr.co.sysavan.sspatcher.DeviceIdHelper;
import kr.co.sysavan.sspatcher.PatcherManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SSGameWebLog {

	private static Hashtable<String, String>  mMapLogs = new Hashtable<String, String>();

	public static void addLogArgs(String key,String value){
		// Hashtable rejects null keys and values with a NullPointerException; a repeated key
		// replaces the earlier value.
		mMapLogs.put(key, value);
	}

	public static void sendLog(String event) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("event", event);
			jo.put("time", PatcherManager.getCurrentTime());
									
			if (!mMapLogs.isEmpty() ){
	            Iterator<Entry<String, String>> it = mMapLogs.entrySet().iterator();
	            while(it.hasNext()){
	               Map.Entry<String, String> entry = it.next();
					// Added after event and time, so an argument named "event" or "time"
					// overwrites those fields.
					jo.put(entry.getKey(),entry.getValue());
	            }
			}
			
			PatcherManager.getInstance().sendLog(jo.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Runs after a JSONException too, so pending arguments don't carry over into the next
		// event.
		mMapLogs.clear();
	}

	public static String getDeviceID(){
		return DeviceIdHelper.getDeviceId(PatcherContext.getContext());
	}
}
