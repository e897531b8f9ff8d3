/*
 * Writes an exported file to a user-chosen document in chunks, and prints the current WebView.
 * beginDocument opens the system create-document picker with a sanitized name and MIME type, and
 * documentCreated opens an output stream on the chosen content URI. The web side then sends Base64
 * chunks through appendDocument, which counts down the declared size, and finishDocument closes
 * the stream only when exactly that many bytes arrived. The stream-handling methods are
 * synchronized on the plugin and share output, remaining and choosing; cancel, a failed append and
 * destroy close the stream.
 */
package ir.rennenex.karofanavari;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;

/**
 * صدور فایل در برگزیده و چاپ اصلی سیستم.
 *
 * فقط `CreateDocument` یک تصمیم صریح کاربر برای مقصد/مجوز نوشتن است. پلاگین مقصدی را
 * انتخاب نمی‌کند و مجوز فایل را نگه نمی‌دارد. محتوای آن فقط خروجی کنترل‌شده‌ای است
 * که کاربر صریحاً صادر کرده است.
 */
@CapacitorPlugin(name = "RennenexDocuments")
public class RennenexDocumentsPlugin extends Plugin {
  private OutputStream output;
  /**
   * Bytes still expected: set from the declared size and reduced by each appended chunk.
   */
  private long remaining;
  /**
   * True while the picker is open, so a second beginDocument is refused as busy.
   */
  private boolean choosing;

  @PluginMethod
  public synchronized void beginDocument(final PluginCall call) {
    if (choosing || output != null) {
      call.reject("DOCUMENT_SAVE_BUSY");
      return;
    }
    // A missing size defaults to -1 and is refused like an oversize one; the upper bound is 512
    // MiB, 536,870,912 bytes.
    final int declaredSize = call.getInt("size", -1);
    if (declaredSize < 0 || declaredSize > 512 * 1024 * 1024) {
      call.reject("DOCUMENT_TOO_LARGE");
      return;
    }
    remaining = declaredSize;
    try {
      choosing = true;
      // Control characters, bidi embedding and isolate marks, and path or reserved characters
      // become underscores, so a/b:c becomes a_b_c; the result is then cut to 120 characters.
      final String suggested = call.getString("name", "rennenex-export")
        .replaceAll("[\\p{Cntrl}\\u202a-\\u202e\\u2066-\\u2069/\\\\:*?\"<>|]", "_");
      final String name = suggested.length() > 120 ? suggested.substring(0, 120) : suggested;
      final String mimeType = call.getString("mimeType", "application/octet-stream");
      // The MIME type must be a single type/subtype pair such as text/csv; anything else, for
      // example one with parameters or spaces, falls back to application/octet-stream.
      final String safeMime = mimeType.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")
          ? mimeType
          : "application/octet-stream";
      final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType(safeMime);
      intent.putExtra(Intent.EXTRA_TITLE, name);
      // The picker result is delivered to documentCreated, which is named here by its method name.
      startActivityForResult(call, intent, "documentCreated");
    } catch (Exception e) {
      // choosing is cleared when the picker cannot be launched, so the plugin does not stay busy.
      choosing = false;
      call.reject("DOCUMENT_SAVE_UNAVAILABLE");
    }
  }

  @ActivityCallback
  private synchronized void documentCreated(final PluginCall call, final ActivityResult result) {
    // choosing is cleared first so the busy state ends on every picker outcome, including cancel.
    choosing = false;
    if (call == null) return;
    // Dismissing the picker resolves with started false instead of rejecting.
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      final JSObject value = new JSObject();
      value.put("started", false);
      call.resolve(value);
      return;
    }
    final Uri uri = result.getData().getData();
    // Only content URIs are accepted as destinations.
    if (uri == null || !"content".equals(uri.getScheme())) {
      call.reject("DOCUMENT_DESTINATION_INVALID");
      return;
    }
    try {
      // Mode w opens the chosen document for writing; a null stream is sent down the failure path.
      output = getContext().getContentResolver().openOutputStream(uri, "w");
      if (output == null) throw new IllegalStateException();
      final JSObject value = new JSObject();
      value.put("started", true);
      call.resolve(value);
    } catch (Exception e) {
      call.reject("DOCUMENT_SAVE_FAILED");
    }
  }

  @PluginMethod
  public synchronized void appendDocument(final PluginCall call) {
    final String encoded = call.getString("base64", "");
    // 87384 is the Base64 length of 65536 bytes (21846 groups of 4 characters), so oversize text
    // is refused before decoding.
    if (output == null || encoded.length() > 87384) {
      call.reject("DOCUMENT_CHUNK_INVALID");
      return;
    }
    try {
      final byte[] chunk = Base64.decode(encoded, Base64.DEFAULT);
      // A chunk over 64 KiB or beyond the remaining declared size fails; with 100 bytes remaining,
      // a 101-byte chunk closes the stream.
      if (chunk.length > 64 * 1024 || chunk.length > remaining) throw new IllegalStateException();
      output.write(chunk);
      remaining -= chunk.length;
      call.resolve();
    } catch (Exception e) {
      // After any failure the stream is closed, so later appends reject as invalid and the export
      // must restart from beginDocument.
      closeOutput();
      call.reject("DOCUMENT_SAVE_FAILED");
    }
  }

  @PluginMethod
  public synchronized void finishDocument(final PluginCall call) {
    // Finishing needs exactly the declared byte count; a short write or a missing stream closes
    // and rejects.
    if (output == null || remaining != 0) {
      closeOutput();
      call.reject("DOCUMENT_INCOMPLETE");
      return;
    }
    try {
      // The field is cleared only after a successful close; a failing flush or close goes through
      // closeOutput instead.
      output.flush();
      output.close();
      output = null;
      call.resolve();
    } catch (Exception e) {
      closeOutput();
      call.reject("DOCUMENT_SAVE_FAILED");
    }
  }

  @PluginMethod
  public synchronized void cancelDocument(final PluginCall call) {
    // Resolves even when no stream is open.
    closeOutput();
    call.resolve();
  }

  private void closeOutput() {
    if (output != null) {
      // Close errors are ignored and the field is cleared regardless, so closeOutput can be called
      // repeatedly.
      try { output.close(); } catch (Exception ignored) {}
      output = null;
    }
  }

  @Override
  protected void handleOnDestroy() {
    closeOutput();
    super.handleOnDestroy();
  }

  @PluginMethod
  public void printDocument(final PluginCall call) {
    // The WebView and print manager are used on the UI thread; the call resolves once the job is
    // handed to the print service, not when printing ends.
    getActivity().runOnUiThread(() -> {
      try {
        final PrintManager printManager = (PrintManager) getActivity().getSystemService(Activity.PRINT_SERVICE);
        if (printManager == null) throw new IllegalStateException();
        final PrintDocumentAdapter adapter = getBridge().getWebView().createPrintDocumentAdapter("Rennenex");
        printManager.print("Rennenex", adapter, new PrintAttributes.Builder().build());
        call.resolve();
      } catch (Exception e) {
        call.reject("DOCUMENT_PRINT_UNAVAILABLE");
      }
    });
  }
}
