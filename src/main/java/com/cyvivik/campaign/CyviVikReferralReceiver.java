/*
 * Handles the Play Store install-referrer broadcast. It parses the referrer query string and
 * merges it with the manifest app key, the Android ID and the telephony device id into a JSON
 * object. That object is then posted from a background thread through HttpTool. Any failure along
 * the way drops the referral silently.
 */
package com.cyvivik.campaign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CyviVikReferralReceiver extends BroadcastReceiver {
    /**
     * setData reads these keys by index, so their order fixes which JSON field gets which value;
     * indexes 1 to 6 come from the referrer, the others from the manifest and the device.
     */
    public static final String[] EXPECTED_PARAMETERS = { "app_id", "utm_source", "utm_medium", "utm_term", "utm_content", "utm_campaign", "utm_staff", "device_id", "imei_id" };

    public void onReceive(Context context, Intent intent) {
        String mDeviceID=Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String appid = readMetaDataFromApplication(context);
        TelephonyManager mTm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mImei = mTm.getDeviceId(); 
        Map<String,String> referralParams = new HashMap<String, String>();
        try {
            if (intent != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                String referrerString = intent.getStringExtra("referrer");
                if (referrerString != null) {
                    // The whole string is decoded before splitting, so
                    // "utm_source%3Da%26utm_medium" becomes "utm_source=a&utm_medium", giving
                    // utm_source=a and utm_medium with an empty value.
                    String referral = URLDecoder.decode(referrerString, "UTF-8");
                    String[] params = referral.split("&");
                    for (String param : params) {
                        String[] parts = param.split("=");
                        referralParams.put(parts[0],parts.length>1?parts[1]:"");
                    }
                    final String json_data = setData(referralParams, appid, mDeviceID, mImei).toString();
				    // The post runs on its own thread because network I/O is not allowed on the
				    // main thread, where onReceive runs.
				    new Thread(new Runnable() {
				        @Override
				        public void run() {
				        	HttpTool httpTool = new HttpTool();
				        	httpTool.sendPostData2Internet(json_data);
				        }
				    }).start();
                }
            }
        } catch (Exception e) {
        }
    }
    
 
    private JSONObject setData(Map<String, String> map,String app_id,String mDeviceID,String mImei) {
    	JSONObject editData = new JSONObject();  
    	try{
    		editData.put(EXPECTED_PARAMETERS[0], app_id);
    		// Keys absent from the referrer give null, and JSONObject.put with a null value
    		// removes the key, so missing UTM fields are left out of the JSON.
    		editData.put(EXPECTED_PARAMETERS[1], map.get(EXPECTED_PARAMETERS[1]));  
    		editData.put(EXPECTED_PARAMETERS[2], map.get(EXPECTED_PARAMETERS[2]));  
    		editData.put(EXPECTED_PARAMETERS[3], map.get(EXPECTED_PARAMETERS[3]));  
    		editData.put(EXPECTED_PARAMETERS[4], map.get(EXPECTED_PARAMETERS[4]));  
    		editData.put(EXPECTED_PARAMETERS[5], map.get(EXPECTED_PARAMETERS[5]));  
    		editData.put(EXPECTED_PARAMETERS[6], map.get(EXPECTED_PARAMETERS[6]));
    		editData.put(EXPECTED_PARAMETERS[7], mDeviceID);
    		editData.put(EXPECTED_PARAMETERS[8], mImei);
		}catch(JSONException e){
	    }
    	return editData;
    }
    
    private String readMetaDataFromApplication(Context context) {
    	String appid = null;
    	try {
    	    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    	    appid = ai.metaData.getString("com.cyvivik.campaign.API_KEY");	    
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	// Null when the package lookup fails or the meta-data entry is absent.
    	return appid;
    }
}
