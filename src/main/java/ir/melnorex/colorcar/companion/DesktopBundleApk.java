/*
 * Extracts an optional data payload stored in the APK signing block of an APK file, checking the
 * ZIP and block structure along the way. read finds the end-of-central-directory record and uses
 * its central directory offset to reach the signing block that ends just before it. It then walks
 * the block's id-value pairs and checks the payload's length and SHA-256 against its own header.
 * The little-endian helpers bound-check every offset and throw the shared invalid() error, so
 * malformed input surfaces as an IOException rather than an index error.
 */
package ir.melnorex.colorcar.companion;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;

public final class DesktopBundleApk {
    /**
     * Limit on the packed data returned by read; the payload value adds an 8-byte magic and a
     * 36-byte length-and-hash header on top of it.
     */
    public static final int MAX_PAYLOAD_BYTES = 64 * 1024 * 1024;

    private static final long MAX_APK_BYTES = 96L * 1024L * 1024L;
    /**
     * Fits a full payload plus framing: 64 MiB of data leaves about 1 MiB for the 44-byte payload
     * header, the other pairs and the 32 bytes of block size fields and magic.
     */
    private static final long MAX_BLOCK_BYTES = 65L * 1024L * 1024L;
    private static final long PAYLOAD_ID = 0x53484343L;
    private static final long V2_ID = 0x7109871aL;
    private static final long V3_ID = 0xf05368c0L;
    private static final byte[] BLOCK_MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PAYLOAD_MAGIC = "CCAPKD1\n".getBytes(StandardCharsets.US_ASCII);

    private DesktopBundleApk() {}

