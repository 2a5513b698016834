/*
 * Implements the key store contract over a JKS file on disk, holding a loaded KeyStore in memory
 * together with the file path, the store password and a directory for signing requests. The
 * constructor checks both paths and loads the file, and reads then go to the in-memory copy.
 * Import and delete change the in-memory store and then call saveKeyStore to rewrite the whole
 * file, while key generation and CSR export run keytool against the file itself, and key
 * generation reloads it afterwards. Caught exceptions are mostly rethrown as new exceptions of the
 * same type with the original attached as cause.
 */
package com.dornevia.security.keystore;

import com.dornevia.util.io.FileIoUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;

import sun.security.tools.KeyTool;


public class JKSKeyStoreHandler extends IKeyStoreHandler {
    private String keyStorePath = null;
    private String csrPath = null;
    private String keyStorePassword = null;
    /**
     * Replaced by initKeyStore on every load; methods that read it assume the constructor has
     * finished loading.
     */
    private KeyStore keyStore = null;

    /**
     * Unused private constructor that keeps instances from being made without paths and a
     * password.
     */
    private JKSKeyStoreHandler(){
    }
    
    public JKSKeyStoreHandler(String _keyStoreFilePath, String _keyStorePassword, String _csrPath) throws IOException,NoSuchAlgorithmException,CertificateException,KeyStoreException {
        keyStorePath = _keyStoreFilePath;
        keyStorePassword = _keyStorePassword;
        csrPath = _csrPath;

        // Both checks run before any load, so a missing keystore file or CSR directory fails fast
        // with a KeyStoreException rather than an I/O error.
        if(! FileIoUtil.hasFile(_keyStoreFilePath)){
            throw new KeyStoreException("KeyStore가 존재하지 않습니다. 경로: " + _keyStoreFilePath);
        }

        if(!FileIoUtil.hasDirectory(_csrPath)){
            throw new KeyStoreException("Csr path가 존재하지 않습니다. 경로: " + _csrPath);            
        }

        initKeyStore();
    }

    protected void initKeyStore() throws IOException,CertificateException,NoSuchAlgorithmException,KeyStoreException {
        try{
            // A new KeyStore instance is made on each call, so a reload drops any in-memory
            // changes not yet written by saveKeyStore.
            keyStore = KeyStore.getInstance("JKS");
            try(FileInputStream keyStoreFileInputStream = new FileInputStream(keyStorePath)){
                // For JKS the password also checks the file's integrity; a wrong password surfaces
                // as an IOException, which is wrapped below.
                keyStore.load(keyStoreFileInputStream, keyStorePassword.toCharArray());    
            }
        }catch(IOException ioe){
        	
        		IOException ioe2 = new IOException("Keystore 초기화 실패");
        		ioe2.initCause(ioe);
        		throw ioe2;
        }catch(java.security.cert.CertificateException ce){
        		CertificateException ce2 = new CertificateException();
        		ce2.initCause(ce);
            throw ce2;	
        }catch(NoSuchAlgorithmException ce){
        		NoSuchAlgorithmException ce2 = new NoSuchAlgorithmException();
        		ce2.initCause(ce);
            throw ce2;	
        }catch(KeyStoreException ce){
        		KeyStoreException ce2 = new KeyStoreException();
        		ce2.initCause(ce);
            throw ce2;	
        }
    }

    /**
     * Widened to public from the protected declaration in the base class. The FileOutputStream
     * truncates the file and store writes every entry back, so afterwards the file matches the
     * in-memory store.
     */
    public void saveKeyStore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        FileOutputStream keyStoreFileOutputStream = null;
        
