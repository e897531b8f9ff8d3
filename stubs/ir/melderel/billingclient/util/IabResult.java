/* Part of the stand-in for the store's billing client (see IabHelper): a response code. */
package ir.melderel.billingclient.util;

import ir.melderel.billingclient.IabHelper;

public class IabResult {
  private final int response;

  public IabResult(final int response) {
    this.response = response;
  }

  public boolean isFailure() {
    return response != IabHelper.BILLING_RESPONSE_RESULT_OK;
  }
}
