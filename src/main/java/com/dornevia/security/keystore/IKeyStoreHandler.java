/*
 * Declares the operations of an alias-keyed key store: creating key pairs, exporting signing
 * requests, reading certificates and private keys, importing certificates, listing aliases and
 * deleting entries. Two protected hooks load and persist the store, so implementations can keep an
 * in-memory copy and write it back after changes.
 */
package com.dornevia.security.keystore;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;

public abstract class IKeyStoreHandler {
    /**
     * Hook that loads the store into memory; the implementation shown calls it from its
     * constructor and again after keytool has changed the file.
     */
    protected abstract void initKeyStore() throws IOException,CertificateException,NoSuchAlgorithmException,KeyStoreException;

    protected abstract void saveKeyStore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException;
    
    public abstract void generateKeyPair(String _algorithm, int _size, String _alias, String _password, String _cnName) throws NoSuchAlgorithmException, GeneralSecurityException ;
    
    public abstract String generateCSR(String _alias)throws IOException;
    
    public abstract Certificate getCertificate(String _alias) throws KeyStoreException;
    
    public abstract PrivateKey getPrivateKey(String _alias, String _password) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException;
       
    public abstract void importTrustCertificate(String _alias, Certificate _certificate) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException;
    
    /**
     * Attaches a certificate to an existing key entry, so the key password is needed to read the
     * key back first.
     */
    public abstract void importCertificate(String _alias, String _keyPassword, Certificate _certificate) throws UnrecoverableKeyException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException;
    
    public abstract boolean hasAlias(String _alias) throws KeyStoreException;
    
    public abstract ArrayList getAllEntryAlias() throws KeyStoreException;
    
    public abstract void deleteEntry(String _alias) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException;
    
}
