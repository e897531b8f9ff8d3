/*
 * Exposes three web-callable billing operations over a Melderel in-app billing helper: product
 * details, purchase and restore of owned purchases. Each public method validates its input, passes
 * the begin gate, then goes through withReady, which builds and sets up the helper on first use
 * and runs the query or purchase flow once setup succeeds. Every asynchronous outcome ends in
 * resolve or reject, which clear the shared in-progress flag before settling the call. The helper
 * and its ready flag are shared by all calls and torn down in handleOnDestroy.
 */
package ir.rennenex.karofanavari;

import android.content.pm.PackageManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import ir.melderel.billingclient.IabHelper;
import ir.melderel.billingclient.util.IabResult;
import ir.melderel.billingclient.util.Purchase;
import ir.melderel.billingclient.util.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * پل پرداخت مایکت برای لایه native.
 *
 * پلاگین فقط سه عمل محصول، خرید و بازگردانی را در معرض وب می‌گذارد.
 */
@CapacitorPlugin(name = "MelderelBilling")
public final class MelderelBillingPlugin extends Plugin {
  private static final String MELDEREL_PACKAGE = "ir.mservices.market";
  /**
   * A product ID is rennenex_sy_ followed by two four-digit groups, for example rennenex_sy_0001_0002.
   * Restore uses the same pattern to filter owned purchases.
   */
  private static final Pattern PRODUCT = Pattern.compile("^rennenex_sy_[0-9]{4}_[0-9]{4}$");

  private final AtomicBoolean operationInProgress = new AtomicBoolean(false);
  /**
   * helper is created lazily by withReady, and ready becomes true only after its setup succeeds;
   * both are reset on setup failure or destroy.
   */
  private IabHelper helper;
  private boolean ready;

  @PluginMethod
  public void product(final PluginCall call) {
    // productId returns null for a missing ID or one not matching PRODUCT, so for example
    // rennenex_sy_1_2 is rejected here before any billing work starts.
    final String productId = productId(call);
    if (productId == null) {
      call.reject("Invalid product", "MELDEREL_REQUEST_INVALID");
      return;
    }
    // begin rejects the call itself when it returns false, so only a return is needed here.
    if (!begin(call)) {
      return;
    }
    // The true argument asks the helper to fetch SKU details for the single requested ID along
    // with the inventory.
    withReady(call, () -> helper.queryInventoryAsync(
      true,
      Collections.singletonList(productId),
      (result, inventory) -> {
        if (result.isFailure() || inventory == null) {
          reject(call, "MELDEREL_PRODUCT_UNAVAILABLE", "Product details are unavailable");
          return;
        }
        final SkuDetails details = inventory.getSkuDetails(productId);
        // A product with no price or an empty price is treated like a missing product and gets the
        // same error code.
        if (details == null || details.getPrice() == null || details.getPrice().isEmpty()) {
          reject(call, "MELDEREL_PRODUCT_UNAVAILABLE", "Product details are unavailable");
          return;
        }
        final JSObject value = new JSObject();
        value.put("productId", details.getSku());
        value.put("price", details.getPrice());
        value.put("title", details.getTitle());
        value.put("description", details.getDescription());
        resolve(call, value);
      }
    ));
  }

  @PluginMethod
  public void purchase(final PluginCall call) {
    final String productId = productId(call);
    final String payload = call.getString("developerPayload");
    // The developer payload must be 1 to 512 characters; a missing or 513-character payload is
    // refused before the gate is even checked.
    if (productId == null || payload == null || payload.isEmpty() || payload.length() > 512) {
      call.reject("Invalid purchase request", "MELDEREL_REQUEST_INVALID");
      return;
    }
    if (!begin(call)) {
      return;
    }
    withReady(call, () -> helper.launchPurchaseFlow(
      getActivity(),
      productId,
      (result, purchase) -> {
        if (result.isFailure() || purchase == null) {
          reject(call, "MELDEREL_PURCHASE_FAILED", "Purchase was not completed");
          return;
        }
        // The returned purchase must carry the same SKU and the exact payload sent at launch; a
        // result for another product or payload is rejected instead of resolved.
        if (!productId.equals(purchase.getSku()) || !payload.equals(purchase.getDeveloperPayload())) {
          reject(call, "MELDEREL_PURCHASE_INVALID", "Purchase binding is invalid");
          return;
        }
        resolve(call, proof(purchase));
      },
      payload
    ));
  }

