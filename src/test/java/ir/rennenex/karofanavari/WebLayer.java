/*
 * Posts plugin calls to MainActivity's bridge and waits for their replies: send posts a message
 * with a fresh callback id, answer polls for the reply with that id, call chains the two, and
 * until does the waiting for both.
 */
package ir.rennenex.karofanavari;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity and calls its plugins as the app's web layer does: a message to the WebView's
 * "androidBridge" interface, answered through evaluateJavascript.
 */
final class WebLayer {
  /**
   * A reply is this prefix, a JSON object and one closing parenthesis; answer cuts both off before
   * parsing.
   */
  private static final String ANSWER = "window.Capacitor.fromNative(";

  /**
   * Fields initialise in order, so setup() has run create, start and resume before activity and
   * webView read from the controller.
   */
  final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  final MainActivity activity = controller.get();
  final WebView webView = activity.getBridge().getWebView();
  /**
   * Pre-incremented, so ids start at "1" and are unique only within one WebLayer.
   */
  private int callbackId;

  JSONObject call(final String pluginId, final String methodName, final JSONObject options) throws Exception {
    return answer(send(pluginId, methodName, options));
  }

  String send(final String pluginId, final String methodName, final JSONObject options) throws Exception {
    final String id = String.valueOf(++callbackId);
    final JSONObject message = new JSONObject()
      .put("callbackId", id)
      .put("pluginId", pluginId)
      .put("methodName", methodName)
      .put("options", options)
      .put("type", "message");
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return id;
  }

  /** The answer to the call with this callbackId, once it has come back to the page. */
  JSONObject answer(final String id) throws Exception {
    return until(() -> {
      final String script = shadowOf(webView).getLastEvaluatedJavascript();
      // Only the latest script is seen, so a reply overwritten before a poll reads it is never
      // found.
      if (script == null || !script.startsWith(ANSWER)) return null;
      final JSONObject answer = new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
      return id.equals(answer.getString("callbackId")) ? answer : null;
    });
  }

  /** Plugin calls run on Capacitor's plugin thread: idles the main looper until found is not null. */
  <T> T until(final Callable<T> found) throws Exception {
    // 500 rounds with 10 ms sleeps allow about five seconds.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      final T value = found.call();
      if (value != null) return value;
      Thread.sleep(10);
    }
    throw new AssertionError("Nothing came back");
  }
}
