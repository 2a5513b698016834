/*
 * Every test gets its own temporary folder, holding a fresh keystore file and a CSR directory, and
 * a handler opened on them. reopen() builds a second handler on the same file, so an assertion
 * made through it shows that a change was written to disk and not only kept in memory. The failure
 * tests check the exception type and its message or cause, so they break if the handler's wording
 * or wrapping changes. The folder rule deletes everything after each test, so no test depends on
 * another's entries.
 */
package com.dornevia.security.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test writes an empty JKS into a temporary folder and works on it through the handler.
 * keytool exits the JVM on any error, so passwords have at least 6 characters and aliases are new;
 * generateCSR passes no -keypass, so keys whose CSR is made use the store password.
 */
public class JKSKeyStoreHandlerTest {
    /**
     * Must match the password the empty store is saved with in writeEmptyStore, or every
     * constructor call fails its integrity check.
     */
    private static final String STORE_PASSWORD = "storepass";
    /**
     * Differs from STORE_PASSWORD, so a test that recovers a key proves the key password is kept
     * separate from the store password.
     */
    private static final String KEY_PASSWORD = "keypass1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String keyStorePath;
    private String csrPath;
    private JKSKeyStoreHandler handler;

    @Before
    public void writeEmptyStore() throws Exception {
        keyStorePath = new File(folder.getRoot(), "test.jks").getPath();
        // The trailing separator matters: the CSR test reads csrPath + "web.csr" and expects a
        // file inside this folder.
        csrPath = folder.newFolder("csr").getPath() + File.separator;
        KeyStore emptyStore = KeyStore.getInstance("JKS");
        // Loading from a null stream yields an empty, initialised store that can be saved at once.
        emptyStore.load(null, null);
        try(FileOutputStream out = new FileOutputStream(keyStorePath)){
            emptyStore.store(out, STORE_PASSWORD.toCharArray());
        }
        handler = reopen();
    }

    private JKSKeyStoreHandler reopen() throws Exception {
        return new JKSKeyStoreHandler(keyStorePath, STORE_PASSWORD, csrPath);
    }

    @Test
    public void opensEmptyStoreWithNoAliases() throws Exception {
        assertTrue(handler.getAllEntryAlias().isEmpty());
        assertFalse(handler.hasAlias("web"));
        assertNull(handler.getCertificate("web"));
    }

    @Test
    public void generateKeyPairWritesKeyEntryToFile() throws Exception {
        handler.generateKeyPair("RSA", 2048, "web", KEY_PASSWORD, "www.example.com");

        assertTrue(handler.hasAlias("web"));
        X509Certificate certificate = (X509Certificate)handler.getCertificate("web");
        // The last argument to generateKeyPair becomes the subject's single CN attribute.
        assertEquals("CN=www.example.com", certificate.getSubjectX500Principal().getName());
        // A fresh handler lists exactly this one alias, so the key entry reached the file.
        assertEquals(Arrays.asList("web"), reopen().getAllEntryAlias());
    }

    @Test
    public void generateCSRReturnsTheCsrFileItWrote() throws Exception {
        handler.generateKeyPair("RSA", 2048, "web", STORE_PASSWORD, "www.example.com");

        String csr = handler.generateCSR("web");

        // The returned string must equal the file byte for byte, so generateCSR returns the file's
        // contents rather than building its own text.
        String written = new String(Files.readAllBytes(new File(csrPath + "web.csr").toPath()), StandardCharsets.UTF_8);
        assertEquals(written, csr);
        assertTrue(csr.startsWith("-----BEGIN NEW CERTIFICATE REQUEST-----"));
        // trim() because the file ends with a line break after the END marker.
        assertTrue(csr.trim().endsWith("-----END NEW CERTIFICATE REQUEST-----"));
    }

    @Test
    public void getPrivateKeyReturnsTheKeyOfTheCertificate() throws Exception {
        handler.generateKeyPair("RSA", 2048, "web", KEY_PASSWORD, "www.example.com");

        PrivateKey privateKey = handler.getPrivateKey("web", KEY_PASSWORD);

        RSAPublicKey publicKey = (RSAPublicKey)handler.getCertificate("web").getPublicKey();
        // RSA keys of one pair share a modulus, so a match proves that the recovered private key
        // belongs to the certificate stored under the same alias.
        assertEquals(publicKey.getModulus(), ((RSAPrivateKey)privateKey).getModulus());
    }

