// Stand-in for the Google Play billing service, bound by the host (the start or a test) for Loheroes' bind intent.
// It answers unpaid: it owns nothing unless test code puts a purchase into `owned`.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {
	public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
	static final int RESULT_OK = 0, RESULT_ITEM_UNAVAILABLE = 4, RESULT_ITEM_NOT_OWNED = 8;

	/** purchase data (JSON with purchaseToken) to its signature */
	public final Map<String, String> owned = new LinkedHashMap<String, String>();
	final Context context;
	final Map<String, String> products;

	public PlayBillingService(Context context, Map<String, String> products) {
		this.context = context;
		this.products = products;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Always answers 0 whatever the API version or type, whereas the Play service answers 3
		// for an unsupported version.
		return RESULT_OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (products.containsKey(sku)) {
				try {
					details.add(new JSONObject().put("productId", sku).put("price", products.get(sku)).toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		// Owned purchases are not checked, so an owned sku still gets a buy intent, where Play
		// answers 7.
		if (!products.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return answer;
		}
		Intent screen = new Intent(PURCHASE_SCREEN).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.keySet()));
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(owned.values()));
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		try {
			for (String purchase : owned.keySet()) {
				if (purchaseToken.equals(new JSONObject(purchase).optString("purchaseToken"))) {
					owned.remove(purchase);
					return RESULT_OK;
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
