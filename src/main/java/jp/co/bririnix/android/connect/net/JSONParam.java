/*
 * Wraps one parsed JSON object and reads values from it by key, returning null, 0 or -1 instead of
 * throwing when the text, key or array element is missing.
 */
package jp.co.bririnix.android.connect.net;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParam {
	private JSONObject rootObject = null;
	public JSONParam(){
		
	}
	public JSONParam(String param){
		setParam(param);
	}
	public JSONParam(JSONObject object){
		rootObject = object;
	}
	/**
	 * The old object is dropped before parsing, so on malformed text rootObject is left null and
	 * false is returned.
	 */
	public boolean setParam(String param){
		boolean ret = false;
		try {
			if(rootObject!=null){
				rootObject = null;
			}
			rootObject = new JSONObject(param);
			ret = true;
		} catch (JSONException e) {}
		return ret;
	}
	public JSONObject getJSONObject(String code){
		JSONObject object = null;
		if(rootObject!=null){
			try {
				object = rootObject.getJSONObject(code);
			} catch (JSONException e) {}
		}
		return object;
	}
	private String getJSONParam(String key){
		return getJSONParam(rootObject, key);
	}
	private String getJSONParam(JSONObject object, String key){
		String text = null;
		if(object != null) {
			try {
				text = object.getString(key);
			} catch (JSONException e) {text = null;}
		}
		return text;
	}
	/**
	 * Reads the value as a string, then parses it: "42" gives 42, while a missing key, a null root
	 * or "abc" gives 0.
	 */
	public int getResponseInteger(String code){
		int ret = 0;
		String param = getJSONParam(rootObject, code);
		try {
			ret = Integer.parseInt(param);
		} catch (Exception e) {}
		return ret;
	}
	public String getResponseData(String code){
		return getJSONParam(rootObject, code);
	}
	/**
	 * A missing array, an out-of-range index or a null root leaves object null, so the lookup
	 * below returns null.
	 */
	public String getResponseData(String arrayName, int index, String code){
		JSONObject object = null;
		if(rootObject!=null){
			try {
				object = rootObject.getJSONArray(arrayName).getJSONObject(index);
			} catch (JSONException e) {}
		}
		return getJSONParam(object ,code);
	}
	/**
	 * -1 separates a null root or a missing array from an empty array, which gives 0.
	 */
	public int getResponseArrayLength(String arrayName){
		if(rootObject!=null){
			try {
				return rootObject.getJSONArray(arrayName).length();
			} catch (JSONException e) {}
		}
		return -1;
	}
}
