/*
 * Handles CHC1 code packages end to end: it recognises the magic, decrypts AES-GCM ciphertext one
 * chunk at a time, and keeps an RSA key pair in AndroidKeyStore. The public half of that pair is
 * exported as base64 SPKI, and the private half unwraps the 32-byte content key that decrypt
 * needs. It also checks a SHA256withECDSA signature kept in the zip end-of-central-directory
 * comment against the built-in public key. Finally, it patches a fixed 256-byte stored entry with
 * a watermark and fixes that entry's CRCs in place. Keystore work runs inside
 * LegacyKeystoreContext.enter().
 */
package com.sydaria.codeshell;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 代码包的加解密、设备密钥、签名校验与水印写入。
 */
public final class CodeCrypto {

    static final byte[] MAGIC = "CHC1".getBytes(StandardCharsets.US_ASCII);
    /**
     * The header fields sit at these offsets: magic at 0, chunk size at 4, nonce at 8 to 19, and a
     * big-endian plain size at 20; the whole header also opens every chunk's AAD.
     */
    static final int HEADER_SIZE = 28;               // magic4 + chunkSize4 + nonce12 + plainSize8
    /**
     * The tag length in bytes matches the 128-bit tag given to GCMParameterSpec, so each
     * ciphertext chunk is its plaintext length plus 16.
     */
    static final int TAG_SIZE = 16;
    static final int CHUNK_SIZE = 1 << 20;
    static final int WATERMARK_SIZE = 256;
    static final String DEVICE_KEY_ALIAS = "carhome_code_device_v1";
    static final String SIGNATURE_PREFIX = "CHSIG1:";
    public static final String WATERMARK_ENTRY = "assets/carhome-code/wm.bin";
    public static final String WATERMARK_ASSET = "carhome-code/wm.bin";

    private CodeCrypto() {}

