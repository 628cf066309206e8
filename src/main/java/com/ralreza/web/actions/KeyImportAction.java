/*
 * Imports keys and certificates submitted through a key import form, choosing the handling from
 * the form's type string: X.509 or PKCS#7 certificates, PKCS#12, PKCS#1 or PKCS#8 private keys,
 * PGP public keys, key pairs and batch files, JKS keystores, and SSH public keys or key pairs.
 * Private helpers turn the form's input method (file upload, pasted text, LDAP lookup or server
 * URL) into raw bytes, which go to the PKI, PGP or SSH managers for storage. Validation problems
 * are added to the request's ActionErrors, and exceptions are caught at the end of execute and
 * turned into messages. Batch PGP and JKS imports only parse their input, keep the result in the
 * HTTP session and forward to a list page. The static addBatchKeys later stores parsed batch
 * entries using names, comments and passphrases matched by fingerprint.
 */
package com.ralreza.web.actions;

import com.ralreza.auth.ldap.LdapManager;
import com.ralreza.auth.ldap.LdapPolicy;
import com.ralreza.auth.ldap.LdapUtils;
import com.ralreza.server.ManagerException;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.IndefiniteFieldValidationException;
import com.ralreza.server.security.PgpKeyPolicyMap;
import com.ralreza.server.security.ImportErrorContext;
import com.ralreza.server.security.pgp.PgpKeyUtils;
import com.ralreza.server.security.pgp.KeyBundlePair;
import com.ralreza.server.security.pgp.PgpKeyImporter;
import com.ralreza.server.security.pgp.PgpException;
import com.ralreza.server.security.pgp.PgpManager;
import com.ralreza.server.security.pgp.PgpBatchKeyEntry;
import com.ralreza.server.security.pki.FSTrusted;
import com.ralreza.server.security.pki.FSTrustedCertificate;
import com.ralreza.server.security.pki.CertificateImporter;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.server.security.ssh.SshKey;
import com.ralreza.server.security.ssh.SshKeyManager;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.KeyImportForm;
import com.sshtools.publickey.InvalidPassphraseException;

import cryptix.openpgp.PGPKeyBundle;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.upload.FormFile;

public class KeyImportAction extends Action {
    /**
     * Audit logger, used here for the import type trace and for every caught exception.
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    /**
     * Passed to WebUtils together with a MultiFieldValidationException so that each keyed error is
     * filed under a form property; the TreeMap keeps the keys in ascending order.
     */
    private static final Map<Integer, String> IMPORT_FIELD_MAP = new TreeMap<>();


    static {
        // Keys 0 and 1 both map to the Struts global message key, so those errors show at page
        // level rather than beside a field.
        IMPORT_FIELD_MAP.put(0, "org.apache.struts.action.GLOBAL_MESSAGE");
        IMPORT_FIELD_MAP.put(1, "org.apache.struts.action.GLOBAL_MESSAGE");
        IMPORT_FIELD_MAP.put(6, "host");
        IMPORT_FIELD_MAP.put(7, "port");                
        IMPORT_FIELD_MAP.put(14, "password");
    }
      
