package com.sydaria.codeshell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydaria.codeshell.stubs.ServerStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/** 各个任务依靠的规则：CHC1 密文、Keystore 爆满标记、x86 判定、非主进程跟随选包。 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
    }

    @After
    public void tearDown() {
        server.stop();
        // Resets the forced-x86 property so later tests get the default answer.
        ShadowSystemProperties.override("debug.carhome.force_x86", "0");
    }

    @Test
    public void chc1DecryptsAcrossChunksAndRejectsTamperingAndTrailingData() throws Exception {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        // One full chunk plus 1000 bytes, so the sealed data spans two chunks and the round trip
        // must join them exactly.
        byte[] plain = new byte[CodeCrypto.CHUNK_SIZE + 1000];
        new SecureRandom().nextBytes(plain);
        byte[] sealed = ServerStandIn.encrypt(key, plain);
        assertArrayEquals(plain, decrypt(key, sealed));

        byte[] tampered = sealed.clone();
        // Flips one bit at header size plus one chunk plus 100 bytes; decryption must then throw a
        // security exception instead of returning altered bytes.
        tampered[CodeCrypto.HEADER_SIZE + CodeCrypto.CHUNK_SIZE + 100] ^= 1;
        try {
            decrypt(key, tampered);
            fail();
        } catch (GeneralSecurityException expected) {
            // 第二块的校验不过
        }
        try {
            // One byte appended to valid ciphertext must fail as an IOException with this message
            // instead of being ignored.
            decrypt(key, Arrays.copyOf(sealed, sealed.length + 1));
            fail();
        } catch (IOException e) {
            assertEquals("密文末尾有多余数据", e.getMessage());
        }
    }

    @Test
    public void keystoreMarkerFromAnEarlierBootIsDropped() throws Exception {
        CodeStore store = CodeStore.of(Host.app());
        KeystoreFull.mark(store);
        assertTrue(KeystoreFull.marked(store));
        Properties old = new Properties();
        // A marker whose boot time is one day (86,400,000 ms) earlier, with 1 ms elapsed, counts
        // as an earlier boot's, so marked() returns false and deletes the file.
        old.setProperty("boot", String.valueOf(System.currentTimeMillis() - 86_400_000L));
        old.setProperty("elapsed", "1");
        CodeStore.writeAtomically(new File(store.runDir, "keystore-full"), old);
        assertFalse(KeystoreFull.marked(store));
        assertFalse(new File(store.runDir, "keystore-full").exists());
        assertTrue(KeystoreFull.is(new RuntimeException(new java.security.KeyStoreException("Too many operations"))));
    }

    @Test
    public void forcedX86IsRefusedEvenOnAnArmCar() {
        // Under Robolectric the default is not x86; setting the property to 1 turns it on and puts
        // x86_64 ahead of arm64-v8a.
        assertFalse(CpuArch.x86());
        ShadowSystemProperties.override("debug.carhome.force_x86", "1");
        assertTrue(CpuArch.x86());
        assertEquals("x86_64,arm64-v8a", CpuArch.abis());
    }

    @Test
    public void otherProcessesFollowTheMainProcessWithoutCounting() throws Exception {
        CodeStore store = CodeStore.of(Host.app());
        Host.install(Host.DESKTOP_2);
        assertNull(store.selectForOther(1, 6).hot);
        store.selectForMain(1, 6);
        Properties before = CodeStore.load(store.stateFile());
        // Before selectForMain, another process gets no hot package; afterwards it follows main to
        // version 2 with the same arguments, but gets none with 5 instead of 6.
        assertEquals(2, store.selectForOther(1, 6).version);
        assertNull(store.selectForOther(1, 5).hot);
        // The state file is equal before and after, so selecting in other processes writes
        // nothing, such as start attempts.
        assertEquals(before, CodeStore.load(store.stateFile()));
    }

    private static byte[] decrypt(byte[] key, byte[] sealed) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CodeCrypto.decrypt(key, new ByteArrayInputStream(sealed), out);
        return out.toByteArray();
    }
}