    /**
     * Returns true only when the first four bytes equal CHC1; files shorter than four bytes, or
     * files that can't be read, give false instead of an exception.
     */
    public static boolean encrypted(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] m = new byte[MAGIC.length];
            raf.readFully(m);
            return Arrays.equals(m, MAGIC);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 流式解密 CHC1 密文：密文从 {@code in} 读，明文往 {@code out} 写。
     * 按 1MB 分块，每块独立做 GCM 校验，内存占用与代码包大小无关。
     */
    static void decrypt(byte[] key, InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
        byte[] h = new byte[HEADER_SIZE];
        readFully(in, h, HEADER_SIZE);
        ByteBuffer hb = ByteBuffer.wrap(h).order(ByteOrder.BIG_ENDIAN);
        for (int i = 0; i < MAGIC.length; i++) if (h[i] != MAGIC[i]) throw new IOException("不是代码包密文");
        // Every chunk except the last holds exactly CHUNK_SIZE plaintext bytes, so a header
        // declaring any other size is rejected.
        if (hb.getInt(4) != CHUNK_SIZE) throw new IOException("密文分块大小不对");
        long plainSize = hb.getLong(20);
        if (plainSize < 0) throw new IOException("密文长度不对");
        // The count rounds up, and empty plaintext still has one tag-only chunk; for plainSize
        // 2,621,440 this gives 3 chunks, and the last one holds 2,621,440 − 2 × 1,048,576 =
        // 524,288 bytes.
        long chunkCount = plainSize == 0 ? 1 : (plainSize + CHUNK_SIZE - 1) / CHUNK_SIZE;

        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // One buffer sized for a full chunk plus its tag is reused for every chunk, so memory use
        // stays near 1 MiB.
        byte[] buf = new byte[CHUNK_SIZE + TAG_SIZE];
        byte[] nonce = new byte[12];
        byte[] meta = new byte[9];
        byte[] aad = new byte[HEADER_SIZE + 9];
        System.arraycopy(h, 0, aad, 0, HEADER_SIZE);
        for (long i = 0; i < chunkCount; i++) {
            // The cast cannot overflow because the value is never more than CHUNK_SIZE.
            int chunkLen = (int) (i == chunkCount - 1 ? plainSize - i * CHUNK_SIZE : CHUNK_SIZE);
            int ctLen = chunkLen + TAG_SIZE;
            readFully(in, buf, ctLen);
            // nonce 取自头部 12 字节，后 8 字节与块号异或，前 4 字节不变。
            System.arraycopy(h, 8, nonce, 0, 12);
            ByteBuffer.wrap(nonce, 4, 8).putLong(ByteBuffer.wrap(nonce, 4, 8).getLong() ^ i);
            // AAD = 头部 + 块号 + 是否末块
            ByteBuffer.wrap(meta).putLong(i).put((byte) (i == chunkCount - 1 ? 1 : 0));
            System.arraycopy(meta, 0, aad, HEADER_SIZE, meta.length);
            c.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(128, nonce));
            c.updateAAD(aad);
            out.write(c.doFinal(buf, 0, ctLen));
        }
        // Any byte after the declared last chunk is an error.
        if (in.read() != -1) {
            throw new IOException("密文末尾有多余数据");
        }
    }

    /**
     * Loops because read may return fewer bytes than asked; reaching end of stream before len
     * bytes are read throws.
     */
    private static void readFully(InputStream in, byte[] buf, int len) throws IOException {
        int off = 0;
        while (off < len) {
            int n = in.read(buf, off, len - off);
            if (n < 0) throw new IOException("密文不完整");
            off += n;
        }
    }

    private static KeyStore keyStore() throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore has to be loaded with a null parameter before any alias can be looked
        // up.
        ks.load(null);
        return ks;
    }

    /**
     * 设备公钥（SPKI 的 base64）。
     * <p>首次调用会现场生成设备密钥对，之后复用同一把。
     */
    static synchronized String devicePublicKey() throws GeneralSecurityException, IOException {
        try (LegacyKeystoreContext ignored = LegacyKeystoreContext.enter()) {
            return devicePublicKeyLocked();
        }
    }
    /**
     * Runs under the class lock taken by devicePublicKey, so concurrent first calls don't each
     * generate a pair under the same alias.
     */
    private static String devicePublicKeyLocked() throws GeneralSecurityException, IOException {
        KeyStore ks = keyStore();
        Certificate cert = ks.getCertificate(DEVICE_KEY_ALIAS);
        if (cert == null) {
            // The key can only decrypt with OAEP, and SHA-1 is among its allowed digests because
            // unwrapLocked uses OAEP with SHA-1.
            KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            g.initialize(new KeyGenParameterSpec.Builder(DEVICE_KEY_ALIAS,
                    KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .build());
            g.generateKeyPair();
            cert = ks.getCertificate(DEVICE_KEY_ALIAS);
        }
        return Base64.encodeToString(cert.getPublicKey().getEncoded(), Base64.NO_WRAP);
    }

    /** 用设备私钥解开包装过的内容密钥；失败时抛异常。 */
    static byte[] unwrap(String token) throws GeneralSecurityException, IOException {
        try (LegacyKeystoreContext ignored = LegacyKeystoreContext.enter()) {
            return unwrapLocked(token);
        }
    }
    /**
     * Not synchronized; it throws when devicePublicKey has never created the key or the key has
     * been removed.
     */
    private static byte[] unwrapLocked(String token) throws GeneralSecurityException, IOException {
        KeystoreFull.simulate();
        KeyStore ks = keyStore();
        PrivateKey privateKey = (PrivateKey) ks.getKey(DEVICE_KEY_ALIAS, null);
        if (privateKey == null) throw new GeneralSecurityException("设备密钥不见了");
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        c.init(Cipher.DECRYPT_MODE, privateKey);
        // A malformed base64 token makes Base64.decode throw IllegalArgumentException, which
        // propagates to the caller.
        byte[] key = c.doFinal(Base64.decode(token, Base64.DEFAULT));
        // Only a 32-byte result, used as the AES-256 key for decrypt, is accepted.
        if (key.length != 32) throw new GeneralSecurityException("内容密钥长度不对");
        return key;
    }

    /**
     * 校验代码包的签名：zip 末尾注释区放的是 {@code CHSIG1:} 加 base64 的 ECDSA 签名，
     * 签名覆盖注释之前的全部字节。
     */
    static boolean verifySignature(File file) {
        // Every failure, whether I/O, key parsing, bad base64 or a missing record, ends in false
        // instead of an exception.
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long size = raf.length();
            // An EOCD record is 22 bytes with at most a 65,535-byte comment, so it must start in
            // the last 65,557 bytes; files under 22 bytes skip the loop and fail.
            int tail = (int) Math.min(size, 22 + 0xFFFF);
            byte[] b = new byte[tail];
            raf.seek(size - tail);
            raf.readFully(b);
            // 从后往前找注释恰好延伸到文件末尾的 EOCD 记录。
            for (int i = b.length - 22; i >= 0; i--) {
                if (b[i] != 0x50 || b[i+1] != 0x4B || b[i+2] != 0x05 || b[i+3] != 0x06) continue;
                int commentLen = (b[i+20] & 0xFF) | ((b[i+21] & 0xFF) << 8);
                if (i + 22 + commentLen != b.length) continue;
                String comment = new String(b, i + 22, commentLen, StandardCharsets.US_ASCII);
                // The last record whose comment reaches the end decides the result, and without
                // the prefix it fails at once rather than searching earlier records.
                if (!comment.startsWith(SIGNATURE_PREFIX)) return false;
                byte[] signature = Base64.decode(comment.substring(SIGNATURE_PREFIX.length()).trim(), Base64.DEFAULT);

                KeyFactory kf = KeyFactory.getInstance("EC");
                PublicKey pub = kf.generatePublic(
                        new X509EncodedKeySpec(Base64.decode(BuildConfig.CODE_SIGN_PUBKEY, Base64.DEFAULT)));
                // 分块把注释之前的内容灌给 Signature。
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(pub);
                // The signed bytes run up to commentStart, so they cover the entries, the central
                // directory and the EOCD record with its comment-length field, but not the comment
                // itself.
                long commentStart = size - commentLen;
                raf.seek(0);
                byte[] chunk = new byte[1 << 18];
                for (long off = 0; off < commentStart; ) {
                    // Reads in 256 KiB steps, capped so that no comment byte ever reaches the
                    // verifier.
                    int n = raf.read(chunk, 0, (int) Math.min(chunk.length, commentStart - off));
                    if (n < 0) return false;
                    verifier.update(chunk, 0, n);
                    off += n;
                }
                return verifier.verify(signature);
            }
        } catch (IOException | GeneralSecurityException | IllegalArgumentException ignored) {}
        return false;
    }

    /**
     * 把水印写进代码包的 {@code assets/carhome-code/wm.bin} 占位条目。
     *
     * <p>占位条目须为不压缩、256 字节；原地覆写数据，并更新本地头（或数据描述符）
     * 与中央目录里的 CRC，不重打 zip。
     */
    static void writeWatermark(File file, String uniqueString) throws IOException {
        // 固定长度 NUL 填充：不足部分置零，长度恒 256。
        byte[] newData = new byte[WATERMARK_SIZE];
        // Non-ASCII characters become '?'; a 10-byte string gives those 10 bytes followed by 246
        // zeros.
        byte[] srcBytes = uniqueString.getBytes(StandardCharsets.US_ASCII);
        if (srcBytes.length > WATERMARK_SIZE) {
            throw new IOException("水印太长");
        }
        System.arraycopy(srcBytes, 0, newData, 0, srcBytes.length);
        CRC32 crc = new CRC32();
        crc.update(newData);
        int newCrc = (int) crc.getValue();

        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            long size = raf.length();
            int tail = (int) Math.min(size, 22 + 0xFFFF);
            byte[] b = new byte[tail];
            raf.seek(size - tail);
            raf.readFully(b);

            int eocdIdx = -1;
            // Unlike verifySignature, this takes the last EOCD signature without checking that its
            // comment reaches the end.
            for (int i = b.length - 22; i >= 0; i--) {
                if (b[i] == 0x50 && b[i+1] == 0x4B && b[i+2] == 0x05 && b[i+3] == 0x06) {
                    eocdIdx = i;
                    break;
                }
            }
            if (eocdIdx < 0) throw new IOException("不是 zip");

            // The absolute indexes count from the start of b, not from eocdIdx, which is why
            // eocdIdx is added; the entry count is at 10, the directory size at 12 and the
            // directory offset at 16.
            ByteBuffer eocd = ByteBuffer.wrap(b, eocdIdx, 22).order(ByteOrder.LITTLE_ENDIAN);
            int entryCount = eocd.getShort(eocdIdx + 10) & 0xFFFF;
            long cdSize = eocd.getInt(eocdIdx + 12) & 0xFFFFFFFFL;
            long cdOffset = eocd.getInt(eocdIdx + 16) & 0xFFFFFFFFL;

            byte[] cdBuf = new byte[(int) cdSize];
            raf.seek(cdOffset);
            raf.readFully(cdBuf);
            ByteBuffer cd = ByteBuffer.wrap(cdBuf).order(ByteOrder.LITTLE_ENDIAN);

            int pos = 0;
            for (int i = 0; i < entryCount; i++) {
                if (cd.getInt(pos) != 0x02014B50) throw new IOException("中央目录坏了");
                int method = cd.getShort(pos + 10) & 0xFFFF;
                long uncompSize = cd.getInt(pos + 24) & 0xFFFFFFFFL;
                int nameLen = cd.getShort(pos + 28) & 0xFFFF;
                int extraLen = cd.getShort(pos + 30) & 0xFFFF;
                int commentLen = cd.getShort(pos + 32) & 0xFFFF;
                long localHeaderOffset = cd.getInt(pos + 42) & 0xFFFFFFFFL;

                if (nameLen == WM_NAME.length && regionEquals(cdBuf, pos + 46, WM_NAME)) {
                    // The entry must be stored uncompressed with exactly 256 bytes, so overwriting
                    // its data leaves all sizes and offsets valid and only the CRCs change.
                    if (method != 0 || uncompSize != WATERMARK_SIZE) {
                        throw new IOException("水印占位不合规");
                    }
                    byte[] lh = new byte[30];
                    raf.seek(localHeaderOffset);
                    raf.readFully(lh);
                    ByteBuffer lhb = ByteBuffer.wrap(lh).order(ByteOrder.LITTLE_ENDIAN);
                    if (lhb.getInt(0) != 0x04034B50) throw new IOException("本地头坏了");
                    int lhFlags = lhb.getShort(6) & 0xFFFF;
                    int lhNameLen = lhb.getShort(26) & 0xFFFF;
                    // The local header's own name and extra lengths are used because its extra
                    // field can differ from the central directory's.
                    int lhExtraLen = lhb.getShort(28) & 0xFFFF;

                    long dataOff = localHeaderOffset + 30 + lhNameLen + lhExtraLen;
                    raf.seek(dataOff);
                    raf.write(newData);

                    // 有数据描述符时 crc32 紧跟数据，若描述符带签名则再后移 4 字节。
                    if ((lhFlags & (1 << 3)) != 0) {
                        byte[] ddSig = new byte[4];
                        raf.readFully(ddSig);
                        int crcOff = (ByteBuffer.wrap(ddSig).order(ByteOrder.LITTLE_ENDIAN).getInt() == 0x08074B50)
                                ? 4 : 0;
                        writeIntLE(raf, dataOff + WATERMARK_SIZE + crcOff, newCrc);
                    } else {
                        writeIntLE(raf, localHeaderOffset + 14, newCrc);
                    }
                    // The central directory's CRC field, at offset 16 of the entry, is updated in
                    // both cases.
                    writeIntLE(raf, cdOffset + pos + 16, newCrc);
                    return; // 一包一个水印。
                }
                // Each central directory entry is 46 fixed bytes followed by its name, extra field
                // and comment.
                pos += 46 + nameLen + extraLen + commentLen;
            }
            throw new IOException("代码包里没有水印占位");
        }
    }

    private static final byte[] WM_NAME = WATERMARK_ENTRY.getBytes(StandardCharsets.UTF_8);

    /**
     * Returns false instead of throwing when the compared region would run past the end of a.
     */
    private static boolean regionEquals(byte[] a, int off, byte[] b) {
        if (off + b.length > a.length) return false;
        for (int i = 0; i < b.length; i++) if (a[off + i] != b[i]) return false;
        return true;
    }

    /**
     * Writes the least significant byte first, as zip fields are little-endian.
     */
    private static void writeIntLE(RandomAccessFile raf, long off, int v) throws IOException {
        raf.seek(off);
        raf.write(new byte[]{(byte) v, (byte) (v >>> 8), (byte) (v >>> 16), (byte) (v >>> 24)});
    }

    /**
     * SHA-256 is required on every Java platform, so a missing algorithm is rethrown as an
     * unchecked error.
     */
    static String sha256Hex(byte[] data) {
        try {
            return CodeShell.hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
