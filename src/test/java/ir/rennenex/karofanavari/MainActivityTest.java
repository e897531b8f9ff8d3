/*
 * Boots MainActivity through WebLayer, checks that its bridge has a WebView and both plugins, then
 * makes one round-trip call.
 */
package ir.rennenex.karofanavari;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsTheBridgeWithBothPlugins() throws Exception {
    final WebLayer web = new WebLayer();
    assertNotNull(web.webView);
    assertNotNull(web.activity.getBridge().getPlugin("MelderelBilling"));
    assertNotNull(web.activity.getBridge().getPlugin("RennenexDocuments"));
    // No export has been begun, so cancelDocument succeeds with nothing open.
    assertTrue(web.call("RennenexDocuments", "cancelDocument", new JSONObject()).getBoolean("success"));
  }
}