    /**
     * Builds one KeyImportData per key found in the batch, lone bundles first and then paired
     * bundles, each with a policy map filled by the PGP key parser. For example, a batch holding
     * two lone public keys and one key pair yields three entries in the order lone, lone, pair.
     * Nothing is stored here.
     */
    public static List<KeyImportForm.KeyImportData> parseBatchKeyFile(byte[] batchKeyBytes) throws PgpException{

        // Null input fails here with a NullPointerException before any parsing starts.
        if (batchKeyBytes == null )
            throw new NullPointerException();

        PgpKeyUtils.KeyBatch keyBatch = PgpKeyUtils.parseKeyBatch(batchKeyBytes); 
        List<PGPKeyBundle> singleKeys = keyBatch.getUnpairedKeys();
        List<KeyBundlePair> keyPairs = keyBatch.getPairedKeys();
        
        List<KeyImportForm.KeyImportData> keyList = new ArrayList<>();
        
        
        PgpKeyImporter keyParser = PgpManager.getInstance().getKeyParser();

        
        // A lone bundle is wrapped in a KeyBundlePair holding only that bundle, so lone and paired
        // keys reach populatePolicyMap through the same type.
        for(PGPKeyBundle pgpk : singleKeys) {
            // A fresh policy map per key keeps values from one entry out of the next.
            PgpKeyPolicyMap pgpkmap = new PgpKeyPolicyMap();
            KeyBundlePair keypair = new KeyBundlePair();
            keypair.setKeyBundle(pgpk);
            keyParser.populatePolicyMap(keypair,pgpkmap);
            KeyImportForm.KeyImportData kid =
                    new KeyImportForm.KeyImportData(pgpkmap,keypair);
            keyList.add(kid);
        }
       
  
        for(KeyBundlePair kb : keyPairs) {
            PgpKeyPolicyMap pgpkmap = new PgpKeyPolicyMap();
            keyParser.populatePolicyMap(kb,pgpkmap);
            KeyImportForm.KeyImportData kid =
                    new KeyImportForm.KeyImportData(pgpkmap,kb);
            keyList.add(kid);
        }

        
        return keyList;
    }

    /**
     * For each parsed entry, copies the name, comment and passphrase from any entries in
     * keyEntryList with the same fingerprint, then stores the key. A failure on one key is
     * recorded and the loop moves on, so every key is attempted and all failures are handed to
     * WebUtils together at the end. A null parsed list throws NullPointerException.
     */
    public static void addBatchKeys(List<KeyImportForm.KeyImportData> pgpBatchKeyList,
                                    List<PgpBatchKeyEntry> keyEntryList)
        throws IndefiniteFieldValidationException {

        if (pgpBatchKeyList == null)
            throw new NullPointerException();

        List<ImportErrorContext> importErrorContexts = new ArrayList<ImportErrorContext>();
        
        
        for (KeyImportForm.KeyImportData keyImportData : pgpBatchKeyList) {
            PgpKeyPolicyMap pgpkpm = keyImportData.getPgpKeyPolicyMap();
            KeyBundlePair kb =  keyImportData.getKeyPairBundles();     

            try {
                // Every matching entry is applied in turn, so if two entries share a fingerprint
                // the later one's values win; with no match the key is still stored with the
                // values the parser put in the map.
                for (PgpBatchKeyEntry pgpke : keyEntryList) {

                    // The comparison uses the fingerprint with spaces removed, so entry
                    // fingerprints must be in that form to match.
                    if(pgpke.getFingerprint().equals(keyImportData.getFingerprintWithoutSpaces())) {

                        pgpkpm.setReferenceName(pgpke.getName());
                        pgpkpm.setDisplayName(pgpke.getName());
                        pgpkpm.setComment(pgpke.getComment());

                        // Only key pairs take the passphrase; public-key entries ignore whatever
                        // was supplied.
                        if(pgpkpm.getKeyType().equals(PgpKeyPolicyMap.KEY_PAIR)) {
                            pgpkpm.setPgpPassphrase(pgpke.getPassphrase());
                        }
                    } 
                }
                
                // Storing inside the try means a failure is recorded against this key's
                // fingerprint instead of ending the whole batch.
                PgpManager.getInstance().storeKey(kb, pgpkpm);
            } catch (Exception e) {
                String fingerPrint = pgpkpm.getFingerprintWithoutSpaces();
                // Errors are reported under the alias property unless the cause turns out to be a
                // bad passphrase.
                String propertyName = "alias";

                // The cause is inspected rather than the exception itself; a PgpException cause
                // supplies the message, and a message equal to the invalid-passphrase text from
                // the logging bundle moves the error to the passphrase property. Otherwise the
                // outer exception's own message is used.
                Throwable ex = e.getCause();

                if(ex instanceof PgpException) {
                    String msg = ex.getMessage();
                    if (ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_INVALID_PASSPHRASE").equals(msg)) {
                       propertyName = "passphrase";
                    }
                    
                    ImportErrorContext importErrorContext = new ImportErrorContext(propertyName, fingerPrint, msg);
                    importErrorContexts.add(importErrorContext);
                } else {
                    ImportErrorContext importErrorContext = new ImportErrorContext(propertyName, fingerPrint, e.getMessage());
                    importErrorContexts.add(importErrorContext);
                }
            }

        }
        // Reached only after every entry has been attempted, with all collected contexts.
        WebUtils.throwErrorContextException(importErrorContexts);
    }

