/*
 * Stand-in for the store's billing client, which no package registry serves. Billing is not rebuilt
 * here: it answers unpaid. Setup succeeds, the inventory holds no purchase and no product details,
 * and every purchase flow ends in failure.
 */
package ir.melderel.billingclient;

import android.app.Activity;
import android.content.Context;

import ir.melderel.billingclient.util.IabResult;
import ir.melderel.billingclient.util.Inventory;
import ir.melderel.billingclient.util.Purchase;

import java.util.List;

public class IabHelper {
  public static final int BILLING_RESPONSE_RESULT_OK = 0;
  public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
  }

  public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase purchase);
  }

  public IabHelper(final Context context, final String base64PublicKey) {}

  public void startSetup(final OnIabSetupFinishedListener listener) {
    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
  }

  public void queryInventoryAsync(
    final boolean querySkuDetails,
    final List<String> moreSkus,
    final QueryInventoryFinishedListener listener
  ) {
    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), new Inventory());
  }

  public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
    queryInventoryAsync(querySkuDetails, null, listener);
  }

  public void launchPurchaseFlow(
    final Activity activity,
    final String sku,
    final OnIabPurchaseFinishedListener listener,
    final String extraData
  ) {
    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR), null);
  }

  public void dispose() {}
}
