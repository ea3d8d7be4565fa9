package ir.melnorex.colorcar.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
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

    static String base64(byte[] bytes) { return Base64.encodeToString(bytes, Base64.NO_WRAP); }

    /** Answers the create-document request that the last call started; returns what was written. */
    static byte[] saved(MainActivity app) {
        Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        Uri target = Uri.parse("content://documents/" + request.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(target, written);
        shadowOf(app).receiveResult(request, Activity.RESULT_OK, new Intent().setData(target));
        assertEquals("onSaved(\"فایل ذخیره شد.\")", shadowOf(Host.web(app)).getLastEvaluatedJavascript());
        return written.toByteArray();
    }

    @Test
    public void branchFileImportsAndAPhoneEditIsExportedSigned() throws Exception {
        MainActivity app = Host.start();
        MainActivity.Bridge bridge = Host.bridge(app);
        JSONObject access = Windows.access(Host.ok(bridge.info()));
        JSONObject first = Windows.source("شعبه یک", "2026-12-01T10:00:00Z", access,
            Windows.record("AAA111"), Windows.record("BBB222"));
        JSONObject second = Windows.source("شعبه دو", "2026-12-01T10:00:00Z", access, Windows.record("CCC333"));
        Host.ok(bridge.importFile(base64(Windows.zip(Windows.branch(first, second))), "۱۲۳۴۵-۶۷۸۹۰"));
        assertEquals(2, Host.ok(bridge.settings()).getJSONArray("sources").length());
        String sourceId = first.getString("sourceId");
        JSONArray listed = Host.ok(bridge.records(sourceId, "", 0)).getJSONArray("records");
        assertEquals(2, listed.length());

        String id = sourceId + "|" + first.getJSONArray("records").getJSONObject(0).getString("syncId");
        JSONObject record = Host.ok(bridge.record(id)).getJSONObject("record").put("customer", "ویرایش گوشی");
        Host.ok(bridge.saveRecord(sourceId, record.toString()));
        Host.ok(bridge.exportChanges(sourceId));
        JSONObject envelope = new JSONObject(new String(saved(app), "UTF-8"));
        assertEquals("melnorex.colorcar.mobile.device-signed", envelope.getString("format"));
        JSONArray sent = new JSONObject(envelope.getString("payload")).getJSONArray("records");
        assertEquals(1, sent.length());
        assertEquals("ویرایش گوشی", sent.getJSONObject(0).getString("customer"));
    }

    @Test
    public void refusedFilesStoreNothing() throws Exception {
        MainActivity.Bridge bridge = Host.bridge(Host.start());
        JSONObject info = Host.ok(bridge.info());
        JSONObject source = Windows.source("شعبه", "2026-12-01T10:00:00Z", Windows.access(info), Windows.record("AAA111"));
        Map<String, byte[]> branch = Windows.branch(source);
        Host.refused(bridge.importFile(base64(Windows.zip(branch)), "1234567891"));
        JSONObject otherPhone = Windows.access(new JSONObject().put("phone", MobileLicenseCrypto.hash(new byte[1]))
            .put("deviceId", MobileData.guid()));
        Host.refused(bridge.importFile(base64(Windows.encrypt(new JSONObject(source.toString())
            .put("mobileAccess", otherPhone))), Host.PASSWORD));
        branch.put("START_FA.html", new byte[] {1});
        Host.refused(bridge.importFile(base64(Windows.zip(branch)), Host.PASSWORD));
        assertEquals(0, Host.ok(bridge.settings()).getJSONArray("sources").length());
        assertEquals(0, Host.ok(bridge.info()).getInt("used"));
    }

    @Test
    public void olderFullSnapshotIsRefused() throws Exception {
        MainActivity.Bridge bridge = Host.bridge(Host.start());
        JSONObject source = Windows.source("شعبه", "2026-12-02T10:00:00Z", Windows.access(Host.ok(bridge.info())));
        Host.ok(bridge.importFile(base64(Windows.encrypt(source)), Host.PASSWORD));
        source.put("createdUtc", "2026-12-01T10:00:00Z").put("sourceName", "نام قدیمی");
        Host.refused(bridge.importFile(base64(Windows.encrypt(source)), Host.PASSWORD));
        assertEquals("شعبه", Host.ok(bridge.settings()).getJSONArray("sources").getJSONObject(0).getString("sourceName"));
    }

    @Test
    public void apkDataWithWindowsGrantActivatesThePhoneOnce() throws Exception {
        Host.phone();
        JSONObject source = Windows.source("مرکز ویندوز", "2026-12-01T10:00:00Z", null, Windows.record("AAA111"));
        source.remove("mobileAccess");
        source.put("windowsActivation", Windows.grant(source.getString("sourceId")));
        File apk = File.createTempFile("installed", ".apk");
        Files.write(apk.toPath(), Windows.apk(Windows.zip(Windows.branch(source))));
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();

        MainActivity.Bridge bridge = Host.bridge(Host.start());
        assertTrue(Host.ok(bridge.info()).getBoolean("bundleWaiting"));
        Host.refused(bridge.importBundle("0000000000"));
        Host.ok(bridge.importBundle(Host.PASSWORD));
        JSONObject info = Host.ok(bridge.info());
        assertTrue(info.getBoolean("active"));
        assertEquals("windows", info.getString("kind"));
        assertFalse(info.getBoolean("bundleWaiting"));
        assertTrue(Host.ok(bridge.settings()).getJSONArray("sources").getJSONObject(0).getBoolean("windowsManaged"));
        // The next start finds the same data already taken.
        assertFalse(Host.ok(Host.bridge(Host.start()).info()).getBoolean("bundleWaiting"));
    }
}
