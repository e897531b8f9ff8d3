/* Part of the stand-in for the store's billing client (see IabHelper): an unpaid, empty inventory. */
package ir.melderel.billingclient.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
  private final Map<String, SkuDetails> skuDetails = new HashMap<>();
  private final List<Purchase> purchases = new ArrayList<>();

  public SkuDetails getSkuDetails(final String sku) {
    return skuDetails.get(sku);
  }

  public List<Purchase> getAllPurchases() {
    return new ArrayList<>(purchases);
  }
}
