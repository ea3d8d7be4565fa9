/*
 * Checks MobileLicense's phone identity and signatures on a test device id. It covers malformed
 * device ids leaving no identity and a new identity giving a new phone code. It also checks that a
 * licence token only verifies against its own signer and phone and is refused by the app's
 * built-in key, and that a backup signature fails once a byte changes.
 */
package ir.melnorex.colorcar.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest {
    private static final String DEVICE = "00112233445566778899aabbccddeeff";
    private Context context;

    @Before
    public void phone() {
        Host.phone();
        context = RuntimeEnvironment.getApplication();
        MobileLicense.initialize(context, DEVICE);
    }

    @Test
    public void badDeviceIdsLeaveNoIdentity() {
        // Each of these device ids leaves no identity, so phone() throws IllegalStateException
        // with a Persian message.
        for (String device : new String[] {DEVICE.toUpperCase(), "00000000000000000000000000000000"}) {
            MobileLicense.initialize(context, device);
            IllegalStateException error = assertThrows(IllegalStateException.class, MobileLicense::phone);
            assertTrue(error.getMessage().matches(".*[\u0600-\u06FF].*"));
        }
    }

    @Test
    public void newIdentityChangesThePhoneCode() throws Exception {
        String before = MobileLicense.phone();
        MobileLicense.recreateIdentity(context, DEVICE);
        assertNotEquals(before, MobileLicense.phone());
    }

    @Test
    public void licenceTokenIsCheckedAgainstItsSignerAndPhone() throws Exception {
        // A fresh 2048-bit RSA pair signs the token, so it verifies only with that public key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair vendor = generator.generateKeyPair();
        String phone = MobileLicense.phone();
        String token = MobileLicenseCrypto.signToken("CCLIC1", new JSONObject().put("v", 1)
            .put("product", MobileLicenseCrypto.PRODUCT).put("licenseId", MobileData.guid())
            .put("phone", phone).put("customer", "مرکز آزمون").put("issuedUtc", MobileLicenseCrypto.utc())
            .put("edition", "full").put("maxDevices", 1).put("issuer", MobileLicenseCrypto.ISSUER),
            vendor.getPrivate());
        assertEquals("مرکز آزمون",
            MobileLicenseCrypto.verifyLicenseWithKey(token, phone, vendor.getPublic()).getString("customer"));
        // The same token checked against the hash of a different phone text is refused.
        assertThrows(IllegalArgumentException.class, () -> MobileLicenseCrypto.verifyLicenseWithKey(token,
            MobileLicenseCrypto.hash("another phone".getBytes(StandardCharsets.UTF_8)), vendor.getPublic()));
        // The same token is refused against the vendor key built into the app.
        assertThrows(IllegalArgumentException.class, () -> MobileLicense.activate(token));
        // The refused activation leaves the licence inactive.
        assertFalse(MobileLicense.isActive());
    }

    @Test
    public void backupSignatureRoundTripsAndRefusesChangedBytes() throws Exception {
        byte[] payload = "backup".getBytes(StandardCharsets.UTF_8);
        byte[] signature = MobileLicense.signBackup(payload);
        MobileLicense.verifyBackup(payload, signature);
        byte[] changed = payload.clone();
        // Flipping the lowest bit of the first byte must make the same signature fail.
        changed[0] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> MobileLicense.verifyBackup(changed, signature));
    }
}
