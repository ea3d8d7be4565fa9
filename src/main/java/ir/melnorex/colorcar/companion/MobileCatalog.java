/*
 * Loads a bundled JSON snapshot of default car-catalog and color rows, checks its shape, and adds
 * its missing rows to the config of each stored source. read pulls the asset once, validates it
 * and keeps it as text in a static field. upgrade runs merge on every row of the sources table and
 * writes back only the configs that changed. merge acts only on standalone sources whose catalogs
 * are not marked authoritative, and at most once for each seed version.
 */
package ir.melnorex.colorcar.companion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads the app-owned default catalog snapshot and merges it into standalone sources once per version. */
public final class MobileCatalog {
    /**
     * Holds the validated seed as text, so every read builds a new JSONObject and a caller that
     * edits its copy never changes the cache; it is set only after validation passes, so a failed
     * read is tried again on the next call.
     */
    private static String cachedSeed;

    private MobileCatalog() {
    }

    /** Reads and validates the bundled catalog asset, caching it after the first read. */
    public static synchronized JSONObject read(Context context) throws Exception {
        if (cachedSeed == null) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = context.getAssets().open("catalog-defaults.json")) {
                byte[] buffer = new byte[16_384];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // The size cap is checked before each write, so the asset can never go past 2
                    // MiB (2,097,152 bytes); for example, 2,090,000 bytes already read plus a
                    // 16,384-byte chunk throws.
                    if (output.size() + read > 2 * 1024 * 1024) {
                        throw new IllegalStateException("\u062d\u062c\u0645 \u0641\u0647\u0631\u0633\u062a \u0627\u0648\u0644\u06cc\u0647\u0654 \u062e\u0648\u062f\u0631\u0648\u0647\u0627 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
                    }
                    output.write(buffer, 0, read);
                }
            }
            JSONObject seed = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            validate(seed);
            cachedSeed = seed.toString();
        }
        // A new object is parsed from the cached text on every call.
        return new JSONObject(cachedSeed);
    }

    public static void validate(JSONObject seed) throws Exception {
        // A missing version counts as 0 and is rejected; getJSONArray throws if either array is
        // missing.
        if (seed.optInt("version", 0) < 1) {
            throw new IllegalArgumentException("\u0646\u0633\u062e\u0647\u0654 \u0641\u0647\u0631\u0633\u062a \u0627\u0648\u0644\u06cc\u0647 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
        }
        validateRows(seed.getJSONArray("catalog"), "carBaseId", 200, true);
        validateRows(seed.getJSONArray("colors"), "id", 100, true);
    }

    private static void validateRows(JSONArray rows, String idKey, int maxTitle, boolean requireAny)
            throws Exception {
        // requireAny is false only for local rows during merge, so an empty local array is
        // accepted while an empty seed array is not.
        if ((requireAny && rows.length() == 0) || rows.length() > 20_000) {
            throw new IllegalArgumentException("\u0641\u0647\u0631\u0633\u062a \u062e\u0648\u062f\u0631\u0648\u0647\u0627 \u06cc\u0627 \u0631\u0646\u06af\u200c\u0647\u0627 \u06a9\u0627\u0645\u0644 \u0646\u06cc\u0633\u062a.");
        }
        HashSet<Long> ids = new HashSet<>();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            Object rawId = row.get(idKey);
            long id = row.getLong(idKey);
            // The id must be a JSON number with no fraction: 3.5 reads as 3 through getLong but
            // fails the double check, and the string "7" fails instanceof even though getLong
            // would parse it. Ids must be in 1..Integer.MAX_VALUE, and a repeated id fails because
            // ids.add returns false.
            if (!(rawId instanceof Number)
                    || ((Number) rawId).doubleValue() != id
                    || id < 1
                    || id > Integer.MAX_VALUE
                    || !ids.add(id)) {
                throw new IllegalArgumentException("\u0634\u0646\u0627\u0633\u0647\u0654 \u062e\u0648\u062f\u0631\u0648 \u06cc\u0627 \u0631\u0646\u06af \u062f\u0631 \u0641\u0647\u0631\u0633\u062a \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
            }
            String title = row.getString("title");
            // A title must contain non-whitespace and stay within the per-kind limit, which is 200
            // for catalog rows and 100 for colors.
            if (title.trim().isEmpty() || title.length() > maxTitle) {
                throw new IllegalArgumentException("\u0646\u0627\u0645 \u062e\u0648\u062f\u0631\u0648 \u06cc\u0627 \u0631\u0646\u06af \u062f\u0631 \u0641\u0647\u0631\u0633\u062a \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
            }
        }
    }

    /**
     * Adds missing default rows to a standalone source whose catalogs are not authoritative, once per
     * seed version. Existing rows are kept unchanged; seed rows whose id is already taken locally get a
     * fresh id and keep the original one as defaultCatalogId.
     */
    public static JSONObject merge(JSONObject config, JSONObject seed) throws Exception {
        // Returning the same instance signals that nothing changed; upgrade relies on this
        // identity check to skip the database write.
        if (!config.optBoolean("standalone") || config.optBoolean("catalogsAuthoritative")) {
            return config;
        }
        validate(seed);
        int seedVersion = seed.getInt("version");
        // A config already at the seed version or newer is left alone; for example, config version
        // 3 with seed version 3 returns the config unchanged.
        if (config.optInt("catalogSeedVersion", 0) >= seedVersion) {
            return config;
        }
        // The config is deep-copied through its text, so the caller's object is never modified.
        JSONObject merged = new JSONObject(config.toString());
        merged.put("catalog", mergeRows(
                config.optJSONArray("catalog"),
                seed.getJSONArray("catalog"),
                "carBaseId",
                200));
        merged.put("colors", mergeRows(
                config.optJSONArray("colors"),
                seed.getJSONArray("colors"),
                "id",
                100));
        merged.put("catalogSeedVersion", seedVersion);
        return merged;
    }

    private static JSONArray mergeRows(
            JSONArray localRows, JSONArray seedRows, String idKey, int maxTitle) throws Exception {
        JSONArray merged = localRows == null ? new JSONArray() : new JSONArray(localRows.toString());
        // Invalid local rows throw here, which stops the whole merge for that source.
        validateRows(merged, idKey, maxTitle, false);
        HashSet<Long> usedIds = new HashSet<>();
        HashSet<Long> localIds = new HashSet<>();
        // A seed row counts as already present when its (default id, title) pair exists locally.
        HashSet<String> localDefaultIdentities = new HashSet<>();
        for (int index = 0; index < merged.length(); index++) {
            JSONObject row = merged.getJSONObject(index);
            long id = row.getLong(idKey);
            String title = row.getString("title");
            usedIds.add(id);
            localIds.add(id);
            localDefaultIdentities.add(id + "\n" + title);
            if (row.optLong("defaultCatalogId", 0) > 0) {
                localDefaultIdentities.add(row.getLong("defaultCatalogId") + "\n" + title);
            }
        }
        // Seed ids are reserved as well, so a renumbered row never takes an id that a later seed
        // row keeps.
        for (int index = 0; index < seedRows.length(); index++) {
            usedIds.add(seedRows.getJSONObject(index).getLong(idKey));
        }
        long nextId = 1;
        for (int index = 0; index < seedRows.length(); index++) {
            JSONObject seedRow = seedRows.getJSONObject(index);
            long defaultId = seedRow.getLong(idKey);
            String title = seedRow.getString("title");
            // A seed row is skipped when a local row already has the same id and title, or when a
            // renumbered copy carries it as defaultCatalogId with the same title.
            if (localDefaultIdentities.contains(defaultId + "\n" + title)) {
                continue;
            }
            JSONObject row = new JSONObject(seedRow.toString());
            // A row is renumbered only when its default id is already used locally. Example: local
            // ids 1 "A" and 2 "B", seed rows 1 "C" and 3 "D", so used ids are {1,2,3}. "C" gets id
            // 4 with defaultCatalogId 1, and "D" keeps id 3.
            if (localIds.contains(defaultId)) {
                while (usedIds.contains(nextId) && nextId <= Integer.MAX_VALUE) {
                    nextId++;
                }
                // The scan stops after Integer.MAX_VALUE, so reaching this means every allowed id
                // is taken.
                if (nextId > Integer.MAX_VALUE) {
                    throw new IllegalStateException("\u0641\u0636\u0627\u06cc \u0634\u0646\u0627\u0633\u0647\u200c\u0647\u0627\u06cc \u0641\u0647\u0631\u0633\u062a \u06a9\u0627\u0641\u06cc \u0646\u06cc\u0633\u062a.");
                }
                row.put(idKey, nextId).put("defaultCatalogId", defaultId);
                usedIds.add(nextId);
                nextId++;
            }
            // Only catalog rows get legacyMaketId; color rows are added as they are.
            if ("carBaseId".equals(idKey)) {
                // Rows added from the seed carry no legacy reference.
                row.put("legacyMaketId", JSONObject.NULL);
            }
            merged.put(row);
            localIds.add(row.getLong(idKey));
            // Records the added row's identity so a repeat of it later in the seed is skipped.
            localDefaultIdentities.add(defaultId + "\n" + title);
        }
        return merged;
    }

    /** Merges the bundled catalog snapshot into every stored source. */
    public static void upgrade(Context context, SQLiteDatabase db) throws Exception {
        // Uses the cached seed from read, so the asset is parsed at most once per process.
        upgrade(db, read(context));
    }

    public static void upgrade(SQLiteDatabase db, JSONObject seed) throws Exception {
        validate(seed);
        // A transaction is opened here only when the caller has none; inside a caller's
        // transaction, committing is left to the caller.
        boolean ownTransaction = !db.inTransaction();
        if (ownTransaction) {
            db.beginTransaction();
        }
        try {
            // Ids are collected first so the cursor is closed before any update runs.
            ArrayList<String> sourceIds = new ArrayList<>();
            try (Cursor cursor = db.rawQuery("SELECT id FROM sources", null)) {
                while (cursor.moveToNext()) {
                    sourceIds.add(cursor.getString(0));
                }
            }
            for (String sourceId : sourceIds) {
                JSONObject config = MobileData.source(db, sourceId);
                JSONObject merged = merge(config, seed);
                if (merged == config) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("config", merged.toString());
                // Each update must change exactly one row. Otherwise it throws, and when the
                // transaction was opened here, endTransaction without setTransactionSuccessful
                // rolls back every source updated so far.
                if (db.update("sources", values, "id=?", new String[]{sourceId}) != 1) {
                    throw new IllegalStateException("\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0641\u0647\u0631\u0633\u062a \u0645\u0631\u06a9\u0632 \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f.");
                }
            }
            if (ownTransaction) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (ownTransaction) {
                db.endTransaction();
            }
        }
    }
}
