package ir.rennenex.karofanavari;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RennenexDocumentsPluginTest {
  private static final Uri DESTINATION = Uri.parse("content://ir.rennenex.test/export.bin");

  private final WebLayer web = new WebLayer();
  private boolean closed;
  private final ByteArrayOutputStream written = new ByteArrayOutputStream() {
    @Override
    public void close() {
      closed = true;
    }
  };
  private Intent picker;

  @Before
  public void destination() {
    shadowOf(web.activity.getContentResolver()).registerOutputStream(DESTINATION, written);
  }

  private JSONObject call(final String methodName, final JSONObject options) throws Exception {
    return web.call("RennenexDocuments", methodName, options);
  }

  private static String error(final JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("message");
  }

  private static JSONObject size(final int size) throws Exception {
    return new JSONObject().put("size", size);
  }

  private static JSONObject chunk(final byte[] bytes) throws Exception {
    return new JSONObject().put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP));
  }

  /** Sends beginDocument and waits until the create-document picker is started; returns the callbackId. */
  private String openPicker(final JSONObject options) throws Exception {
    final String id = web.send("RennenexDocuments", "beginDocument", options);
    picker = web.until(() -> shadowOf(web.activity).getNextStartedActivityForResult()).intent;
    return id;
  }

  /** Begins an export and answers the picker with resultCode and uri; returns beginDocument's answer. */
  private JSONObject begin(final JSONObject options, final int resultCode, final Uri uri) throws Exception {
    final String id = openPicker(options);
    shadowOf(web.activity).receiveResult(picker, resultCode, new Intent().setData(uri));
    return web.answer(id);
  }

  private boolean started(final JSONObject options, final int resultCode) throws Exception {
    return begin(options, resultCode, DESTINATION).getJSONObject("data").getBoolean("started");
  }

  @Test
  public void exportsChunksToTheChosenDestination() throws Exception {
    final byte[] bytes = new byte[64 * 1024 + 3];
    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i % 251);
    final JSONObject options = size(bytes.length).put("name", "report.pdf").put("mimeType", "application/pdf");
    assertTrue(started(options, Activity.RESULT_OK));
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
    assertEquals("application/pdf", picker.getType());
    assertEquals("report.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));

    assertTrue(call("appendDocument", chunk(Arrays.copyOf(bytes, 64 * 1024))).getBoolean("success"));
    assertTrue(call("appendDocument", chunk(Arrays.copyOfRange(bytes, 64 * 1024, bytes.length))).getBoolean("success"));
    assertTrue(call("finishDocument", new JSONObject()).getBoolean("success"));
    assertArrayEquals(bytes, written.toByteArray());
    assertTrue(closed);
  }

  @Test
  public void cancelledPickerResolvesNotStartedAndFreesTheExport() throws Exception {
    assertFalse(started(size(1), Activity.RESULT_CANCELED));
    assertTrue(started(size(1), Activity.RESULT_OK));
  }

  @Test
  public void beginRejectsBadSizesAndBusyAndCleansThePickerInput() throws Exception {
    assertEquals("DOCUMENT_TOO_LARGE", error(call("beginDocument", size(-1))));
    assertEquals("DOCUMENT_TOO_LARGE", error(call("beginDocument", size(512 * 1024 * 1024 + 1))));
    final String name = "a\u0007b\u202ec/d\\e:f*g?h\"i<j>k|l\u2066" + "x".repeat(200);
    openPicker(size(0).put("name", name).put("mimeType", "text/plain; x"));
    assertEquals("a_b_c_d_e_f_g_h_i_j_k_l_" + "x".repeat(96), picker.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("application/octet-stream", picker.getType());
    assertEquals("DOCUMENT_SAVE_BUSY", error(call("beginDocument", size(0))));
  }

  @Test
  public void badDestinationsAndChunksEndTheExport() throws Exception {
    final Uri file = Uri.parse("file:///sdcard/export.bin");
    assertEquals("DOCUMENT_DESTINATION_INVALID", error(begin(size(4), Activity.RESULT_OK, file)));

    assertTrue(started(size(4), Activity.RESULT_OK));
    assertEquals("DOCUMENT_SAVE_FAILED", error(call("appendDocument", new JSONObject().put("base64", "=not-base64"))));
    assertTrue(closed);
    assertEquals("DOCUMENT_CHUNK_INVALID", error(call("appendDocument", chunk(new byte[1]))));

    assertTrue(started(size(4), Activity.RESULT_OK));
    assertEquals("DOCUMENT_SAVE_FAILED", error(call("appendDocument", chunk(new byte[5]))));
    assertEquals("DOCUMENT_INCOMPLETE", error(call("finishDocument", new JSONObject())));

    assertTrue(started(size(4), Activity.RESULT_OK));
    assertTrue(call("appendDocument", chunk(new byte[3])).getBoolean("success"));
    assertEquals("DOCUMENT_INCOMPLETE", error(call("finishDocument", new JSONObject())));
    assertEquals("DOCUMENT_CHUNK_INVALID", error(call("appendDocument", chunk(new byte[1]))));
  }

  @Test
  public void cancelClosesTheOpenExport() throws Exception {
    assertTrue(started(size(2), Activity.RESULT_OK));
    assertEquals("DOCUMENT_SAVE_BUSY", error(call("beginDocument", size(2))));
    assertTrue(call("cancelDocument", new JSONObject()).getBoolean("success"));
    assertTrue(closed);
    assertEquals("DOCUMENT_CHUNK_INVALID", error(call("appendDocument", chunk(new byte[2]))));
  }

  @Test
  public void destroyClosesTheOpenExport() throws Exception {
    assertTrue(started(size(2), Activity.RESULT_OK));
    web.controller.pause().stop().destroy();
    assertTrue(closed);
  }

  @Test
  public void printHandsTheWebViewToThePrintManager() throws Exception {
    assertTrue(call("printDocument", new JSONObject()).getBoolean("success"));
  }
}
