/*
 * Exercises the office notebook and print-layout calls of MainActivity.Bridge under Robolectric,
 * each test against a fresh standalone centre made in centre(). Items go in through officeSave as
 * JSON strings built by item() and cash(). They come back through officeList, officeGet and
 * officeReport. Host.ok yields the JSON of an accepted call and Host.refused marks a refused one.
 * The layout test reads a layout with layout(), edits the returned object in place and sends the
 * whole object back through saveLayout.
 */
package ir.melnorex.colorcar.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfficeTest {
    private MainActivity.Bridge bridge;
    private String source;

    /**
     * Runs before every test, so each test starts on a new activity with its own centre id, and
     * saved items never carry over between tests.
     */
    @Before
    public void centre() throws Exception {
        bridge = Host.bridge(Host.start());
        source = RecordTest.standalone(bridge);
    }

    /** A new office item as the page sends it. */
    private static String item(String kind, JSONObject data) throws Exception {
        return new JSONObject().put("syncId", "").put("kind", kind).put("entityId", 0).put("baseRevision", 0)
            .put("clientVersion", 0).put("baseHash", "").put("data", data).toString();
    }

    /**
     * Only the entry kind and the amount vary; the date, the rial unit and the category are fixed.
     * The amount stays text, so separators such as "1,000" reach the parser as typed.
     */
    private static JSONObject cash(String kind, String amount) throws Exception {
        return new JSONObject().put("EntryDate", "۱۴۰۵/۰۹/۱۵").put("EntryKind", kind).put("Amount", amount)
            .put("MoneyUnit", "ریال").put("Category", "اجرت کارشناسی");
    }

    @Test
    public void notebookItemsAreSavedFoundAndBalanced() throws Exception {
        JSONObject contact = Host.ok(bridge.officeSave(source, item("contact",
            new JSONObject().put("DisplayName", "حسین کریمی").put("Mobile", "۰۹۱۲۱۲۳۴۵۶۷")))).getJSONObject("record");
        // The Persian-digit mobile number comes back in international form, with the leading zero
        // replaced by +98.
        assertEquals("+989121234567", contact.getJSONObject("data").getString("Mobile"));
        // A contact with a display name but no phone or email is refused.
        Host.refused(bridge.officeSave(source, item("contact", new JSONObject().put("DisplayName", "بی‌نشانی"))));
        // A field sent as JSON null is empty: a null title is missing, a null phone is not checked.
        Host.refused(bridge.officeSave(source, item("note", new JSONObject().put("Title", JSONObject.NULL).put("Priority", 1))));
        Host.ok(bridge.officeSave(source, item("contact", new JSONObject().put("DisplayName", "دفتر بیمه")
            .put("Email", "b@c.ir").put("Phone", JSONObject.NULL))));
        Host.ok(bridge.officeSave(source, item("note", new JSONObject().put("Title", "پیگیری بیمه").put("Priority", 1))));
        // Balance trace: an income of 1,000, an expense of 250, and an expense of 400 that is
        // voided below.
        Host.ok(bridge.officeSave(source, item("cash", cash("I", "1,000"))));
        Host.ok(bridge.officeSave(source, item("cash", cash("E", "250"))));
        // The saved record is reused as the edit form, so its sync id and version carry into the
        // void save below.
        JSONObject voided = Host.ok(bridge.officeSave(source, item("cash", cash("E", "400")))).getJSONObject("record");
        voided.getJSONObject("data").put("IsVoided", true).put("VoidReason", "ثبت اشتباه");
        Host.ok(bridge.officeSave(source, voided.toString()));
        // The form opened before that save is stale.
        Host.refused(bridge.officeSave(source, voided.put("clientVersion", 1).toString()));

        JSONObject cashList = Host.ok(bridge.officeList(source, "cash", "", 0));
        // The voided entry is still listed, three entries in all, but the balance leaves it out:
        // 1000 − 250 = 750.00.
        assertEquals(3, cashList.getJSONArray("records").length());
        assertEquals("750.00", cashList.getString("balanceRial"));
        // A search on part of the display name finds the first contact.
        JSONArray found = Host.ok(bridge.officeList(source, "contact", "کریمی", 0)).getJSONArray("records");
        assertEquals(contact.getString("syncId"), found.getJSONObject(0).getString("syncId"));
        assertEquals(contact.getString("syncId"), Host.ok(bridge.officeGet(source, contact.getString("syncId")))
            .getJSONObject("record").getString("syncId"));
        // The contact whose name holds the same word is not counted, because the list is filtered
        // by kind.
        assertEquals(1, Host.ok(bridge.officeList(source, "note", "بیمه", 0)).getJSONArray("records").length());
    }

    @Test
    public void cashReportCarriesTheBalanceAndReachesPrinting() throws Exception {
        Host.ok(bridge.officeSave(source, item("cash", cash("I", "1000"))));
        Host.ok(bridge.officeSave(source, item("cash", cash("E", "300"))));
        // Report trace: 1000 of income less 300 of expense gives 700.00 rials, and the expected
        // line shows a toman figure of 0 beside it.
        JSONObject report = Host.ok(bridge.officeReport(source, "cash", ""));
        assertTrue(report.getString("text"), report.getString("text").contains("ماندهٔ هزینه و درآمد فعال: 0 تومان | 700.00 ریال"));
        // No toast appears, so the report call raised no error to the user.
        assertNull(ShadowToast.getTextOfLatestToast());
        // A search text that matches no entry makes the report refused.
        Host.refused(bridge.officeReport(source, "cash", "چیزی که نیست"));
    }

    @Test
    public void layoutBoxIsMovedAndBackgroundChecked() throws Exception {
        JSONObject edit = Host.ok(bridge.layout(source, "standalone-a4"));
        // The first box is moved on the returned object itself, so the later toString sends the
        // changed y.
        JSONObject box = edit.getJSONObject("layout").getJSONArray("fields").getJSONObject(0).put("y", 14);
        // Saving an edited copy of standalone-a4 yields a new layout id, as the listing below
        // still holds two layouts.
        String saved = Host.ok(bridge.saveLayout(source, edit.toString())).getJSONObject("layout").getString("id");
        // The edited copy is listed beside the centre's own layout.
        JSONArray layouts = Host.ok(bridge.layouts(source)).getJSONArray("layouts");
        assertEquals(2, layouts.length());
        JSONObject listed = layouts.getJSONObject(1);
        assertEquals(saved, listed.getString("id"));
        assertEquals(box.getString("id"), listed.getJSONArray("fields").getJSONObject(0).getString("id"));
        assertEquals(14, listed.getJSONArray("fields").getJSONObject(0).getDouble("y"), 0);

        JSONObject again = Host.ok(bridge.layout(source, saved));
        again.getJSONObject("layout").put("backgroundOperation", "replace")
            .put("backgroundBase64", Host.base64("GIF89a-not-an-image".getBytes("UTF-8")));
        // Bytes that begin like a GIF header but do not decode as an image are refused as a
        // background.
        Host.refused(bridge.saveLayout(source, again.toString()));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 40 × 60 PNG made with ImageIO is accepted and stored unchanged, since the
        // returned base64 matches what was sent.
        ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", png);
        String background = Host.base64(png.toByteArray());
        again.getJSONObject("layout").put("backgroundBase64", background);
        assertEquals(background, Host.ok(bridge.saveLayout(source, again.toString()))
            .getJSONObject("layout").getString("backgroundBase64"));
        // The layout is read afresh, so the removal starts from the stored state that holds the
        // background.
        JSONObject removed = Host.ok(bridge.layout(source, saved));
        removed.getJSONObject("layout").put("backgroundOperation", "remove").put("backgroundBase64", "");
        Host.ok(bridge.saveLayout(source, removed.toString()));
        // After the remove operation, the second listed layout carries an empty background.
        assertEquals("", Host.ok(bridge.layouts(source)).getJSONArray("layouts").getJSONObject(1)
            .getString("backgroundBase64"));
    }
}