    /**
     * Runs the import branch matching the form type, catches any exception into the errors
     * container, then picks a forward from the type. Each errors.isEmpty check halts a branch once
     * any message is in the container, including messages added by the byte helpers.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        KeyImportForm keyImportForm = (KeyImportForm) form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        String type = keyImportForm.getType();
        PgpManager pgpManager = PgpManager.getInstance();
        
        PKIManager pkiManager = PKIManager.getInstance();
        // All X.509, PKCS#12 and PKCS#1/PKCS#8 imports go through this importer obtained from the
        // PKI manager.
        CertificateImporter certificateImporter = pkiManager.getCrlManager();

        try {
            logger.finer("Import type: " + type);

            // The name becomes the alias of the stored record or records.
            String name = keyImportForm.getName();
                        
            // A name already held by a trusted record is rejected before any bytes are read.
            if ("X509_OR_PKCS7".equals(type)) {
                FSTrusted existingRecord = pkiManager.getFSTrusted(name);
                if (existingRecord != null) {
                    errors.add("name", new ActionMessage("keyGeneration.error.nameInUse"));
                }
                if (errors.isEmpty()) {
                    // The helper can add errors and return an empty array on the LDAP path, so the
                    // container is checked again before importing.
                    byte[] publicCertificateBytes = getPublicCertificateBytes(keyImportForm, errors);
                    if (errors.isEmpty()) {
                        FSTrustedCertificate[] records = certificateImporter.importCertificates(name,
                                publicCertificateBytes);
                        for (FSTrustedCertificate record : records) {
                            pkiManager.addFSTrusted(record);
                        }
                        
                        // A signer group is built only when at least one certificate was imported
                        // and the form asks for one.
                        if (records.length > 0 && keyImportForm.isCreateSignerGroup()) {
                        	    PKIKeyStoreUtils.createSignerGroup(name, pkiManager, Arrays.asList(records));
                        }
                    }
                }
            } else if ("PKCS12".equals(type)) {
                // This branch does not check whether the name is in use; a null passphrase or
                // integrity password makes toCharArray throw, which the generic catch reports as a
                // global message.
                FSTrusted[] records = certificateImporter.importPkcs12(name, getPrivateKeyAndPublicCertBytes(keyImportForm),
                        keyImportForm.getPrivateKeyPassphrase().toCharArray(), keyImportForm.getFileIntegrityPassword()
                                .toCharArray());
                for (FSTrusted record : records) {
                    pkiManager.addFSTrusted(record);
                }
                if (keyImportForm.isCreateSignerGroup()) {
                	    // Signer groups here are built from the imported records alone, with no
                	    // name argument and no record-count check.
                	    PKIKeyStoreUtils.createSignerGroups(records);
                }
            } else if ("PKCS1_OR_PKCS8".equals(type)) {
                FSTrusted existingRecord = pkiManager.getFSTrusted(name);
                if (existingRecord != null) {
                    errors.add("name", new ActionMessage("keyGeneration.error.nameInUse"));
                }
                if (errors.isEmpty()) {
                    // The private key is always read from file or text, while the certificate may
                    // also come from LDAP or a URL.
                    byte[] privateKeyBytes = getPrivateKeyBytes(keyImportForm);
                    byte[] publicCertificateBytes = getPublicCertificateBytes(keyImportForm, errors);
                    if (errors.isEmpty()) {
                        FSTrusted[] records = certificateImporter.importPrivateKey(name, privateKeyBytes, 
                          publicCertificateBytes,
                          keyImportForm.getPrivateKeyPassphrase().toCharArray());
                        for (FSTrusted record : records) {
                            pkiManager.addFSTrusted(record);
                        }
                        if (keyImportForm.isCreateSignerGroup()) {
                            PKIKeyStoreUtils.createSignerGroups(records);
                        }
                    }
                }
            } else {
                // The PGP, JKS and SSH branches do no name-in-use check here; the comment is
                // shared by the PGP imports and the batch session entry.
                String comment = keyImportForm.getComment();
                if ("PGP_PUBLIC_KEY".equals(type)) {
                    byte[] publicCertificateBytes = getPublicCertificateBytes(keyImportForm, errors);
                    // A public key import passes a null passphrase.
                    pgpManager.importKeyWithAlias(name, publicCertificateBytes, null, comment);
                } else if ("PGP_KEY_PAIR".equals(type)) {
                    byte[] privateKeyBytes = getPrivateKeyBytes(keyImportForm);
                    byte[] publicCertificateBytes = getPublicCertificateBytes(keyImportForm, errors);
                    // Combined key-and-certificate input takes priority; only when it is empty are
                    // the separate parts required. For example, empty combined input with a
                    // non-empty public file and an empty private file adds the privateKeyFile
                    // error and imports nothing.
                    byte[] privateKeyAndPublicCertificateBytes = getPrivateKeyAndPublicCertBytes(keyImportForm);
                    
                    if(privateKeyAndPublicCertificateBytes.length != 0 ) {
                        pgpManager.importKeyWithAlias(name, privateKeyAndPublicCertificateBytes, 
                                keyImportForm.getPrivateKeyPassphrase(), comment);
                        
                    } else if(publicCertificateBytes.length == 0 ) {
                        errors.add("publicCertificateFile", new ActionMessage(
                                "keyImport.error.emptyPublicCertificateFile"));
                        
                    } else if(privateKeyBytes.length == 0 ) {
                        errors.add("privateKeyFile", new ActionMessage(
                                "keyImport.error.emptyPrivateKeyFile"));
                    } else{
                        pgpManager.importKeyPair(name, publicCertificateBytes,
                                privateKeyBytes, keyImportForm.getPrivateKeyPassphrase(), comment);                        
                    }                   
                    
                } else if ("PGP_BATCH_KEY_FILE".equals(type)) {

                    // The batch is only parsed here; the list and comment are kept in the session
                    // for the batch list page that follows.
                    byte[] batchKeyBytes = getBatchKeyBytes(keyImportForm);
                    if(batchKeyBytes.length != 0 ) {
                        List<KeyImportForm.KeyImportData> pgpBatchKeyList = parseBatchKeyFile(batchKeyBytes);
                        HttpSession session = request.getSession();
                        session.setAttribute("pgpBatchKeyListObj", pgpBatchKeyList);
                        session.setAttribute("pgpBatchKeyImportComment", comment);
                    } else {
                        errors.add("pgpBatchKeyFile", new ActionMessage(
                                "keyImport.error.emptyBatchKeyFile"));                        
                    } 
                } else if ("JKS".equals(type)) {

                    // JKS input is always an uploaded file, whatever method was chosen.
                    byte[] jksBytes = getJksBytes(keyImportForm);
                    String password = keyImportForm.getJksPassword();

                    if(jksBytes.length != 0 ) {
                        // The password, parsed entry list and raw keystore bytes all go into the
                        // session so the next step can reopen the keystore.
                        List<?> jksKeyList = PKIKeyStoreUtils.parseJksEntries(jksBytes, password);

                        HttpSession session = request.getSession();
                        session.setAttribute("storepass", password);
                        session.setAttribute("jksImportKeys", jksKeyList);
                        session.setAttribute("javaKeyStore", jksBytes);
                    } else {
                        errors.add("jksFile", new ActionMessage(
                                "keyImport.error.emptyJksFile"));
                    }
                    
                } else if ("SSH_PUBLIC_KEY".equals(type)) {
                	    importSshPublicKey(keyImportForm, errors);
                } else if ("SSH_KEY_PAIR".equals(type)) {
                	    importSshKeyPair(keyImportForm, errors);
                }                
            }

        } catch (MultiFieldValidationException ex) {
            logger.error(ex.getMessage(), ex);
            WebUtils.handleMultiFieldValidationException(ex, errors, IMPORT_FIELD_MAP);
        } catch (Exception ex) {
            logger.error(ex.toString(), ex);
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("common.msg", ex.getMessage()));
        }
        
        // Batch and JKS imports go to their list forwards and every other type to the default
        // forward, with the errors passed along in each case.
        if("PGP_BATCH_KEY_FILE".equals(type)){
            return WebUtils.findForward(request, mapping, "batchKeyImportList", errors);
        } else if ("JKS".equals(type)) {
            return WebUtils.findForward(request, mapping, "jksImportList", errors);
        } else {
            return WebUtils.findForward(request, mapping, errors);
        }

        
    }

    /**
     * Method "file" reads the uploaded private key file; any other method, including ldap or url,
     * falls through to the pasted text as UTF-8.
     */
    private byte[] getPrivateKeyBytes(KeyImportForm keyImportForm) throws IOException {
        if ("file".equals(keyImportForm.getMethod())) {
            return keyImportForm.getPrivateKeyFile().getFileData();
        }
        return StringUtils.getUtf8Bytes(keyImportForm.getPrivateKeyText());
    }

