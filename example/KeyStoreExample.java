import com.dornevia.security.keystore.JKSKeyStoreHandler;

import java.io.FileOutputStream;
import java.security.KeyStore;

/**
 * Writes an empty JKS under target/, then generates a key pair and its CSR, imports the key's
 * certificate as a trusted one, lists the aliases and deletes the trusted entry.
 */
public class KeyStoreExample {
    public static void main(String[] _args) throws Exception {
        String keyStorePath = "target/example.jks";
        String keyStorePassword = "changeit";

        KeyStore emptyStore = KeyStore.getInstance("JKS");
        // Loading with a null stream creates an empty store in memory; store() on a KeyStore that
        // was never loaded throws.
        emptyStore.load(null, null);
        try(FileOutputStream out = new FileOutputStream(keyStorePath)){
            emptyStore.store(out, keyStorePassword.toCharArray());
        }

        // The constructor throws unless the keystore file and the CSR directory both exist, so the
        // empty store is written first.
        JKSKeyStoreHandler handler = new JKSKeyStoreHandler(keyStorePath, keyStorePassword, "target/");

        // generateCSR passes no -keypass to keytool, so the key uses the store password.
        handler.generateKeyPair("RSA", 2048, "web", keyStorePassword, "www.example.com");
        System.out.println(handler.generateCSR("web"));

        // A new alias is needed, because the handler refuses a trusted certificate under an alias
        // that holds a key.
        handler.importTrustCertificate("web-trusted", handler.getCertificate("web"));
        System.out.println("aliases: " + handler.getAllEntryAlias());

        handler.deleteEntry("web-trusted");
        System.out.println("after delete: " + handler.getAllEntryAlias());
    }
}
