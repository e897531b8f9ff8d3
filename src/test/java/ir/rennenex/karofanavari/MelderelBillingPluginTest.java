/*
 * Calls the MelderelBilling plugin through WebLayer and reads each answer's error code: malformed
 * input is refused first, and well-formed requests, like restore, end at MELDEREL_QA_DISABLED.
 */
package ir.rennenex.karofanavari;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MelderelBillingPluginTest {
  private final WebLayer web = new WebLayer();

  /**
   * A success answer has no error object, so getJSONObject throws and fails the test.
   */
  private String errorCode(final String methodName, final JSONObject options) throws Exception {
    return web.call("MelderelBilling", methodName, options).getJSONObject("error").getString("code");
  }

  @Test
  public void productChecksTheIdThenStopsAtTheQaGate() throws Exception {
    assertEquals("MELDEREL_REQUEST_INVALID", errorCode("product", new JSONObject().put("productId", "rennenex_sy_1_2")));
    assertEquals(
      "MELDEREL_QA_DISABLED",
      errorCode("product", new JSONObject().put("productId", "rennenex_sy_0001_0002"))
    );
  }

  @Test
  public void purchaseChecksThePayloadThenStopsAtTheQaGate() throws Exception {
    final JSONObject request = new JSONObject().put("productId", "rennenex_sy_0001_0002");
    // put changes request in place and returns it, so each call keeps the productId and only
    // replaces developerPayload.
    assertEquals("MELDEREL_REQUEST_INVALID", errorCode("purchase", request.put("developerPayload", "")));
    // 513 'p' characters are refused; substring(1) leaves 512, which passes validation and reaches
    // the QA gate.
    final String tooLong = new String(new char[513]).replace('\0', 'p');
    assertEquals("MELDEREL_REQUEST_INVALID", errorCode("purchase", request.put("developerPayload", tooLong)));
    assertEquals("MELDEREL_QA_DISABLED", errorCode("purchase", request.put("developerPayload", tooLong.substring(1))));
  }

  @Test
  public void restoreStopsAtTheQaGate() throws Exception {
    assertEquals("MELDEREL_QA_DISABLED", errorCode("restore", new JSONObject()));
  }
}
