/*
 * Checks backup and restore through the bridge. Each test starts from a standalone source with two
 * saved records and one office contact, and a backup that is captured through the save picker. One
 * test deletes all rows and restores them. The other makes sure a wrong password, an altered file,
 * or data changed since the backup is refused and writes nothing.
 */
package ir.melnorex.colorcar.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private static final String PASSWORD = "backup-password";
    private MainActivity app;
    private MainActivity.Bridge bridge;
    private String source, record;
    private byte[] backup;

    @Before
    public void phoneWithData() throws Exception {
        app = Host.start();
        bridge = Host.bridge(app);
        source = RecordTest.standalone(bridge);
        record = Host.ok(bridge.saveRecord(source, RecordTest.form().toString())).getString("id");
        Host.ok(bridge.saveRecord(source, RecordTest.form().toString()));
        Host.ok(bridge.officeSave(source, new JSONObject().put("kind", "contact").put("data",
            new JSONObject().put("DisplayName", "حسین کریمی").put("Phone", "02188776655")).toString()));
        Host.ok(bridge.backup(PASSWORD));
        backup = Host.saved(app);
    }

    /**
     * Opens its own connection to the app's database file, so the counts reflect what the app has
     * committed.
     */
    private int count(String sql) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("colorcar.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE); var cursor = db.rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    private void delete() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("colorcar.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("DELETE FROM records");
            db.execSQL("DELETE FROM office_records");
        }
    }

    @Test
    public void deletedRowsAreRestored() throws Exception {
        delete();
        JSONObject preview = Host.ok(bridge.restorePreview(Host.base64(backup), PASSWORD));
        // 3 is the two records plus the one office contact, all deleted before the preview.
        assertEquals(3, preview.getInt("missingRows"));
        assertEquals(0, preview.getInt("newTrialIds"));
        assertEquals(3, Host.ok(bridge.restore()).getInt("restoredRows"));
        assertEquals(2, count("SELECT count(*) FROM records"));
        assertEquals(1, count("SELECT count(*) FROM office_records"));
        // After the restore, the license info's "used" figure is back to 2, matching the two
        // restored records.
        assertEquals(2, Host.ok(bridge.info()).getInt("used"));
    }

    @Test
    public void refusedBackupsWriteNothing() throws Exception {
        delete();
        Host.refused(bridge.restorePreview(Host.base64(backup), "wrong-password"));
        String text = new String(backup, StandardCharsets.UTF_8);
        // The encrypted envelope sits inside the backup as an escaped JSON string, so the search
        // is for its escaped "data" key. Adding 20 lands a few characters into the value, and a
        // missing key gives -1 + 20 = 19, which fails at > 20.
        int at = text.indexOf("\\\"data\\\":\\\"") + 20;
        assertTrue(at > 20);
        // One base64 character is swapped between A and B, so the data no longer matches its GCM
        // tag and the preview must be refused.
        byte[] changed = (text.substring(0, at) + (text.charAt(at) == 'A' ? 'B' : 'A') + text.substring(at + 1))
            .getBytes(StandardCharsets.UTF_8);
        Host.refused(bridge.restorePreview(Host.base64(changed), PASSWORD));
        // A record saved again since the backup differs from the backup's row.
        Host.ok(bridge.saveRecord(source, RecordTest.form().put("syncId", record.split("\\|")[1]).toString()));
        Host.refused(bridge.restorePreview(Host.base64(backup), PASSWORD));
        // The refused preview left no prepared restore, so restore is refused too.
        Host.refused(bridge.restore());
        // Only the record saved again exists. The refused restore wrote no rows at all.
        assertEquals(1, count("SELECT count(*) FROM records"));
        assertEquals(0, count("SELECT count(*) FROM office_records"));
    }
}
