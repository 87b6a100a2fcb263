/*
 * Hosts the Cocos2d-x game and runs its Google Play in-app billing v3 flow. onCreate binds the
 * billing service and passes the APK path and a device id to native code. doBilling looks up the
 * product and opens the purchase screen, onActivityResult receives the outcome, and consumeProduct
 * consumes the purchase and reports through GameInterface.onTransactionResponse. _productId and
 * _serialNo carry one purchase across these calls, so a second doBilling before the first finishes
 * overwrites them. retryBilling consumes purchases still owned from earlier sessions.
 */
package com.taltatia.loh;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.T4.The9.GameInterface;
import com.T4.The9.The9;
import com.android.vending.billing.IInAppBillingService;
import com.facebook.AppEventsLogger;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class Loheroes extends Cocos2dxActivity {
	/**
	 * Set in onCreate and read by The9 through getInstance; null until the activity is created.
	 */
	static Loheroes instance = null;
	public static The9 the9 = new The9();
	
	static final String TAG = "Loheroes";

	/**
	 * Set by onRoleLogin and embedded in serial numbers.
	 */
	protected String _roleID;
	/**
	 * Developer payload of the current purchase; consumeProduct accepts only a purchase whose
	 * payload equals it.
	 */
	protected String _serialNo;
	protected String _productId;
	
	/**
	 * Null until onServiceConnected and again after a disconnect; doBilling and consumeProduct
	 * report code 1 when it is null.
	 */
	IInAppBillingService mService;

	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
		   mService = IInAppBillingService.Stub.asInterface(service);
	   }
	};

	void alert(String msg) {
	}

    @Override
    protected void onCreate(Bundle savedInstanceState){
		// Assigned before super.onCreate, so calls made during the base setup already see the
		// activity.
		instance = this;
        super.onCreate(savedInstanceState);

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Falls back first to the ro.serialno system property, read by reflection with "unknown"
		// as its default, and to ANDROID_ID only when that reflection throws.
		String deviceID = tm.getDeviceId();
		if (deviceID == null) {
			try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class, String.class);
                deviceID = (String) get.invoke(c, "ro.serialno", "unknown");
            } catch (Exception ignored) {
                deviceID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
		}
		GameInterface.setAndroidApk(getApplicationInfo().publicSourceDir, deviceID);
    }

    protected String genSerialNo(String productId) {
        Calendar c = Calendar.getInstance();
		// Sleeping after the clock is read keeps back-to-back calls at least 100 ms apart, so
		// their centisecond fields differ.
		SystemClock.sleep(100);
        // Builds PRODUCTxROLEx, then a 14-digit year-to-second time, then two centisecond digits,
        // with product and role upper-cased by %S. Product "gem1", role "r7" and 456 ms give
        // "GEM1xR7x", the time and "45". A null role prints as NULL.
        return String.format(Locale.TRADITIONAL_CHINESE, "%3$Sx%4$Sx%1$tY%1$tm%1$td%1$tH%1$tM%1$tS%2$02d", c.getTime(), c.get(Calendar.MILLISECOND)/10, productId, _roleID);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mService != null) { 
            unbindService(mServiceConn); 
        }
    }

	/**
	 * Records the product, then queries its details and launches the purchase screen; every path
	 * that does not reach startIntentSenderForResult reports code 1 to native code.
	 */
	public void doBilling(String billingIndex, int price, String cpParam) {
		_productId = billingIndex;
		if (mService == null) {
		    GameInterface.onTransactionResponse(1, _productId, "");
		    return;
		}
		alert(String.format("1. doBilling(%1$s, %2$02d, %3$s)", billingIndex, price, cpParam));
		_serialNo = genSerialNo(_productId);
        boolean ok = false;
       	// do-while(false) lets each break skip to the failure report below; caught exceptions also
       	// leave ok false.
       	do {
			ArrayList<String> skuList = new ArrayList<String> ();
			skuList.add(_productId);
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			try {
				// API version 3 query for one inapp item; a nonzero RESPONSE_CODE ends the
				// attempt.
				Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
				alert(String.format("1.1. getSkuDetails return %1$d", skuDetails.getInt("RESPONSE_CODE")));
				if (skuDetails.getInt("RESPONSE_CODE") != 0)
					break;

				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				alert(String.format("1.2. getSkuDetails return DETAILS_LIST.size() = %1$d", responseList.size()));
				for (String thisResponse : responseList) {
					JSONObject object = new JSONObject(thisResponse);
					String sku = object.getString("productId");
					String actualPrice = object.getString("price");
					alert(String.format("1.3. productId %1$S, price %2$s", sku, actualPrice));

					// If no returned sku matches, the loop ends with ok still false.
					if (sku.equals(_productId)) {
						Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), 
								sku, "inapp", _serialNo);
						alert(String.format("1.4. getBuyIntent return %1$d", buyIntentBundle.getInt("RESPONSE_CODE")));
						if (buyIntentBundle.getInt("RESPONSE_CODE") != 0)
							break;
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						startIntentSenderForResult(pendingIntent.getIntentSender(), 
								1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
								Integer.valueOf(0));
						ok = true;
						break;
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} while (false);

		if (!ok) {
		    GameInterface.onTransactionResponse(1, _productId, "");
		    return;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
	   super.onActivityResult(requestCode, resultCode, data);
	   // Request 1001 is the purchase screen opened by doBilling; OK passes the signed purchase to
	   // consumeProduct, and a cancel reports code 4.
	   if (requestCode == 1001) {           
	       if (resultCode == Activity.RESULT_OK) {  
	           int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	           String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	           String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
	           alert(String.format("2.1 onActivityResult: RESPONSE_CODE %1$d, INAPP_PURCHASE_DATA=%2$s, INAPP_DATA_SIGNATURE=%2$s", responseCode, purchaseData, dataSignature));
	           consumeProduct(purchaseData, dataSignature);
	       } else if (resultCode == Activity.RESULT_CANCELED) {
               alert(String.format("2.3. onActivityResult: RESULT_CANCELED"));
	           GameInterface.onTransactionResponse(4, _productId, "");
           }
	   }
	}

	/**
	 * Parses the purchase, checks its developerPayload against _serialNo, consumes it with the
	 * purchase token, and on success sends code 0 with a JSON transaction id. A payload mismatch,
	 * a nonzero consume result or a parse or remote error sends code 4.
	 */
	protected void consumeProduct(String purchaseData, String dataSignature) {
        alert(String.format("3.1 consumeProduct(%1$s, %2$s)", purchaseData, dataSignature));
		if (mService == null) {
		    GameInterface.onTransactionResponse(1, _productId == null ? "" : _productId, "");
		    return;
		}
		
		boolean ok = false;
        do {
	        try {
				JSONObject object = new JSONObject(purchaseData);

				String productId = object.getString("productId");
				String serialNo = object.optString("developerPayload");

				if (serialNo.equals(_serialNo)) {
					// Reads "token", falling back to "purchaseToken" when that key is absent.
					String token = object.optString("token", object.optString("purchaseToken"));
					int response = mService.consumePurchase(3, getPackageName(), token);
					alert(String.format("3.2 consumePurchase(3, %1$s, %2$s) return %3$d", getPackageName(), token, response));
					if (response != 0)
						break;

	                JSONObject joGPData = new JSONObject();
		            joGPData.put("partner", "googleplay-v3");
		            joGPData.put("data", purchaseData);
		            joGPData.put("signature", dataSignature);
		            // Example: {"partner":"googleplay-v3","data":<purchase
		            // JSON>,"signature":<signature>} serialized as one string.
		            String transactionId = joGPData.toString();
			        GameInterface.onTransactionResponse(0, productId, transactionId);
				    ok = true;
				}  
			} catch (RemoteException e) {
				e.printStackTrace();
				alert(String.format("3.3. RemoteException in consumeProduct: %1$s", purchaseData));
			} catch (JSONException e) {
				e.printStackTrace();
				alert(String.format("3.4. JSONException in consumeProduct failed in parsing JSON: %1$s", purchaseData));
			}
        } while (false);
		
		if (!ok) {
            GameInterface.onTransactionResponse(4, _productId == null ? "" : _productId, "");
		    return;
		}
	}
    
    /**
     * Walks every page of owned inapp purchases, following INAPP_CONTINUATION_TOKEN until it is
     * null, and consumes the first purchase of each page.
     */
    public void retryBilling(String billingIndex, int price, String cpParam) { 
       	String continuationToken = null;
       	do {
   		    Bundle ownedItems;
			try {
				ownedItems = mService.getPurchases(3, getPackageName(), "inapp", continuationToken);
			} catch (RemoteException e) {
				e.printStackTrace();
				return;
			}

	       	// A nonzero code ends the walk without reporting to native code.
	       	int response = ownedItems.getInt("RESPONSE_CODE");
	        if (response != 0)
	        	break;

			ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
	        continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
	        
			if (purchaseDataList.size() > 0) {
			    String purchaseData = purchaseDataList.get(0);
			    String signature = signatureList.get(0);
			    try {
			    	// Copying the purchase's own payload into _serialNo lets consumeProduct's
			    	// payload check pass for this older purchase; a parse failure leaves it empty.
			    	_serialNo = "";
			        _serialNo = (new JSONObject(purchaseData)).optString("developerPayload");
			    } catch (JSONException e) {
					e.printStackTrace();
				}
			    consumeProduct(purchaseData, signature);
			}
		} while (continuationToken != null);
    }

    public void onRoleLogin(String roleId, String roleName) {
    	_roleID = roleId;
    }

    public void onRoleLogout() {
    	// Empty rather than null, so later serial numbers carry an empty role field, as in
    	// "GEM1xx".
    	_roleID = "";
    }

    public void openurl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(url)));
    }

	@Override
	protected void onStart() {
		super.onStart();

	    // Each start clears the pending purchase, so a purchase that arrives afterwards fails the
	    // payload check in consumeProduct unless retryBilling sets _serialNo again.
	    _serialNo  = null;
	    _productId = null;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		// Pause and resume forward to Umeng and Facebook session tracking.
		MobclickAgent.onPause(this);
		AppEventsLogger.deactivateApp(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		AppEventsLogger.activateApp(this);
	}

	public static void s_responseCXXEvent(String eventType, String eventContent) {
	}

	public static Loheroes getInstance() {
		return instance;
	}
}
