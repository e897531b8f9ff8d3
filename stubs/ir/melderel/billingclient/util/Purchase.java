/* Part of the stand-in for the store's billing client (see IabHelper): the stand-in makes none. */
package ir.melderel.billingclient.util;

public class Purchase {
  private String sku;
  private String developerPayload;
  private String originalJson;
  private String signature;

  public String getSku() {
    return sku;
  }

  public String getDeveloperPayload() {
    return developerPayload;
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }
}