    /**
     * Method "ldap" looks the certificate up for the named user, "file" reads the upload, "url"
     * fetches the certificate a server presents at the given host and port and returns its DER
     * encoding, and anything else uses pasted text as UTF-8. A non-numeric port makes parseInt
     * throw NumberFormatException, which execute reports as a global message.
     */
    private byte[] getPublicCertificateBytes(KeyImportForm keyImportForm, ActionErrors errors) throws IOException,
            CertificateEncodingException {
        String method = keyImportForm.getMethod();
        if ("ldap".equals(method)) {
            return importCertFromLdap(errors, keyImportForm.getName(), keyImportForm.getLdapUser(), keyImportForm.getLdapPolicy());
        }
        if ("file".equals(method)) {
            return keyImportForm.getPublicCertificateFile().getFileData();
        }
        if ("url".equals(method)) {
            return CertificateUtils.fetchServerCertificate(keyImportForm.getHost(), Integer
                    .parseInt(keyImportForm.getUrlPort()), keyImportForm.getSslInitiationPolicy()).getEncoded();
        }
        return StringUtils.getUtf8Bytes(keyImportForm.getPublicCertificateText());
    }

    /**
     * Import a certificate from the LDAP.
     *
     * @param errors struts error container used to validate the input. If validation
     *               fails, this container will contain the errors
     * @param name alias to use for the imported certificate
     * @param ldapUser user name to look for the certificate
     * @param ldapPolicyName name of the LDAP policy to use when searching for the user
     * @return encoded certificate imported from the LDAP, or an empty array if validation
     *         failed or no certificate was found
     * @throws CertificateEncodingException if any of the encoding attempts fail on the certificate.
     */
    public static byte[] importCertFromLdap(ActionErrors errors, String name, String ldapUser, 
        String ldapPolicyName) throws CertificateEncodingException {

        // All three required checks run before returning, so each missing field gets its own
        // message in one pass.
        if (StringUtils.isEmpty(name)) {
            errors.add("name", new ActionMessage("common.error.required"));
        }

        if (StringUtils.isEmpty(ldapUser)) {
            errors.add("ldapUser", new ActionMessage("common.error.required"));
        }

        if (StringUtils.isEmpty(ldapPolicyName)) {
            errors.add("ldapPolicy", new ActionMessage("common.error.required"));
        }

        // isEmpty covers the whole container, so an error added before this call also skips the
        // LDAP lookup.
        if (errors.isEmpty()) {
            LdapPolicy ldapPolicy = LdapManager.getInstance().getLdapPolicy(ldapPolicyName);
            if (ldapPolicy == null) {
                errors.add("ldapPolicy", new ActionMessage("common.policy.notExist"));
            } else {
                X509Certificate cert = LdapUtils.getCertificate(ldapUser, ldapPolicy);
                if (cert != null) {
                    return cert.getEncoded();
                } else {
                    errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage(
                            "keyImport.error.certificateNotFound"));
                }
            }
        }
        // The empty array marks failure; callers must check the errors container rather than rely
        // on the length.
        return new byte[0];
    }
    
    /**
     * Same file-or-text choice as the private key helper, for input that holds both the private
     * key and the certificate.
     */
    private byte[] getPrivateKeyAndPublicCertBytes(KeyImportForm keyImportForm) throws IOException {
        if ("file".equals(keyImportForm.getMethod())) {
            return keyImportForm.getPrivateKeyAndPublicCertFile().getFileData();
        }
        return StringUtils.getUtf8Bytes(keyImportForm.getPrivateKeyAndPublicCertText());
    }
    
    
    /**
     * Method "file" reads the uploaded batch file; any other method uses the pasted batch text as
     * UTF-8.
     */
    private byte[] getBatchKeyBytes(KeyImportForm keyImportForm) throws IOException {
        if ("file".equals(keyImportForm.getMethod())) {
            return keyImportForm.getBatchKeyFile().getFileData();
        }
        return StringUtils.getUtf8Bytes(keyImportForm.getBatchKeyText());
    }

    private byte[] getJksBytes(KeyImportForm keyImportForm) throws IOException {
        return keyImportForm.getJksFile().getFileData();
    }
    
    /**
     * Reads the key with getKeyBytes and builds an SshKey under the form name; a null public key
     * gives the invalid-key message instead of storing. An InvalidPassphraseException raised in
     * the try becomes a passphrase message, while other exceptions propagate to execute.
     */
    private void importSshPublicKey(KeyImportForm keyImportForm, ActionErrors errors)
		    throws IOException, ValidationException, ManagerException {
		byte[] sshPublicKey = getKeyBytes(keyImportForm,
				() -> keyImportForm.getSshPublicKeyFile(),
				() -> keyImportForm.getSshPublicKeyText());
		SshKey sshKey = SshKey.createPublicKey(keyImportForm.getName(), sshPublicKey);
		try {
			if (sshKey.getPublicKey() == null) {
				errors.add("org.apache.struts.action.GLOBAL_MESSAGE",
						new ActionMessage("keyImport.error.invalidSshPublicKey"));
			} else {
				SshKeyManager.getInstance().addSshKey(sshKey);
			}
		} catch (InvalidPassphraseException e) {
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE",
					new ActionMessage("keyImport.error.invalidPassphrase"));
		}
	}

	/**
	 * The suppliers let one helper serve several form fields, and only the source picked by the
	 * method is read.
	 */
	private byte[] getKeyBytes(KeyImportForm keyImportForm, Supplier<FormFile> keyFileGetter,
		Supplier<String> keyContentGetter) throws IOException {
		if ("file".equals(keyImportForm.getMethod())) {
			return keyFileGetter.get().getFileData();
		}
		return StringUtils.getUtf8Bytes(keyContentGetter.get());
	}
    
    /**
     * Same flow as the public key import, but the key pair is parsed with the form's SSH
     * passphrase and a failure gives the invalid key pair message.
     */
    private void importSshKeyPair(KeyImportForm keyImportForm, ActionErrors errors)
		    throws IOException, ValidationException, ManagerException {
		byte[] keyPair = getKeyBytes(keyImportForm,
				() -> keyImportForm.getSshKeyPairFile(),
				() -> keyImportForm.getSshKeyPairText());
		SshKey sshKey = SshKey.createKeyPair(keyImportForm.getName(), keyImportForm.getSshKeyPairPassphrase(), keyPair);
		try {
			if (sshKey.getPublicKey() == null) {
				errors.add("org.apache.struts.action.GLOBAL_MESSAGE",
						new ActionMessage("keyImport.error.invalidSshKeyPair"));
			} else {
				SshKeyManager.getInstance().addSshKey(sshKey);
			}
		} catch (InvalidPassphraseException e) {
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE",
					new ActionMessage("keyImport.error.invalidPassphrase"));
		}
	}


}