  @PluginMethod
  public void restore(final PluginCall call) {
    if (!begin(call)) {
      return;
    }
    // false skips SKU details, since only the owned purchases are needed.
    withReady(call, () -> helper.queryInventoryAsync(
      false,
      (result, inventory) -> {
        if (result.isFailure() || inventory == null) {
          reject(call, "MELDEREL_RESTORE_FAILED", "Owned purchases are unavailable");
          return;
        }
        final List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : inventory.getAllPurchases()) {
          if (PRODUCT.matcher(purchase.getSku()).matches()) {
            purchases.add(purchase);
          }
        }
        // Sorting by SKU gives a stable order, so the same owned set produces the same array on
        // every restore.
        purchases.sort(Comparator.comparing(Purchase::getSku));
        // The limit applies after filtering: 20 matching purchases are returned, while 21 fail the
        // whole restore instead of being truncated.
        if (purchases.size() > 20) {
          reject(call, "MELDEREL_RESTORE_LIMIT", "Too many purchases require support review");
          return;
        }
        final JSArray values = new JSArray();
        for (Purchase purchase : purchases) {
          values.put(proof(purchase));
        }
        final JSObject value = new JSObject();
        value.put("purchases", values);
        resolve(call, value);
      }
    ));
  }

  private boolean begin(final PluginCall call) {
    // While PRIVATE_QA is set, every product, purchase and restore call stops here, before the key
    // check or any helper setup.
    if (BuildConfig.PRIVATE_QA) {
      call.reject("Payments are disabled in the private QA application", "MELDEREL_QA_DISABLED");
      return false;
    }
    return true;
  }

  private void withReady(final PluginCall call, final Runnable action) {
    // An empty public key stops the call before any helper is built.
    if (BuildConfig.MELDEREL_PUBLIC_KEY.isEmpty()) {
      reject(call, "MELDEREL_NOT_CONFIGURED", "Melderel public key is not configured");
      return;
    }
    // Once setup has succeeded the existing helper is reused; otherwise a new helper is built and
    // the action waits for the setup callback.
    if (ready) {
      action.run();
      return;
    }
    helper = new IabHelper(getContext(), BuildConfig.MELDEREL_PUBLIC_KEY);
    helper.startSetup(result -> onReadyResult(call, action, result));
  }

  private void onReadyResult(
    final PluginCall call,
    final Runnable action,
    final IabResult result
  ) {
    // On failure the helper is disposed and cleared while ready stays false, so the next call
    // builds and sets up a fresh one.
    if (result.isFailure()) {
      helper.dispose();
      helper = null;
      reject(call, "MELDEREL_UNAVAILABLE", "Melderel billing is unavailable");
      return;
    }
    ready = true;
    // The pending action runs only after ready is set, and it uses the helper field assigned in
    // withReady.
    action.run();
  }

  private String productId(final PluginCall call) {
    final String value = call.getString("productId");
    // Null input and any non-matching string both map to null, which every caller treats as an
    // invalid request.
    return value != null && PRODUCT.matcher(value).matches() ? value : null;
  }

  private boolean melderelInstalled() {
    try {
      getContext().getPackageManager().getApplicationInfo(MELDEREL_PACKAGE, 0);
      return true;
    } catch (final PackageManager.NameNotFoundException ignored) {
      return false;
    }
  }

  /**
   * Passes the purchase's original JSON and signature unaltered, both as the purchase result and
   * as each element of the restore array.
   */
  private static JSObject proof(final Purchase purchase) {
    final JSObject value = new JSObject();
    value.put("signedData", purchase.getOriginalJson());
    value.put("signature", purchase.getSignature());
    return value;
  }

  private void resolve(final PluginCall call, final JSObject value) {
    // Both resolve and reject clear the in-progress flag first, so every settled billing callback
    // leaves it false.
    operationInProgress.set(false);
    call.resolve(value);
  }

  private void reject(final PluginCall call, final String code, final String message) {
    operationInProgress.set(false);
    // Capacitor's reject takes the message first and the code second, the reverse of this helper's
    // parameter order.
    call.reject(message, code);
  }

  @Override
  protected void handleOnDestroy() {
    // پس از destroy، helper مایکت آزاد و وضعیت آماده‌بودن پاک می‌شود.
    ready = false;
    operationInProgress.set(false);
    if (helper != null) {
      helper.dispose();
      helper = null;
    }
    super.handleOnDestroy();
  }
}
