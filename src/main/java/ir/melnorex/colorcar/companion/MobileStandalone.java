/*
 * Creates a standalone source on this phone from the bundled `standalone.json` asset and stores it
 * in `sources`, stamped with this device's id. `origin` reports that identity for a config made on
 * this device. `applyBindings` runs inside an import transaction and moves every standalone source
 * named in the imported config's `sourceBindings` into the imported source. Each move is recorded
 * in `source_bindings`, so importing again into the same target skips that origin and importing
 * into a different target is refused. `ensureSchema` must have run before `applyBindings` queries
 * that table.
 */
package ir.melnorex.colorcar.companion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobileStandalone {
    private MobileStandalone() {}

    /**
     * The primary key allows one row per (origin, device) pair, so an origin can only ever be
     * bound to a single target from a given device.
     */
    public static void ensureSchema(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS source_bindings("
                + "origin TEXT NOT NULL,device TEXT NOT NULL,target TEXT NOT NULL,"
                + "PRIMARY KEY(origin,device))");
    }

    public static JSONObject create(Context context, SQLiteDatabase database,
                                    String requestedName, String deviceId) throws Exception {
        // Null becomes empty and is rejected like a whitespace-only name; the length limit applies
        // after trimming, so "  A  " is stored as "A".
        String name = requestedName == null ? "" : requestedName.trim();
        if (name.isEmpty() || name.length() > 150)
            throw new IllegalArgumentException("نام مرکز کارشناسی را وارد کنید؛ حداکثر ۱۵۰ حرف.");
        // The id must be exactly 32 lowercase hex characters; a null `deviceId` throws
        // `NullPointerException` here, before the asset is read.
        if (!deviceId.matches("[a-f0-9]{32}"))
            throw new IllegalArgumentException("شناسهٔ این گوشی معتبر نیست.");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = context.getAssets().open("standalone.json")) {
            byte[] buffer = new byte[16 * 1024];
            for (int count; (count = input.read(buffer)) != -1;) {
                // The check runs before each chunk is written, so the total is capped at 2,097,152
                // bytes; an asset of exactly that size is accepted and one byte more is rejected.
                if (output.size() + count > 2 * 1024 * 1024)
                    throw new IllegalArgumentException("اطلاعات اولیه بیش از حد بزرگ است.");
                output.write(buffer, 0, count);
            }
        }
        String sourceId = MobileData.guid();
        // A parse failure propagates, and nothing is stored.
        JSONObject config = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        // These keys overwrite any with the same names in the asset; `origin` and `applyBindings`
        // later check `standalone` and `creatingDeviceId`.
        config.put("sourceId", sourceId).put("sourceName", name).put("sourceBranch", "1")
                .put("standalone", true).put("creatingDeviceId", deviceId);
        config = MobileCatalog.merge(config, MobileCatalog.read(context));

        ContentValues values = new ContentValues();
        values.put("id", sourceId);
        values.put("name", name);
        values.put("updated", "");
        values.put("config", config.toString());
        database.beginTransaction();
        try {
            // A failed insert throws, so `endTransaction` runs without `setTransactionSuccessful`
            // and the insert is rolled back.
            if (database.insertOrThrow("sources", null, values) == -1L)
                throw new IllegalStateException("مرکز کارشناسی ذخیره نشد.");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return new JSONObject().put("ok", true).put("sourceId", sourceId).put("sourceName", name);
    }

    /**
     * A non-standalone config yields null rather than an exception, but a standalone config made
     * on another device throws; `getString` throws if `sourceName` is absent.
     */
    public static JSONObject origin(JSONObject config, String deviceId) throws Exception {
        if (!config.optBoolean("standalone")) return null;
        if (!deviceId.equals(config.optString("creatingDeviceId")))
            throw new IllegalArgumentException("مرکز مستقل متعلق به این گوشی نیست؛ اطلاعات آن خودکار جابه‌جا نمی‌شود.");
        return new JSONObject().put("kind", "standalone")
                .put("sourceName", config.getString("sourceName"))
                .put("creatingDeviceId", deviceId);
    }

    // Moves the records of standalone sources made on this phone into the imported source.
    public static HashSet<String> applyBindings(SQLiteDatabase database, JSONObject config,
                                                String deviceId) throws Exception {
        // Running inside the caller's transaction means an exception on a later binding also rolls
        // back records already moved for earlier ones.
        if (!database.inTransaction())
            throw new IllegalStateException("Source adoption requires the import transaction.");
        HashSet<String> adoptedRecordIds = new HashSet<>();
        JSONArray bindings = config.optJSONArray("sourceBindings");
        // A config without bindings yields an empty set, never null.
        if (bindings == null) return adoptedRecordIds;
        if (bindings.length() > 10000)
            throw new IllegalArgumentException("تعداد اتصال‌های مرکز معتبر نیست.");
        String targetId = config.getString("sourceId");
        HashSet<String> origins = new HashSet<>();
        for (int index = 0; index < bindings.length(); index++) {
            JSONObject binding = bindings.getJSONObject(index);
            // Bindings for other devices are skipped without validation.
            if (!deviceId.equals(binding.optString("deviceId"))) continue;
            String originId = binding.getString("originSourceId");
            // The origin must be lowercase 32-hex, point at this config's `sourceId`, differ from
            // it, and appear only once; a repeated origin fails the whole import.
            if (!originId.matches("[a-f0-9]{32}") || !targetId.equals(binding.optString("targetSourceId"))
                    || originId.equals(targetId) || !origins.add(originId))
                throw new IllegalArgumentException("اطلاعات اتصال مرکز مستقل به رایانه معتبر نیست.");
            try (Cursor existing = database.rawQuery(
                    "SELECT target FROM source_bindings WHERE origin=? AND device=?",
                    new String[]{originId, deviceId})) {
                // If the origin is already bound to this same target, it is skipped, so
                // re-importing is harmless; a binding to any other target is refused.
                if (existing.moveToFirst()) {
                    if (targetId.equals(existing.getString(0))) continue;
                    throw new IllegalArgumentException(
                            "این مرکز گوشی قبلاً به رایانهٔ دیگری متصل شده است؛ اطلاعات جابه‌جا نشد.");
                }
            }
            boolean originExists;
            try (Cursor current = database.rawQuery(
                    "SELECT 1 FROM sources WHERE id=?", new String[]{originId})) {
                originExists = current.moveToFirst();
            }
            // A missing origin is skipped, and no binding row is written for it.
            if (!originExists) continue;
            JSONObject originSource = MobileData.source(database, originId);
            if (!originSource.optBoolean("standalone")
                    || !deviceId.equals(originSource.optString("creatingDeviceId")))
                throw new IllegalArgumentException("فقط مرکز مستقلی که روی همین گوشی ساخته شده قابل اتصال است.");
            // Any `syncId` present in both sources aborts the import, since moving would leave two
            // target records sharing that `syncId`.
            try (Cursor overlap = database.rawQuery(
                    "SELECT 1 FROM records a JOIN records b ON b.source=? AND b.syncId=a.syncId WHERE a.source=? LIMIT 1",
                    new String[]{targetId, originId})) {
                if (overlap.moveToFirst())
                    throw new IllegalArgumentException(
                            "یک پرونده در هر دو مرکز وجود دارد؛ برای حفظ اطلاعات، اتصال انجام نشد.");
            }
            // The ids are gathered before the update, because afterwards the moved records are
            // indistinguishable from the target's own.
            try (Cursor rows = database.rawQuery(
                    "SELECT syncId FROM records WHERE source=?", new String[]{originId})) {
                while (rows.moveToNext()) adoptedRecordIds.add(rows.getString(0));
            }
            // Other rows referencing `originId` are repointed before the origin's source row is
            // deleted below.
            MobileOffice.rebind(database, originId, targetId);
            MobileData.rebindChoices(database, originId, targetId);
            // Each moved record's id is rebuilt as target, a bar, then `syncId`; for example,
            // target "t" and `syncId` "s" give "t|s".
            database.execSQL("UPDATE records SET source=?,id=?||'|'||syncId WHERE source=?",
                    new Object[]{targetId, targetId, originId});
            ContentValues link = new ContentValues();
            link.put("origin", originId);
            link.put("device", deviceId);
            link.put("target", targetId);
            // This row is what makes the check at the top of the loop skip or refuse this origin
            // on later imports.
            database.insertOrThrow("source_bindings", null, link);
            database.delete("sources", "id=?", new String[]{originId});
        }
        return adoptedRecordIds;
    }
}
