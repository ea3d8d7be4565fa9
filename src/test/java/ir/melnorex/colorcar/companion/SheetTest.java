/*
 * Renders record sheets to PNG through saveImage and print, then reads them back as bitmaps under
 * Robolectric's native graphics. The tests check paper size, QR contents, the painted body map and
 * signature checks. security() builds a signed documentSecurity block: a state with an issuer key
 * and an optional device certificate, signed with a fresh RSA pair from issuer(). Tests import
 * such centres with importFile and add a certificate for the key in the phone's signing request,
 * then verify a sheet's QR through verifyQr. Host.saved returns the bytes of the last export, read
 * right after the call that wrote them.
 */
package ir.melnorex.colorcar.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SheetTest {
    /**
     * Background printing is off and the body map is on; the body-map tests below rely on
     * includeBodyMap being true.
     */
    private static final String OPTIONS = "{\"printBackground\":false,\"includeBodyMap\":true}";

    private static KeyPair issuer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Uses 2048-bit RSA with a new pair on every call, so each test has its own issuer.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A documentSecurity state as the centre's manager signs it on Windows. */
    private static JSONObject security(KeyPair issuer, String sourceId, int revision, JSONObject device,
                                       boolean enabled) throws Exception {
        // Holds the issuer's public key as JSON, tied to the centre by its source field; the same
        // object goes into both the state and the outer wrapper.
        JSONObject issuerKey = DocumentCrypto.publicJson((RSAPublicKey) issuer.getPublic()).put("source", sourceId);
        JSONArray devices = new JSONArray();
        // With no device the state lists no devices, as for a centre that has not yet authorised
        // this phone.
        if (device != null) {
            JSONObject certificate = new JSONObject().put("v", 1).put("source", sourceId)
                .put("device", device.getString("deviceId")).put("kid", device.getString("kid"))
                .put("modulus", device.getString("modulus")).put("exponent", device.getString("exponent"))
                .put("name", "گوشی کارشناس").put("issuedUtc", MobileLicenseCrypto.utc());
            // The device entry copies the certificate fields, adds deviceId and enabled, and
            // carries the certificate signed by the issuer under the CCK1 tag; enabled set to
            // false is how a later state withdraws the device.
            devices.put(new JSONObject(certificate.toString()).put("deviceId", device.getString("deviceId"))
                .put("enabled", enabled).put("certificate", DocumentCrypto.sign("CCK1", certificate, issuer.getPrivate())));
        }
        // stateRevision orders the states: a stored revision is not replaced by a lower one, as
        // the trust test below shows.
        JSONObject state = new JSONObject().put("version", 1).put("sourceId", sourceId).put("stateRevision", revision)
            .put("issuer", issuerKey).put("centerName", "مرکز امضا").put("devices", devices)
            .put("managerSignatureHash", "").put("issuedUtc", MobileLicenseCrypto.utc());
        // The outer object repeats sourceId and issuer beside the signed state.
        return new JSONObject().put("version", 1).put("sourceId", sourceId).put("issuer", issuerKey)
            .put("signedState", DocumentCrypto.sign("CCS1", state, issuer.getPrivate()));
    }

    private static String png(Bitmap image) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the colours drawn into a bitmap survive the round trip exactly, and
        // the quality value is ignored for this format.
        image.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return Host.base64(bytes.toByteArray());
    }

    private static Bitmap image(byte[] png) {
        // Returns null if the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void draftSheetRendersAndPrintsButDoesNotVerify() throws Exception {
        MainActivity app = Host.start();
        MainActivity.Bridge bridge = Host.bridge(app);
        String source = RecordTest.standalone(bridge);
        String id = Host.ok(bridge.saveRecord(source, RecordTest.form().toString())).getString("id");
        Host.ok(bridge.saveImage(source, id, "standalone-a4", OPTIONS));
        byte[] png = Host.saved(app);
        Bitmap sheet = image(png);
        // A4 at 200 dpi: 210 / 25.4 × 200 ≈ 1654 px wide, and 297 mm gives ≈ 2339 px high.
        assertEquals(1654, sheet.getWidth());
        assertEquals(2339, sheet.getHeight());
        // An unsigned standalone sheet still carries a QR with the CCD1 prefix.
        assertTrue(QRCodeService.decode(sheet).startsWith("CCD1."));
        // While no device is authorised, that QR does not verify.
        Host.refused(bridge.verifyQr(Host.base64(png)));
        Host.ok(bridge.print(source, id, "standalone-a4", OPTIONS));
        // No toast appears, so the print raised no error.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paintedMaketIsDrawnInTheBodyMap() throws Exception {
        MainActivity app = Host.start();
        MainActivity.Bridge bridge = Host.bridge(app);
        // Both bitmaps are 60 × 88, and the red one is a mutable copy so that it can be filled.
        Bitmap white = Bitmap.createBitmap(60, 88, Bitmap.Config.ARGB_8888), red = white.copy(Bitmap.Config.ARGB_8888, true);
        white.eraseColor(Color.WHITE);
        red.eraseColor(Color.RED);
        // The centre carries one body-map template, id 5, whose source image is plain white.
        JSONObject centre = Windows.source("شعبه", "2026-12-01T10:00:00Z", Windows.access(Host.ok(bridge.info())))
            .put("maketTemplates", new JSONArray().put(new JSONObject().put("id", 5).put("title", "ماکت سواری")
                .put("sourceImage", png(white))));
        Host.ok(bridge.importFile(Host.base64(Windows.encrypt(centre)), Host.PASSWORD));
        String source = centre.getString("sourceId");
        JSONObject template = Host.ok(bridge.maketTemplate(source, 5)).getJSONObject("template");
        // The paint mask is all red over a white template, so any pixel inside the drawn map
        // should read red.
        JSONObject form = RecordTest.form().put("maketPaint", new JSONObject().put("version", 1).put("maketId", 5)
            .put("title", template.getString("title")).put("sourceImage", template.getString("sourceImage"))
            .put("paintMask", png(red)));
        String id = Host.ok(bridge.saveRecord(source, form.toString())).getString("id");
        // Worked pixel: the box centre lies at 70 mm and 167 mm, and 70 / 25.4 × 200 ≈ 551 while
        // 167 / 25.4 × 200 ≈ 1315.
        Host.ok(bridge.saveImage(source, id, "standalone-a4", OPTIONS));
        // The middle of the BodyMap box (10..130 x 92..242 mm) at 200 dpi.
        assertEquals(Color.RED, image(Host.saved(app)).getPixel(551, 1315));
    }

    @Test
    public void windowsReportLayoutPrintsOnItsPaper() throws Exception {
        MainActivity app = Host.start();
        MainActivity.Bridge bridge = Host.bridge(app);
        // The XML places the body map at 10,10 with a size of 80 × 120 and the car title at
        // 100,10, on A5 paper in landscape.
        String xml = "<PrintLayoutDocument><FormatVersion>1</FormatVersion><Paper>A5</Paper><Landscape>true</Landscape>"
            + "<Fields><PrintLayoutField><Id>map</Id><Binding>BodyMap</Binding><X>10</X><Y>10</Y><Width>80</Width>"
            + "<Height>120</Height></PrintLayoutField><PrintLayoutField><Id>car</Id><Binding>TitleCar</Binding>"
            + "<X>100</X><Y>10</Y><Width>60</Width><Height>10</Height></PrintLayoutField></Fields></PrintLayoutDocument>";
        // The sha256 field is the hash of the exact UTF-8 bytes of the XML, and the background
        // hash is empty because there is no background.
        JSONObject report = new JSONObject().put("version", 1).put("format", "colorcar-print-layout-xml").put("xml", xml)
            .put("sha256", MobileReportTemplate.hash(xml.getBytes(StandardCharsets.UTF_8))).put("backgroundSha256", "");
        JSONObject centre = Windows.source("شعبه", "2026-12-01T10:00:00Z", Windows.access(Host.ok(bridge.info())),
            Windows.record("AAA111"));
        centre.put("layouts", new JSONArray().put(new JSONObject().put("id", "101").put("name", "برگهٔ ویندوز")
            .put("desktopReport", report)));
        Host.ok(bridge.importFile(Host.base64(Windows.encrypt(centre)), Host.PASSWORD));
        String source = centre.getString("sourceId");
        // A record id joins the source id and the record's syncId with a vertical bar.
        String id = source + "|" + centre.getJSONArray("records").getJSONObject(0).getString("syncId");
        Host.ok(bridge.saveImage(source, id, "101", "{\"printBackground\":true,\"includeBodyMap\":true}"));
        Bitmap sheet = image(Host.saved(app));
        assertEquals(1654, sheet.getWidth());
        // A5 landscape at 200 dpi: 210 mm gives ≈ 1654 px, and 148 / 25.4 × 200 ≈ 1165 px.
        assertEquals(1165, sheet.getHeight());
        assertTrue(QRCodeService.decode(sheet).startsWith("CCD1."));
        // A numeric Windows layout is printed but not opened for editing here.
        Host.refused(bridge.layout(source, "101"));
    }

    @Test
    public void layoutWithoutVisibleBodyMapIsRefusedWhenTheMapIsAsked() throws Exception {
        MainActivity.Bridge bridge = Host.bridge(Host.start());
        String source = RecordTest.standalone(bridge);
        String id = Host.ok(bridge.saveRecord(source, RecordTest.form().toString())).getString("id");
        JSONObject edit = Host.ok(bridge.layout(source, "standalone-a4"));
        JSONArray fields = edit.getJSONObject("layout").getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++)
            if ("BodyMap".equals(fields.getJSONObject(i).getString("binding"))) fields.getJSONObject(i).put("visible", false);
        String layoutId = Host.ok(bridge.saveLayout(source, edit.toString())).getJSONObject("layout").getString("id");
        // saveImage returns the refusal, which names the body map, while print below succeeds and
        // shows the same text as a toast.
        String error = Host.refused(bridge.saveImage(source, id, layoutId, OPTIONS));
        assertTrue(error, error.contains("نقشهٔ بدنه"));
        // A print shows its refusal as a toast.
        Host.ok(bridge.print(source, id, layoutId, OPTIONS));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void authorizedSheetVerifiesUntilChangedOrItsDeviceIsDisabled() throws Exception {
        MainActivity app = Host.start();
        MainActivity.Bridge bridge = Host.bridge(app);
        JSONObject info = Host.ok(bridge.info());
        KeyPair issuer = issuer();
        JSONObject centre = Windows.source("مرکز امضا", "2026-12-01T10:00:00Z", Windows.access(info), Windows.record("AAA111"));
        String source = centre.getString("sourceId");
        // Revision 1 lists no device, so the phone is not yet authorised.
        centre.put("documentSecurity", security(issuer, source, 1, null, true));
        Host.ok(bridge.importFile(Host.base64(Windows.encrypt(centre)), Host.PASSWORD));

        // signingRequest exports a JSON request whose deviceId matches info; its deviceId, kid,
        // modulus and exponent feed the revision 2 certificate.
        Host.ok(bridge.signingRequest(source));
        JSONObject request = new JSONObject(new String(Host.saved(app), StandardCharsets.UTF_8));
        assertEquals(info.getString("deviceId"), request.getString("deviceId"));
        // createdUtc moves forward with each reimport, since an import of an older snapshot is
        // refused, and the revision rises with it.
        centre.put("createdUtc", "2026-12-02T10:00:00Z").put("documentSecurity", security(issuer, source, 2, request, true));
        Host.ok(bridge.importFile(Host.base64(Windows.encrypt(centre)), Host.PASSWORD));

        String id = source + "|" + centre.getJSONArray("records").getJSONObject(0).getString("syncId");
        Host.ok(bridge.saveImage(source, id, "standalone-a4", OPTIONS));
        byte[] png = Host.saved(app);
        // Verification returns the certificate's name and the centre name taken from the signed
        // state.
        JSONObject verified = Host.ok(bridge.verifyQr(Host.base64(png)));
        assertEquals("گوشی کارشناس", verified.getString("signerName"));
        assertEquals("مرکز امضا", verified.getString("centerName"));

        String qr = QRCodeService.decode(image(png));
        // The character ten places from the end is swapped between A and B, so the new text always
        // differs from the original.
        int at = qr.length() - 10;
        String changed = qr.substring(0, at) + (qr.charAt(at) == 'A' ? 'B' : 'A') + qr.substring(at + 1);
        // The changed text is drawn as a new 600 px QR, and that QR is refused.
        Host.refused(bridge.verifyQr(png(QRCodeService.toBitmap(changed, 600))));

        // Revision 3 lists the same device, now disabled, and the sheet signed earlier stops
        // verifying.
        centre.put("createdUtc", "2026-12-03T10:00:00Z").put("documentSecurity", security(issuer, source, 3, request, false));
        Host.ok(bridge.importFile(Host.base64(Windows.encrypt(centre)), Host.PASSWORD));
        Host.refused(bridge.verifyQr(Host.base64(png)));
    }

    @Test
    public void publicTrustIsStoredForANewCentreAndAnOlderOneIsRefused() throws Exception {
        MainActivity.Bridge bridge = Host.bridge(Host.start());
        KeyPair issuer = issuer();
        String source = MobileData.guid();
        // A public-trust file is plain JSON, not encrypted, and holds only documentSecurity for a
        // new centre id.
        JSONObject newer = new JSONObject().put("format", "examplevendor.colorcar.public-trust").put("version", 1)
            .put("documentSecurity", security(issuer, source, 2, null, true));
        String file = Host.base64(newer.toString().getBytes(StandardCharsets.UTF_8));
        // previewTrust reports the file's revision, and importTrust then stores the file as a new
        // centre.
        assertEquals(2, Host.ok(bridge.previewTrust(file)).getJSONObject("documentSecurity").getInt("stateRevision"));
        Host.ok(bridge.importTrust(file));
        JSONObject stored = Host.ok(bridge.settings()).getJSONArray("sources").getJSONObject(0);
        assertEquals(source, stored.getString("sourceId"));
        assertEquals(2, stored.getJSONObject("documentSecurity").getInt("stateRevision"));
        // This file has the same issuer and source but revision 1, below the stored 2, so even the
        // preview is refused.
        JSONObject older = new JSONObject(newer.toString()).put("documentSecurity", security(issuer, source, 1, null, true));
        Host.refused(bridge.previewTrust(Host.base64(older.toString().getBytes(StandardCharsets.UTF_8))));
    }
}
