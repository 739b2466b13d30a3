// Stand-in for the Play Store's in-app billing service: the real one lives in the Play Store
// app, which this build lacks. It answers as a store would for a user who has bought nothing,
// and refuses every purchase (billing unavailable: there is no store here).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class BillingStandIn implements IInAppBillingService {
	public static final BillingStandIn INSTANCE = new BillingStandIn();

	/**
	 * Product ids the user owns. Empty at start and nothing in the app adds to it: only test
	 * code may add an id here, to mark that product paid.
	 */
	public static final Set<String> OWNED = new LinkedHashSet<String>();

	/** The products on sale: id -> {price, title}. */
	private static final Map<String, String[]> CATALOGUE = new LinkedHashMap<String, String[]>();
	static {
		CATALOGUE.put("113", new String[] { "2,99 €", "Série 113" });
	}

	private IBinder binder;

	private BillingStandIn() {
	}

	@Override
	public synchronized IBinder asBinder() {
		if (binder == null) {
			binder = new Binder();
		}
		return binder;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String id : OWNED) {
			Map<String, Object> purchase = new HashMap<String, Object>();
			purchase.put("productId", id);
			purchase.put("packageName", packageName);
			purchase.put("purchaseState", 0);
			items.add(id);
			data.add(new JSONObject(purchase).toString());
			signatures.add("");
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
		return answer;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (ids != null) {
			for (String id : ids) {
				String[] product = CATALOGUE.get(id);
				if (product != null) {
					Map<String, Object> detail = new HashMap<String, Object>();
					detail.put("productId", id);
					detail.put("type", "inapp");
					detail.put("price", product[0]);
					detail.put("title", product[1]);
					details.add(new JSONObject(detail).toString());
				}
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	/** Always refused with 3 (billing unavailable), without BUY_INTENT. */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 3);
		return answer;
	}
}
