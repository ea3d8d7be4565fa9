/*
 * Builds, for tests, the files the Windows program hands to the phone: an access list naming the
 * phone, records, a centre's export, that export encrypted, a branch zip of several encrypted
 * exports under a manifest, an activation grant, and an APK-shaped file with a payload in its
 * signing block. The pieces nest: access and record results go into source, source goes through
 * encrypt into branch, and branch's map goes to zip. source reads standalone.json through the
 * Robolectric application, so it must run inside a Robolectric test.
 */
package ir.melnorex.colorcar.companion;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Test helper: the Windows program's files, made the way the phone's code reads them. */
final class Windows {
    private Windows() {}

    /** The access list that names this phone. */
    static JSONObject access(JSONObject info) throws Exception {
        return new JSONObject().put("version", 1).put("poolId", "a1a2a3a4a5a6a7a8a9a0b1b2b3b4b5b6")
            .put("maxDevices", 3).put("issuedUtc", MobileLicenseCrypto.utc())
            .put("phones", new JSONArray().put(new JSONObject().put("phone", info.getString("phone"))
                .put("device", info.getString("deviceId")).put("name", "گوشی کارشناس")));
    }

    /**
     * Apart from syncId from MobileData.guid, only serial varies between calls; panels, legacy and
     * photos start empty.
     */
    static JSONObject record(String serial) throws Exception {
        return new JSONObject().put("syncId", MobileData.guid()).put("code", 101).put("date", "1405/09/01")
            .put("car", "سمند").put("customer", "مشتری ویندوز").put("serial", serial).put("template", "Sedan")
            .put("panels", new JSONArray()).put("legacy", new JSONObject()).put("photos", new JSONArray());
    }

    /** A centre's data as Windows exports it, with the body templates and layout of standalone.json. */
    static JSONObject source(String name, String createdUtc, JSONObject access, JSONObject... records)
            throws Exception {
        JSONObject base;
        // The asset is read whole and decoded as UTF-8, and the stream is closed before parsing.
        try (InputStream input = RuntimeEnvironment.getApplication().getAssets().open("standalone.json")) {
            base = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray list = new JSONArray();
        for (JSONObject record : records) list.put(record);
        // recordCount comes from list.length(), so it matches the records array; branch later uses
        // sourceId to name the entry.
        return new JSONObject().put("format", "melnorex.colorcar.mobile").put("version", 1)
            .put("sourceId", MobileData.guid()).put("sourceName", name).put("sourceBranch", "2")
            .put("createdUtc", createdUtc).put("fullSnapshot", true).put("recordCount", list.length())
            .put("records", list).put("bodyTemplates", base.getJSONArray("bodyTemplates"))
            .put("layouts", base.getJSONArray("layouts")).put("catalog", new JSONArray())
            .put("colors", new JSONArray()).put("mobileAccess", access);
    }

    static byte[] encrypt(JSONObject source) throws Exception {
        // Encrypts the UTF-8 bytes of the compact JSON text with Host.PASSWORD, the same password
        // the phone side is given.
        return TransferCrypto.encrypt(source.toString().getBytes(StandardCharsets.UTF_8), Host.PASSWORD.toCharArray());
    }

    static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the central directory, so toByteArray runs only after
        // the try block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The branch zip: manifest.json and sources/ID.ccmobile for each centre. */
    static Map<String, byte[]> branch(JSONObject... sources) throws Exception {
        // LinkedHashMap keeps insertion order, so zip writes the sources in the order given and
        // manifest.json last.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        JSONArray declared = new JSONArray();
        for (JSONObject source : sources) {
            // A sourceId "X" gives "sources/X.ccmobile"; two sources with one sourceId overwrite
            // one map entry while the manifest still lists both.
            String entry = "sources/" + source.getString("sourceId") + ".ccmobile";
            declared.put(new JSONObject().put("sourceId", source.getString("sourceId")).put("entry", entry)
                .put("recordCount", source.getInt("recordCount")));
            entries.put(entry, encrypt(source));
        }
        entries.put("manifest.json", new JSONObject().put("kind", "ColorCarBranchBundle").put("version", 1)
            .put("sources", declared).toString().getBytes(StandardCharsets.UTF_8));
        return entries;
    }

    /** The grant that Windows adds for its own installer, issued today at +03:30. */
    static JSONObject grant(String sourceId) throws Exception {
        // 32 random bytes encode to 44 Base64 characters.
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        return new JSONObject().put("version", 1).put("sourceId", sourceId).put("grantId", MobileData.guid())
            .put("issuedDay", MobileWindowsActivation.day(System.currentTimeMillis()))
            .put("secret", Base64.getEncoder().encodeToString(secret));
    }

    /** An APK-shaped file: an empty zip whose signing block holds a v2 pair and the payload pair. */
    static byte[] apk(byte[] packed) throws Exception {
        // Header is an 8-byte ASCII tag, a 4-byte length and a 32-byte SHA-256 digest, 44 bytes; a
        // 100-byte packed array gives 144.
        ByteBuffer payload = ByteBuffer.allocate(44 + packed.length).order(ByteOrder.LITTLE_ENDIAN);
        payload.put("CCAPKD1\n".getBytes(StandardCharsets.US_ASCII)).putInt(packed.length)
            .put(MessageDigest.getInstance("SHA-256").digest(packed)).put(packed);
        byte[] v2 = new byte[16], value = payload.array();
        // Each pair is an 8-byte length, a 4-byte ID and its value, hence 12 plus each value's
        // length.
        int pairs = 12 + v2.length + 12 + value.length;
        // 8 for the leading size, the pairs, 24 for the trailing size and 16-byte magic, and 22
        // for the end-of-central-directory record.
        ByteBuffer apk = ByteBuffer.allocate(8 + pairs + 24 + 22).order(ByteOrder.LITTLE_ENDIAN);
        // The block size counts everything after this field, the pairs plus the 8-byte repeat and
        // magic; the same value is written again at the end.
        apk.putLong(pairs + 24);
        // 0x7109871a is the APK Signature Scheme v2 block ID; the second pair carries the payload
        // under its own ID.
        apk.putLong(4 + v2.length).putInt(0x7109871a).put(v2);
        apk.putLong(4 + value.length).putInt(0x53484343).put(value);
        apk.putLong(pairs + 24).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // The signing block ends here, where a central directory of zero bytes begins, so readers
        // find the block directly before that offset.
        int directory = apk.position();
        // End-of-central-directory record: zero entries, zero directory size, the directory
        // offset, and an empty comment.
        apk.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0)
            .putInt(0).putInt(directory).putShort((short) 0);
        return apk.array();
    }
}