    /**
     * Returns the verified packed bytes, or null when the signing block has no payload pair; any
     * structural or hash mismatch, including a block without a v2 or v3 pair, throws IOException.
     */
    public static byte[] read(File apk) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(apk, "r")) {
            long length = raf.length();
            // 54 is the smallest layout accepted: a 32-byte signing block (size, size copy,
            // 16-byte magic) plus a 22-byte EOCD with no comment.
            if (length < 54 || length > MAX_APK_BYTES) throw invalid();
            // The end-of-central-directory record sits within the last 22 + 65535 bytes.
            int readLength = (int) Math.min(length, 22 + 65535);
            byte[] tail = new byte[readLength];
            long tailOffset = length - readLength;
            raf.seek(tailOffset);
            raf.readFully(tail);
            int eocdInTail = -1;
            // Scanning backwards, a signature match counts only when its comment length at offset
            // 20 reaches exactly to the end of the file, so comment bytes that happen to contain
            // the signature are skipped.
            for (int i = tail.length - 22; i >= 0; i--) {
                if (u32(tail, i) == 0x06054b50L
                        && i + 22 + u16(tail, i + 20) == tail.length) {
                    eocdInTail = i;
                    break;
                }
            }
            if (eocdInTail < 0) throw invalid();
            long eocdOffset = tailOffset + eocdInTail;
            // Both disk numbers must be zero, entries on this disk must equal total entries, and
            // 65535 entries is the ZIP64 marker.
            if (u16(tail, eocdInTail + 4) != 0 ||
                    u16(tail, eocdInTail + 6) != 0 ||
                    u16(tail, eocdInTail + 8) != u16(tail, eocdInTail + 10) ||
                    u16(tail, eocdInTail + 10) == 65535) throw invalid();
            // ZIP64 archives are rejected.
            if (eocdOffset >= 20) {
                // A ZIP64 locator would sit in the 20 bytes just before the EOCD; the enclosing
                // guard keeps this seek from going negative.
                byte[] zip64Locator = new byte[4];
                raf.seek(eocdOffset - 20);
                raf.readFully(zip64Locator);
                if (u32(zip64Locator, 0) == 0x07064b50L) throw invalid();
            }
            long centralDirectoryOffset = u32(tail, eocdInTail + 16);
            long centralDirectorySize = u32(tail, eocdInTail + 12);
            // All-ones values are ZIP64 placeholders, 32 bytes is the least room a signing block
            // needs, and the central directory must run exactly up to the EOCD.
            if (centralDirectoryOffset == 0xffff_ffffL || centralDirectorySize == 0xffff_ffffL ||
                    centralDirectoryOffset < 32 ||
                    centralDirectorySize + centralDirectoryOffset != eocdOffset) throw invalid();

            // The APK signing block ends right before the central directory.
            byte[] trailingFooter = new byte[24];
            raf.seek(centralDirectoryOffset - 24);
            raf.readFully(trailingFooter);
            if (!matches(trailingFooter, 8, BLOCK_MAGIC)) throw invalid();
            // This size counts everything after the leading 8-byte size field, footer included, so
            // it is at least 24 and the block starts at centralDirectoryOffset minus it minus 8.
            long blockSizeBeforeFooter = u64(trailingFooter, 0);
            if (blockSizeBeforeFooter < 24 ||
                    blockSizeBeforeFooter > MAX_BLOCK_BYTES - 8 ||
                    blockSizeBeforeFooter + 8 > centralDirectoryOffset) throw invalid();
            long blockOffset = centralDirectoryOffset - blockSizeBeforeFooter - 8;
            byte[] blockHeader = new byte[8];
            raf.seek(blockOffset);
            raf.readFully(blockHeader);
            // The leading size must repeat the footer's value, confirming blockOffset landed on
            // the real block start.
            if (u64(blockHeader, 0) != blockSizeBeforeFooter) throw invalid();

            // Walk the id-value pairs; each id may appear once and a v2 or v3 signature is required.
            long pairs = blockOffset + 8;
            long pairsEnd = centralDirectoryOffset - 24;
            HashSet<Long> seen = new HashSet<>();
            int pairCount = 0;
            boolean hasSigningScheme = false;
            long payloadSize = 0;
            long payloadOffset = -1;
            while (pairs < pairsEnd) {
                // Each pair needs an 8-byte length and a 4-byte id; the 1024 cap bounds the loop.
                if (pairsEnd - pairs < 12 || pairCount++ >= 1024) throw invalid();
                byte[] prefix = new byte[12];
                raf.seek(pairs);
                raf.readFully(prefix);
                long pairSize = u64(prefix, 0);
                long id = u32(prefix, 8);
                // pairSize covers the id and value but not its own 8 bytes, so it is at least 4
                // and the pair must end at or before pairsEnd.
                if (pairSize < 4 || pairSize > pairsEnd - pairs - 8) throw invalid();
                // Only these three ids are checked for repeats; other ids may appear any number of
                // times.
                if ((id == PAYLOAD_ID || id == V2_ID || id == V3_ID) &&
                        !seen.add(id)) throw invalid();
                if (id == V2_ID || id == V3_ID) hasSigningScheme = true;
                if (id == PAYLOAD_ID) {
                    // For 100 packed bytes the value holds 8 + 4 + 32 + 100 = 144 bytes, so
                    // pairSize is 148, payloadSize 144, starting after the 12-byte prefix.
                    payloadSize = pairSize - 4;
                    payloadOffset = pairs + 12;
                }
                pairs += 8 + pairSize;
            }
            // The pairs must fill the area exactly, so a last pair ending short of the footer
            // fails here.
            if (pairs != pairsEnd || !hasSigningScheme) throw invalid();
            if (payloadOffset < 0) return null;
            // Payload header: magic, 32-bit length at offset 8, SHA-256 of the data at offset 12.
            if (payloadSize < PAYLOAD_MAGIC.length + 37 ||
                    payloadSize > MAX_PAYLOAD_BYTES + PAYLOAD_MAGIC.length + 36) throw invalid();
            // The preceding bound requires at least one data byte and at most MAX_PAYLOAD_BYTES
            // plus the 44-byte header.
            byte[] header = new byte[PAYLOAD_MAGIC.length + 36];
            raf.seek(payloadOffset);
            raf.readFully(header);
            if (!matches(header, 0, PAYLOAD_MAGIC)) throw invalid();
            long packedSize = u32(header, 8);
            // The declared length must account for every byte of the value, so extra bytes after
            // the data are rejected.
            if (packedSize == 0 || packedSize > MAX_PAYLOAD_BYTES ||
                    PAYLOAD_MAGIC.length + 36 + packedSize != payloadSize) throw invalid();
            byte[] packed = new byte[(int) packedSize];
            // No seek is needed: reading the header left the file pointer on the first data byte.
            raf.readFully(packed);
            byte[] actualHash;
            try {
                actualHash = MessageDigest.getInstance("SHA-256").digest(packed);
            } catch (NoSuchAlgorithmException error) {
                throw new IOException("بررسی اطلاعات همراه گوشی انجام نشد.", error);
            }
            byte[] expectedHash = Arrays.copyOfRange(header, 12, 44);
            // A hash mismatch gets its own message, separate from the structural error.
            if (!MessageDigest.isEqual(actualHash, expectedHash)) {
                throw new IOException(
                        "اطلاعات همراه برنامه ناقص یا تغییر کرده است؛ در ویندوز خروجی تازه بگیرید.");
            }
            return packed;
        }
    }

    private static boolean matches(byte[] bytes, int offset, byte[] expected) {
        // Returns false instead of throwing when expected would run past the array.
        if (offset < 0 || offset > bytes.length - expected.length) return false;
        for (int i = 0; i < expected.length; i++) {
            if (bytes[offset + i] != expected[i]) return false;
        }
        return true;
    }

    private static int u16(byte[] bytes, int offset) throws IOException {
        if (offset < 0 || offset > bytes.length - 2) throw invalid();
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    private static long u32(byte[] bytes, int offset) throws IOException {
        if (offset < 0 || offset > bytes.length - 4) throw invalid();
        return (bytes[offset] & 0xffL) | ((bytes[offset + 1] & 0xffL) << 8) |
                ((bytes[offset + 2] & 0xffL) << 16) | ((bytes[offset + 3] & 0xffL) << 24);
    }

    private static long u64(byte[] bytes, int offset) throws IOException {
        // A set top bit is rejected so every result fits a non-negative long and later size sums
        // cannot wrap negative.
        if (offset < 0 || offset > bytes.length - 8 || (bytes[offset + 7] & 0x80) != 0) throw invalid();
        long value = 0;
        for (int i = 0; i < 8; i++) value |= (bytes[offset + i] & 0xffL) << (i * 8);
        return value;
    }

    /**
     * Returns rather than throws so callers write throw invalid() and the compiler sees that the
     * branch ends.
     */
    private static IOException invalid() {
        return new IOException("ساختار فایل نصب یا اطلاعات همراه گوشی معتبر نیست. خروجی تازهٔ ویندوز را دریافت کنید.");
    }
}