    @Test
    public void importTrustCertificateIsSavedToFile() throws Exception {
        handler.generateKeyPair("RSA", 2048, "web", KEY_PASSWORD, "www.example.com");
        Certificate certificate = handler.getCertificate("web");

        handler.importTrustCertificate("trusted", certificate);

        // Certificate equality compares encoded forms, so the trusted entry holds the same
        // certificate.
        assertEquals(certificate, reopen().getCertificate("trusted"));
    }

    @Test
    public void importCertificateReplacesChainOfKeyEntry() throws Exception {
        handler.generateKeyPair("RSA", 2048, "web", KEY_PASSWORD, "www.example.com");
        handler.generateKeyPair("RSA", 2048, "ca", KEY_PASSWORD, "ca.example.com");
        Certificate signed = handler.getCertificate("ca");

        // The replacement certificate comes from a different key pair, so this test checks only
        // that the chain is swapped and saved.
        handler.importCertificate("web", KEY_PASSWORD, signed);

        assertEquals(signed, handler.getCertificate("web"));
        JKSKeyStoreHandler reopened = reopen();
        assertEquals(signed, reopened.getCertificate("web"));
        // The private key must survive the swap and still open with its own password.
        assertNotNull(reopened.getPrivateKey("web", KEY_PASSWORD));
    }

    @Test
    public void deleteEntryRemovesAliasFromFile() throws Exception {
        handler.generateKeyPair("RSA", 2048, "web", KEY_PASSWORD, "www.example.com");

        handler.deleteEntry("web");

        assertFalse(handler.hasAlias("web"));
        assertFalse(reopen().hasAlias("web"));
    }

    @Test
    public void constructorRefusesMissingKeyStoreOrCsrPath() {
        // Appending a suffix gives a path that exists neither as a file nor as a directory.
        String missingStore = keyStorePath + ".missing";
        KeyStoreException noStore = assertThrows(KeyStoreException.class,
                () -> new JKSKeyStoreHandler(missingStore, STORE_PASSWORD, csrPath));
        assertEquals("KeyStore가 존재하지 않습니다. 경로: " + missingStore, noStore.getMessage());

        String missingCsrPath = csrPath + "missing" + File.separator;
        KeyStoreException noCsrPath = assertThrows(KeyStoreException.class,
                () -> new JKSKeyStoreHandler(keyStorePath, STORE_PASSWORD, missingCsrPath));
        assertEquals("Csr path가 존재하지 않습니다. 경로: " + missingCsrPath, noCsrPath.getMessage());
    }

    @Test
    public void constructorWrapsLoaderErrorOnWrongStorePassword() {
        IOException ioe = assertThrows(IOException.class,
                () -> new JKSKeyStoreHandler(keyStorePath, "wrongpass", csrPath));
        // The constructor wraps the loader's IOException in a new one with its own message and
        // keeps the original as the cause.
        assertEquals("Keystore 초기화 실패", ioe.getMessage());
        assertTrue(ioe.getCause() instanceof IOException);
        // JKS reports a failed integrity check on load with this phrase.
        assertTrue(ioe.getCause().getMessage().contains("password was incorrect"));
    }

    @Test
    public void keyRecoveryFailsOnMissingAliasOrWrongPassword() throws Exception {
        handler.generateKeyPair("RSA", 2048, "web", KEY_PASSWORD, "www.example.com");

        KeyStoreException missing = assertThrows(KeyStoreException.class,
                () -> handler.getPrivateKey("nokey", KEY_PASSWORD));
        // The handler's exception carries a cause whose message names the missing alias.
        assertTrue(missing.getCause().getMessage().contains("alias->nokey"));

        assertThrows(UnrecoverableKeyException.class, () -> handler.getPrivateKey("web", "wrongpass"));
        Certificate certificate = handler.getCertificate("web");
        assertThrows(UnrecoverableKeyException.class,
                () -> handler.importCertificate("web", "wrongpass", certificate));
    }

    @Test
    public void importTrustCertificateRefusesKeyAlias() throws Exception {
        handler.generateKeyPair("RSA", 2048, "web", KEY_PASSWORD, "www.example.com");
        Certificate certificate = handler.getCertificate("web");

        // KeyStore refuses a trusted-certificate entry under an alias that holds a key entry.
        assertThrows(KeyStoreException.class, () -> handler.importTrustCertificate("web", certificate));
        // Reopening shows the file still has the key entry's certificate, so nothing was saved
        // after the refusal.
        assertEquals(certificate, reopen().getCertificate("web"));
    }
}
