/*
 * Checks how MainActivity.Bridge saves, finds, reopens and re-saves inspection records, with each
 * test on a fresh standalone centre. form() builds a new-record form with Persian and Arabic-Indic
 * digits, a grouped price and one panel reading, so the tests also see how input is normalised on
 * its way back through record(). One test imports a Windows centre through importFile to check the
 * catalog rules, and the last one fills the trial quota. Other test classes reuse form() and
 * standalone() to set up their own centres.
 */
package ir.melnorex.colorcar.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private MainActivity.Bridge bridge;
    private String source;

    /** A form as the page sends it for a new record. */
    static JSONObject form() throws Exception {
        return new JSONObject().put("syncId", MobileData.guid()).put("date", "۱۴۰۵/۰۹/۰۲")
            .put("car", "پژو ۲۰۶").put("color", "سفید").put("customer", "علی رضایی")
            .put("serial", "NAAP41FE9KJ123456").put("mobile", "09121234567").put("template", "Sedan")
            .put("inspector", "کارشناس").put("legacy", new JSONObject().put("Price", "1,250,000"))
            .put("panels", new JSONArray().put(new JSONObject().put("key", "Hood")
                .put("condition", "Repainted").put("m1", "۱۲۰٫5").put("m2", "٤٥").put("m3", "")));
    }

    /**
     * Creates a standalone centre and returns its sourceId; SheetTest and TransferTest use it too.
     */
    static String standalone(MainActivity.Bridge bridge) throws Exception {
        return Host.ok(bridge.createStandalone("مرکز آزمون")).getString("sourceId");
    }

    @Before
    public void centre() throws Exception {
        bridge = Host.bridge(Host.start());
        source = standalone(bridge);
    }

    @Test
    public void standaloneCentreIsListedWithTheDefaultCatalog() throws Exception {
        JSONObject centre = Host.ok(bridge.settings()).getJSONArray("sources").getJSONObject(0);
        assertEquals(source, centre.getString("sourceId"));
        assertEquals("مرکز آزمون", centre.getString("sourceName"));
        // A new centre gets a non-empty default catalog and lists standalone-a4 as its first
        // layout.
        assertTrue(centre.getJSONArray("catalog").length() > 0);
        assertEquals("standalone-a4", centre.getJSONArray("layouts").getJSONObject(0).getString("id"));
    }

    @Test
    public void recordIsSavedFoundReopenedAndSavedAgain() throws Exception {
        JSONObject saved = Host.ok(bridge.saveRecord(source, form().toString()));
        // The first save of a new record gives clientVersion 1, and saving the reopened form
        // raises it to 2.
        assertEquals(1, saved.getInt("clientVersion"));
        String id = saved.getString("id");
        // Part of the chassis serial is enough to find the record.
        JSONArray found = Host.ok(bridge.records(source, "FE9KJ", 0)).getJSONArray("records");
        assertEquals(id, found.getJSONObject(0).getString("id"));
        // A query that holds a percent sign finds nothing here.
        assertEquals(0, Host.ok(bridge.records(source, "50%", 0)).getJSONArray("records").length());
        // A chassis history lookup finds the record even with a space inside the serial.
        assertEquals(id, Host.ok(bridge.history("NAAP41 FE9KJ123456", 0)).getJSONArray("records")
            .getJSONObject(0).getString("id"));

        JSONObject record = Host.ok(bridge.record(id)).getJSONObject("record");
        // The Persian digits in the date come back as ASCII digits.
        assertEquals("1405/09/02", record.getString("date"));
        // Digit grouping is removed from the price: "1,250,000" becomes "1250000".
        assertEquals("1250000", record.getJSONObject("legacy").getString("Price"));
        // The Persian digits and Arabic decimal sign of m1 become "120.5", and the Arabic-Indic
        // digits of m2 become "45".
        assertEquals("120.5", record.getJSONArray("panels").getJSONObject(0).getString("m1"));
        assertEquals("45", record.getJSONArray("panels").getJSONObject(0).getString("m2"));
        record.put("customer", "مریم رضایی");
        assertEquals(2, Host.ok(bridge.saveRecord(source, record.toString())).getInt("clientVersion"));
        // The form opened before that save is stale now.
        Host.refused(bridge.saveRecord(source, record.toString()));
        assertEquals("مریم رضایی", Host.ok(bridge.record(id)).getJSONObject("record").getString("customer"));
    }

    @Test
    public void reviewedRecordNeedsEveryPartChecked() throws Exception {
        JSONObject form = form().put("reviewed", true);
        // A reviewed record that carries only the Hood panel is refused.
        Host.refused(bridge.saveRecord(source, form.toString()));
        JSONArray panels = new JSONArray();
        for (String part : new String[] {"FrontBumper", "Hood", "FrontLeftFender", "FrontRightFender",
                "FrontLeftDoor", "FrontRightDoor", "Roof", "RearLeftDoor", "RearRightDoor",
                "RearLeftFender", "RearRightFender", "Trunk", "RearBumper"})
            panels.put(new JSONObject().put("key", part).put("condition", "Original"));
        // Index 12 is RearBumper, the last of the thirteen parts, and one Unchecked part is enough
        // to refuse the save.
        panels.getJSONObject(12).put("condition", "Unchecked");
        Host.refused(bridge.saveRecord(source, form.put("panels", panels).toString()));
        panels.getJSONObject(12).put("condition", "Original");
        Host.ok(bridge.saveRecord(source, form.put("panels", panels).toString()));
    }

    @Test
    public void authoritativeCatalogTakesFreeTextOnlyFromTheChassisHistory() throws Exception {
        JSONObject info = Host.ok(bridge.info());
        // The history record holds no car text, only catalog ids 7 and 3, which this centre's
        // catalog and colour list map to titles.
        JSONObject earlier = Windows.record("NAAP41FE9KJ123456").put("car", "").put("carBaseId", 7).put("colorId", 3);
        JSONObject centre = Windows.source("شعبه", "2026-12-01T10:00:00Z", Windows.access(info), earlier)
            .put("catalogsAuthoritative", true)
            .put("catalog", new JSONArray().put(new JSONObject().put("carBaseId", 7).put("title", "سمند")))
            .put("colors", new JSONArray().put(new JSONObject().put("id", 3).put("title", "سفید")));
        // importFile takes the base64 of the encrypted centre plus the password, and the centre
        // object's sourceId is then the imported centre's id.
        Host.ok(bridge.importFile(Host.base64(Windows.encrypt(centre)), Host.PASSWORD));
        String windows = centre.getString("sourceId");
        JSONObject form = form().put("car", "سمند");
        // With catalogsAuthoritative set, a typed car name is refused on its own, even when it
        // equals a catalog title.
        Host.refused(bridge.saveRecord(windows, form.toString()));
        String chosen = Host.ok(bridge.history("NAAP41FE9KJ123456", 0)).getJSONArray("records").getJSONObject(0).getString("id");
        // Pointing both car and colour at the chosen history record lets the same names pass.
        form.put("historyVehicleSources", new JSONObject().put("car", chosen).put("color", chosen));
        Host.ok(bridge.saveRecord(windows, form.toString()));
        form.put("car", "پژو ۲۰۶").put("historyVehicleSources", new JSONObject().put("car", chosen).put("color", chosen));
        // A car name that the history record does not carry is refused even with
        // historyVehicleSources set, and the new syncId makes this a new record.
        Host.refused(bridge.saveRecord(windows, form.put("syncId", MobileData.guid()).toString()));
    }

    @Test
    public void eleventhNewRecordOnATrialPhoneIsRefused() throws Exception {
        // Each save here is a new record, because form() draws a new syncId, so every one of them
        // counts toward the trial.
        for (int i = 0; i < MobileTrial.LIMIT; i++) Host.ok(bridge.saveRecord(source, form().toString()));
        String error = Host.refused(bridge.saveRecord(source, form().toString()));
        assertTrue(error, error.startsWith("۱۰ کارشناسی نسخهٔ آزمایشی"));
        // The refused save is not counted, so used stops at the limit.
        assertEquals(MobileTrial.LIMIT, Host.ok(bridge.info()).getInt("used"));
    }
}
