/* Part of the stand-in for the store's billing client (see IabHelper): the stand-in makes none. */
package ir.melderel.billingclient.util;

public class SkuDetails {
  private String sku;
  private String price;
  private String title;
  private String description;

  public String getSku() {
    return sku;
  }

  public String getPrice() {
    return price;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }
}
