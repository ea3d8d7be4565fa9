/*
 * Moves centre data between the Windows side and the phone. Windows helpers build source
 * snapshots, which are encrypted, zipped into branch files or packed into an APK, then imported
 * through MainActivity.Bridge. The tests check what an import stores, which files are refused
 * whole and that older snapshots are not applied. They also check how a grant inside the installed
 * APK activates the phone and how a standalone centre joins an imported one. Finally,
 * exportChanges must write a signed envelope holding only the phone's edits, which Host.saved
 * reads back.
 */
package ir.melnorex.colorcar.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Test
    public void branchFileImportsAndAPhoneEditIsExportedSigned() throws Exception {
        MainActivity app = Host.start();
        MainActivity.Bridge bridge = Host.bridge(app);
        JSONObject access = Windows.access(Host.ok(bridge.info()));
        // The hash of the single byte 9 is the base hash for both the photo's editHash and the
        // office items, so later edits can name it as their base.
        String hash = MobileLicenseCrypto.hash(new byte[] {9});
        JSONObject first = Windows.source("شعبه یک", "2026-12-01T10:00:00Z", access,
            Windows.record("AAA111").put("photos", new JSONArray().put(new JSONObject().put("photoId", 9)
                .put("data", "AAAA").put("caption", "جلو").put("panelKey", "").put("editHash", hash))),
            Windows.record("BBB222"));
        // Office data travels inside the source: a contact and a cash entry of 1,250 rials, each
        // with an entity id and a base revision from Windows.
        first.put("office", new JSONObject().put("version", 1).put("records", new JSONArray().put(new JSONObject()
            .put("syncId", MobileData.guid()).put("kind", "contact").put("entityId", 4).put("baseRevision", 1)
            .put("baseHash", hash).put("data", new JSONObject().put("DisplayName", "همکار ویندوز").put("Email", "a@b.ir")))
            .put(new JSONObject().put("syncId", MobileData.guid()).put("kind", "cash").put("entityId", 5)
            .put("baseRevision", 1).put("baseHash", hash).put("data", new JSONObject().put("EntryDate", "1405/09/15")
            .put("EntryKind", "I").put("Amount", "1,250").put("MoneyUnit", "ریال").put("Category", "اجرت")))));
        JSONObject second = Windows.source("شعبه دو", "2026-12-01T10:00:00Z", access, Windows.record("CCC333"));
        // One branch zip holds both sources, and a single import stores both; the password is
        // given in Persian digits.
        Host.ok(bridge.importFile(Host.base64(Windows.zip(Windows.branch(first, second))), "۱۲۳۴۵-۶۷۸۹۰"));
        assertEquals(2, Host.ok(bridge.settings()).getJSONArray("sources").length());
        String sourceId = first.getString("sourceId");
        JSONArray listed = Host.ok(bridge.records(sourceId, "", 0)).getJSONArray("records");
        // Only the first source's two records are listed, since the third record belongs to the
        // second source.
        assertEquals(2, listed.length());
        assertEquals("همکار ویندوز", Host.ok(bridge.officeList(sourceId, "contact", "", 0)).getJSONArray("records")
            .getJSONObject(0).getJSONObject("data").getString("DisplayName"));
        // The grouped amount "1,250" is stored as 1250.00 rials.
        assertEquals("1250.00", Host.ok(bridge.officeList(sourceId, "cash", "", 0)).getString("balanceRial"));

        // A record id joins the source id and the record's syncId with a vertical bar.
        String id = sourceId + "|" + first.getJSONArray("records").getJSONObject(0).getString("syncId");
        JSONObject record = Host.ok(bridge.record(id)).getJSONObject("record").put("customer", "ویرایش گوشی");
        // A new photo, and the one from Windows removed.
        record.getJSONArray("photos").put(new JSONObject().put("photoId", 0).put("data", "BBBB")
            .put("caption", "تازه").put("panelKey", "Hood"));
        // photoEdits removes the Windows photo 9 by naming it together with its baseHash.
        record.put("photoEditsVersion", 1).put("photoEdits", new JSONArray().put(new JSONObject().put("photoId", 9)
            .put("baseHash", hash).put("remove", true).put("caption", "").put("panelKey", "")));
        Host.ok(bridge.saveRecord(sourceId, record.toString()));
        // exportChanges writes a JSON envelope whose payload is a JSON string, parsed again below.
        Host.ok(bridge.exportChanges(sourceId));
        JSONObject envelope = new JSONObject(new String(Host.saved(app), "UTF-8"));
        assertEquals("melnorex.colorcar.mobile.device-signed", envelope.getString("format"));
        JSONArray sent = new JSONObject(envelope.getString("payload")).getJSONArray("records");
        // Only the record edited on the phone is exported, not the other imported record.
        assertEquals(1, sent.length());
        assertEquals("ویرایش گوشی", sent.getJSONObject(0).getString("customer"));
        JSONArray photos = sent.getJSONObject(0).getJSONArray("photos");
        // The removed photo is gone, leaving just the new one.
        assertEquals(1, photos.length());
        assertEquals("BBBB", photos.getJSONObject(0).getString("data"));
    }

    @Test
    public void refusedFilesStoreNothing() throws Exception {
        MainActivity.Bridge bridge = Host.bridge(Host.start());
        JSONObject info = Host.ok(bridge.info());
        JSONObject source = Windows.source("شعبه", "2026-12-01T10:00:00Z", Windows.access(info), Windows.record("AAA111"));
        Map<String, byte[]> branch = Windows.branch(source);
        // A wrong password is refused.
        Host.refused(bridge.importFile(Host.base64(Windows.zip(branch)), "1234567891"));
        // An access block made for another phone hash and device id is refused.
        JSONObject otherPhone = Windows.access(new JSONObject().put("phone", MobileLicenseCrypto.hash(new byte[1]))
            .put("deviceId", MobileData.guid()));
        Host.refused(bridge.importFile(Host.base64(Windows.encrypt(new JSONObject(source.toString())
            .put("mobileAccess", otherPhone))), Host.PASSWORD));
        // An extra entry added to the branch zip makes the whole file refused.
        branch.put("START_FA.html", new byte[] {1});
        Host.refused(bridge.importFile(Host.base64(Windows.zip(branch)), Host.PASSWORD));
        // None of the three refused files left a centre or a trial count behind.
        assertEquals(0, Host.ok(bridge.settings()).getJSONArray("sources").length());
        assertEquals(0, Host.ok(bridge.info()).getInt("used"));
    }

    @Test
    public void olderFullSnapshotIsRefused() throws Exception {
        MainActivity.Bridge bridge = Host.bridge(Host.start());
        JSONObject source = Windows.source("شعبه", "2026-12-02T10:00:00Z", Windows.access(Host.ok(bridge.info())));
        Host.ok(bridge.importFile(Host.base64(Windows.encrypt(source)), Host.PASSWORD));
        // The same source with an earlier createdUtc and a new name is refused, and the stored
        // name stays.
        source.put("createdUtc", "2026-12-01T10:00:00Z").put("sourceName", "نام قدیمی");
        Host.refused(bridge.importFile(Host.base64(Windows.encrypt(source)), Host.PASSWORD));
        assertEquals("شعبه", Host.ok(bridge.settings()).getJSONArray("sources").getJSONObject(0).getString("sourceName"));
    }

    @Test
    public void apkDataWithWindowsGrantActivatesThePhoneOnce() throws Exception {
        Host.phone();
        JSONObject source = Windows.source("مرکز ویندوز", "2026-12-01T10:00:00Z", null, Windows.record("AAA111"));
        // This source has no mobileAccess, and the windowsActivation grant takes its place.
        source.remove("mobileAccess");
        source.put("windowsActivation", Windows.grant(source.getString("sourceId")));
        File apk = File.createTempFile("installed", ".apk");
        Files.write(apk.toPath(), Windows.apk(Windows.zip(Windows.branch(source))));
        // Pointing sourceDir at the temp file makes the app read it as its installed APK, where
        // the start looks for waiting data.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();

        MainActivity.Bridge bridge = Host.bridge(Host.start());
        // The start finds the bundle inside the APK and reports it as waiting for a password.
        assertTrue(Host.ok(bridge.info()).getBoolean("bundleWaiting"));
        // A wrong password leaves the bundle waiting; the right one imports it and activates the
        // phone with kind windows.
        Host.refused(bridge.importBundle("0000000000"));
        Host.ok(bridge.importBundle(Host.PASSWORD));
        JSONObject info = Host.ok(bridge.info());
        assertTrue(info.getBoolean("active"));
        assertEquals("windows", info.getString("kind"));
        assertFalse(info.getBoolean("bundleWaiting"));
        // The imported centre is marked as managed by Windows.
        assertTrue(Host.ok(bridge.settings()).getJSONArray("sources").getJSONObject(0).getBoolean("windowsManaged"));
        // The next start finds the same data already taken, and its export carries the grant's MAC.
        MainActivity next = Host.start();
        bridge = Host.bridge(next);
        // Once the bundle has been taken, a new start does not offer it again.
        assertFalse(Host.ok(bridge.info()).getBoolean("bundleWaiting"));
        String sourceId = source.getString("sourceId");
        JSONObject record = Host.ok(bridge.record(sourceId + "|" + source.getJSONArray("records")
            .getJSONObject(0).getString("syncId"))).getJSONObject("record");
        Host.ok(bridge.saveRecord(sourceId, record.put("customer", "ویرایش").toString()));
        Host.ok(bridge.exportChanges(sourceId));
        JSONObject envelope = new JSONObject(new String(Host.saved(next), "UTF-8"));
        // The envelope is version 2 and carries the grant id from the activation.
        assertEquals(2, envelope.getInt("version"));
        assertEquals(source.getJSONObject("windowsActivation").getString("grantId"), envelope.getString("windowsGrantId"));
        // A length of 43 characters fits 32 bytes written in base64 without padding.
        assertEquals(43, envelope.getString("windowsGrantMac").length());
    }

    @Test
    public void standaloneCentreIsJoinedToTheImportedOne() throws Exception {
        MainActivity.Bridge bridge = Host.bridge(Host.start());
        JSONObject info = Host.ok(bridge.info());
        String standalone = RecordTest.standalone(bridge);
        String syncId = Host.ok(bridge.saveRecord(standalone, RecordTest.form().toString())).getString("id").split("\\|")[1];
        JSONObject source = Windows.source("شعبه", "2026-12-01T10:00:00Z", Windows.access(info), Windows.record("AAA111"));
        // The binding names this device and maps the standalone centre onto the imported one.
        source.put("sourceBindings", new JSONArray().put(new JSONObject().put("deviceId", info.getString("deviceId"))
            .put("originSourceId", standalone).put("targetSourceId", source.getString("sourceId"))));
        Host.ok(bridge.importFile(Host.base64(Windows.encrypt(source)), Host.PASSWORD));
        JSONArray centres = Host.ok(bridge.settings()).getJSONArray("sources");
        // After the import, only the imported centre is listed; the standalone centre has been
        // merged into it.
        assertEquals(1, centres.length());
        assertEquals(source.getString("sourceId"), centres.getJSONObject(0).getString("sourceId"));
        // The phone's record keeps its syncId and is now reached under the new source id.
        assertEquals(syncId, Host.ok(bridge.record(source.getString("sourceId") + "|" + syncId))
            .getJSONObject("record").getString("syncId"));
        // Two records are listed: the imported one and the one saved on the phone.
        assertEquals(2, Host.ok(bridge.records(source.getString("sourceId"), "", 0)).getJSONArray("records").length());
    }
}