        try{
            keyStoreFileOutputStream = new FileOutputStream(keyStorePath);
            keyStore.store(keyStoreFileOutputStream, this.keyStorePassword.toCharArray());
            
        }catch(java.security.KeyStoreException ce){
        		KeyStoreException ce2 = new KeyStoreException();
        		ce2.initCause(ce);
            throw ce2;	
        }catch(java.security.NoSuchAlgorithmException ce){
        		NoSuchAlgorithmException ce2 = new NoSuchAlgorithmException();
        		ce2.initCause(ce);
            throw ce2;	
        }catch(java.security.cert.CertificateException ce){
        		CertificateException ce2 = new CertificateException();
        		ce2.initCause(ce);
            throw ce2;	
        }catch(IOException ioe){
        		IOException ioe2 = new IOException("Keystore 초기화 실패");
        		ioe2.initCause(ioe);
            throw ioe2;	
        }finally{
            if(keyStoreFileOutputStream != null){
                keyStoreFileOutputStream.close();
            }
        }

    }

    public void generateKeyPair(String _algorithm, int _size, String _alias, String _password, String _cnName) throws NoSuchAlgorithmException, GeneralSecurityException {
        // keytool writes the new key pair into the keystore file, which is then reloaded
        String[] args = {"-genkey","-keyalg", _algorithm,"-keysize", String.valueOf(_size),"-alias",_alias, "-keypass", _password, "-keystore",keyStorePath,"-storepass",keyStorePassword,"-dname","cn="+_cnName};
        // The dname is built as cn= plus the name only, e.g. _cnName "server01" gives
        // "cn=server01"; the key password and store password are passed as keytool arguments.
        KeyTool.main(args);
        
        // A failed reload is thrown to the caller; a read error comes as a KeyStoreException.
        try {
			initKeyStore();
		} catch (IOException ioe) {
    		KeyStoreException kse2 = new KeyStoreException("Keystore 초기화 실패");
    		kse2.initCause(ioe);
			throw kse2;
		} catch (CertificateException ce) {
			CertificateException ce2 = new CertificateException();
			ce2.initCause(ce);
			throw ce2;
		} catch (NoSuchAlgorithmException ce) {
			NoSuchAlgorithmException ce2 = new NoSuchAlgorithmException();
			ce2.initCause(ce);
			throw ce2;
		} catch (KeyStoreException ce) {
			KeyStoreException ce2 = new KeyStoreException();
			ce2.initCause(ce);
			throw ce2;
		}        
    }

    public String generateCSR(String _alias) throws IOException {
        // The output path is plain concatenation, so csrPath must end with a separator: csrPath
        // "/data/csr/" and alias "web" give "/data/csr/web.csr".
        String[] args = {"-certreq","-alias",_alias,"-keystore",keyStorePath,"-storepass",keyStorePassword, "-file", csrPath+ _alias +".csr"};
        
        KeyTool.main(args);
        
        // The request text comes back from the file keytool just wrote, read through FileIoUtil;
        // the in-memory store is not touched.
        return FileIoUtil.readDataFromFile(csrPath+_alias+".csr");
    }

    public Certificate getCertificate(String _alias) throws KeyStoreException{
        Certificate certificate = null;
        
        try{
            // Returns null when the alias is absent; for a key entry it gives the first
            // certificate of its chain, for a trusted entry that entry's certificate.
            certificate = keyStore.getCertificate(_alias);
        }catch(KeyStoreException kse){
        	KeyStoreException  kse2 = new KeyStoreException();
        	kse2.initCause(kse);
        	throw kse2;
        }
        
        return certificate;
    }

    public PrivateKey getPrivateKey(String _alias, String _password) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException{
        PrivateKey privateKey = null;
        
        try{
            // getKey returns null for an unknown alias or one that holds no key, such as a
            // trusted-certificate entry; a wrong password raises UnrecoverableKeyException.
            privateKey = (PrivateKey)keyStore.getKey(_alias, _password.toCharArray());
            
            if(privateKey == null){
                // This KeyStoreException is thrown inside the try, so the catch below wraps it and
                // the caller sees the alias message only as the cause.
                throw new KeyStoreException("alias에 해당하는 키를 찾을수 없습니다. alias->" + _alias);
            }
        }catch(java.security.NoSuchAlgorithmException nse){
        		NoSuchAlgorithmException nse2 = new NoSuchAlgorithmException();
        		nse2.initCause(nse);
        		throw nse2;
        }catch(java.security.UnrecoverableKeyException ue){
        		UnrecoverableKeyException ue2 = new UnrecoverableKeyException();
        		ue2.initCause(ue);
        		throw ue2;
        }catch(KeyStoreException kse){
        		KeyStoreException kse2 = new KeyStoreException();
        		kse2.initCause(kse);
        		throw kse2;
        }
        
        return privateKey;
    }
    
    public void importCertificate(String _alias, String _keyPassword, Certificate _certificate) throws UnrecoverableKeyException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
    	try{
            
    	    // The existing private key must be recovered first because setKeyEntry needs the key
    	    // itself; a missing key or wrong password ends the import here without touching the
    	    // file.
    	    Key key = getPrivateKey(_alias, _keyPassword);
    	    
            // The entry is rewritten under the same alias and password with a chain of just the
            // given certificate, replacing any earlier chain, and then the file is saved.
            keyStore.setKeyEntry(_alias, key, _keyPassword.toCharArray(), new Certificate[]{_certificate});
            saveKeyStore();
               
    	}catch(java.security.UnrecoverableKeyException ce){
    		UnrecoverableKeyException ce2 = new UnrecoverableKeyException();
    		ce2.initCause(ce);
    		throw ce2;
    	}catch(KeyStoreException ce){
    		KeyStoreException ce2 = new KeyStoreException();
    		ce2.initCause(ce);
    		throw ce2;
    	}catch(java.security.cert.CertificateException ce){
    		CertificateException ce2 = new CertificateException();
    		ce2.initCause(ce);
    		throw ce2;
    	}catch(java.security.NoSuchAlgorithmException ce){
    		NoSuchAlgorithmException ce2 = new NoSuchAlgorithmException();
    		ce2.initCause(ce);
    		throw ce2;
    	}catch(IOException ce){
    		IOException ce2 = new IOException();
    		ce2.initCause(ce);
    		throw ce2;
    	}
    }
     
    public void importTrustCertificate(String _alias, Certificate _certificate) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException{
        try{
            // KeyStore rejects this with a KeyStoreException when the alias already holds a key
            // entry; an existing trusted certificate under the alias is replaced.
            keyStore.setCertificateEntry(_alias, _certificate);
            saveKeyStore();
            
	    }catch(KeyStoreException ce){
			KeyStoreException ce2 = new KeyStoreException();
			ce2.initCause(ce);
			throw ce2;
	    }catch(java.security.cert.CertificateException ce){
			CertificateException ce2 = new CertificateException();
			ce2.initCause(ce);
			throw ce2;
	    }catch(java.security.NoSuchAlgorithmException ce){
			NoSuchAlgorithmException ce2 = new NoSuchAlgorithmException();
			ce2.initCause(ce);
			throw ce2;
	    }catch(IOException ce){
			IOException ce2 = new IOException();
			ce2.initCause(ce);
			throw ce2;
	    }
    }
    
    public boolean hasAlias(String _alias) throws KeyStoreException {
        boolean result = false;
        
        try{
            // True for key entries and trusted-certificate entries alike.
            result = keyStore.containsAlias(_alias);
        }catch(KeyStoreException kse){
            KeyStoreException kse2 = new KeyStoreException();
            kse2.initCause(kse);
            throw kse2;
        }
        
        return result;
    }
    
    public ArrayList getAllEntryAlias() throws KeyStoreException {
		ArrayList arrayList = new ArrayList();
        
        try{
            // Aliases are copied in enumeration order into a raw list of String; an empty store
            // gives an empty list.
            Enumeration aliases = keyStore.aliases();
            String alias = null;
            while(aliases.hasMoreElements()){
                alias = (String)aliases.nextElement();
                arrayList.add(alias);
            }
        }catch(KeyStoreException kse){
            KeyStoreException kse2 = new KeyStoreException();
            kse2.initCause(kse);
            throw kse2;
        }
        
        return arrayList;
    }
    public void deleteEntry(String _alias) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        try{
            // Only the KeyStoreException is rewrapped; failures from saveKeyStore pass through as
            // thrown, and by then the entry is already gone from memory.
            keyStore.deleteEntry(_alias);
            saveKeyStore();
        }catch(KeyStoreException kse){
            KeyStoreException kse2 = new KeyStoreException();
            kse2.initCause(kse);
            throw kse2;
        }
    }
}
