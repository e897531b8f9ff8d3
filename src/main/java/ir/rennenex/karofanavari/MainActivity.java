/*
 * Registers the billing and documents plugins with the Capacitor bridge before the base onCreate
 * builds it, so the web layer can reach both.
 */
package ir.rennenex.karofanavari;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(MelderelBillingPlugin.class);
    registerPlugin(RennenexDocumentsPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
