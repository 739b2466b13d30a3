// Stand-in for Google Play's in-app billing AIDL interface (IInAppBillingService, version 3):
// the real service lives in the Play Store app, which this build lacks. Stub.asInterface always
// hands back BillingStandIn, which answers "nothing paid, nothing can be bought".
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	final class Stub {
		private Stub() {
		}

		/** The stand-in, whatever binder (often none, e.g. under Robolectric) the bind gave. */
		public static IInAppBillingService asInterface(IBinder obj) {
			return BillingStandIn.INSTANCE;
		}
	}
}
