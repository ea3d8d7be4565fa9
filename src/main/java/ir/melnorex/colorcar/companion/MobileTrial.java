/*
 * Counts the distinct record `syncId`s this phone has accepted against a fixed unlicensed
 * allowance of `LIMIT`. `ensureSchema` creates the tables and, once per database, counts
 * already-existing records, guarded by a marker row in `mobile_license_meta`. `accept` runs inside
 * the caller's inspection transaction: it records each new `syncId` and refuses new ones when
 * unlicensed and the allowance is used up. The shown code never deletes rows from
 * `mobile_trial_records`, so deleting records does not restore allowance.
 */
package ir.melnorex.colorcar.companion;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.time.Instant;
import java.util.Locale;

public final class MobileTrial {
    /**
     * With 10 ids recorded, an unlicensed eleventh new `syncId` is refused.
     */
    public static final int LIMIT = 10;

    private MobileTrial() {}

    public static void ensureSchema(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS mobile_trial_records("
                + "syncId TEXT PRIMARY KEY NOT NULL,acceptedUtc TEXT NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS mobile_license_meta("
                + "name TEXT PRIMARY KEY NOT NULL,value TEXT NOT NULL)");
        // Joins an open caller transaction, or else opens and commits its own; only the opener
        // ends it.
        boolean own = !database.inTransaction();
        if (own) database.beginTransaction();
        try {
            boolean seeded;
            try (Cursor found = database.rawQuery(
                    "SELECT 1 FROM mobile_license_meta WHERE name='trial_seed_v1'", null)) {
                seeded = found.moveToFirst();
            }
            // Existing records count against the allowance once, on first run.
            if (!seeded) {
                // Only 32-character ids are copied, lowercased to match the keys `accept` writes;
                // `INSERT OR IGNORE` lets "ABC…" and "abc…" count once.
                database.execSQL("INSERT OR IGNORE INTO mobile_trial_records(syncId,acceptedUtc) "
                        + "SELECT lower(syncId),'' FROM records WHERE length(syncId)=32");
                ContentValues value = new ContentValues();
                value.put("name", "trial_seed_v1");
                value.put("value", "1");
                // The marker is inserted in the same transaction as the seed, so both commit or
                // neither does, and later runs skip seeding.
                database.insertOrThrow("mobile_license_meta", null, value);
            }
            if (own) database.setTransactionSuccessful();
        } finally {
            if (own) database.endTransaction();
        }
    }

    public static int used(SQLiteDatabase database) {
        try (Cursor cursor = database.rawQuery(
                "SELECT COUNT(*) FROM mobile_trial_records", null)) {
            if (!cursor.moveToFirst())
                throw new IllegalStateException("خواندن سهمیهٔ آزمایشی انجام نشد.");
            return cursor.getInt(0);
        }
    }

    public static void accept(SQLiteDatabase database, String syncId, boolean licensed) {
        // The allowance row commits or rolls back together with the inspection that consumed it.
        if (!database.inTransaction())
            throw new IllegalStateException("Trial allowance requires the inspection transaction.");
        if (syncId == null || !syncId.matches("[A-Fa-f0-9]{32}"))
            throw new IllegalArgumentException("شناسهٔ پرونده معتبر نیست.");
        String key = syncId.toLowerCase(Locale.ROOT);
        try (Cursor existing = database.rawQuery(
                "SELECT 1 FROM mobile_trial_records WHERE syncId=?", new String[]{key})) {
            // An id already counted returns early, so re-saving a record never consumes allowance
            // or fails, even once the limit is reached.
            if (existing.moveToFirst()) return;
        }
        // Licensed calls skip the limit but are still recorded; unlicensed with 9 used inserts the
        // tenth, and with 10 used throws.
        if (!licensed && used(database) >= LIMIT)
            throw new IllegalStateException("۱۰ کارشناسی نسخهٔ آزمایشی استفاده شده است. در ویندوز "
                    + "«ساخت برنامهٔ گوشی با اطلاعات» را بزنید؛ برنامهٔ ساخته‌شده را نصب کنید و رمز همان روز را وارد کنید. "
                    + "پرونده‌های قبلی محفوظ‌اند؛ حذف پرونده سهمیه را برنمی‌گرداند.");
        ContentValues value = new ContentValues();
        value.put("syncId", key);
        // `Instant.toString` gives an ISO-8601 UTC timestamp.
        value.put("acceptedUtc", Instant.now().toString());
        database.insertOrThrow("mobile_trial_records", null, value);
    }
}
