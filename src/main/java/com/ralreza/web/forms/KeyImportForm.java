/*
 * Collects the fields of a Struts key-import page and checks them before an action uses them.
 * Struts calls reset, fills the form through its setters, then calls validate, which returns the
 * errors to show. What validate requires depends on two fields: _type, one of the key-format
 * constants, and _method, which is FILE, URL or LDAP. With FILE an uploaded FormFile must be
 * non-empty; with any other method but LDAP the matching pasted text must be present instead; with
 * LDAP nothing is checked. The nested KeyImportData class carries a PGP key policy map together
 * with its key bundle pair.
 */
package com.ralreza.web.forms;

import com.ralreza.auth.ldap.LdapManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.PgpKeyPolicyMap;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.pgp.KeyBundlePair;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.upload.FormFile;

/**
 * Form for import of receiver auth keys and certificates.
 */
public class KeyImportForm extends ActionForm {
  private static final long serialVersionUID = 1L;

  /**
   * Accepted values of _type. validate compares against them with equals, so a type string that
   * matches none of them enters no branch and yields no errors.
   */
  public static final String X509_OR_PKCS7 = "X509_OR_PKCS7";
  public static final String PKCS12 = "PKCS12";
  public static final String PKCS1_OR_PKCS8 = "PKCS1_OR_PKCS8";
  public static final String PGP_PUBLIC_KEY = "PGP_PUBLIC_KEY";
  public static final String PGP_KEY_PAIR = "PGP_KEY_PAIR";
  public static final String PGP_BATCH_KEY = "PGP_BATCH_KEY_FILE";
  public static final String IMPORT_JKS = "JKS";
  public static final String SSH_PUBLIC_KEY = "SSH_PUBLIC_KEY";
  public static final String SSH_KEY_PAIR = "SSH_KEY_PAIR";
  /**
   * Accepted values of _method. FILE selects the uploaded files, and any other value except LDAP
   * selects the pasted text fields in the file-or-text checks. LDAP skips validation entirely.
   */
  public static final String FILE = "file";
  public static final String LDAP = "ldap";
  public static final String URL = "url";

  private FormFile _batchKeyFile;
  private FormFile _jksFile;
  private FormFile _privateKeyAndPublicCertFile;
  private FormFile _privateKeyFile;
  private FormFile _publicCertificateFile;
  private FormFile _sshPublicKeyFile;
  private FormFile _sshKeyPairFile;
  
  private String _batchKeyText;
  private String _comment;
  private String _fileIntegrityPassword;
  private String _jksPassword;
  private String _method = FILE;
  private String _name;
  private String _privateKeyAndPublicCertText;
  private String _privateKeyPassphrase;
  private String _privateKeyText;
  private String _publicCertificateText;
  private String _type = X509_OR_PKCS7;
  private String _sshPublicKeyText;
  private String _sshKeyPairText;
  private String _sshKeyPairPassphrase = "";
  private String[] _selected;

  /**
   * Starts true, but reset sets it to false before each population. After a submit it is therefore
   * true only if the request carries the parameter, which an unchecked checkbox does not send.
   */
  private boolean _createSignerGroup = true;

  private String _host;
  private String _ldapPolicy;
  private String _ldapUser;
  /**
   * Default port, which validate also restores when a URL import submits an empty port.
   */
  private String _urlPort = "443";
  private String _password;

  private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
  private String _sslInitiationPolicy;
  
  public String getType() {
    return _type;
  }
  
  public void setType(String type) {
    this._type = type;
  }

  public String getMethod() {
    return _method;
  }

  public void setMethod(String method) {
    this._method = method;
  }

  public String getName() {
    return _name;
  }

  public void setName(final String name) {
    // The name passes through StringUtils.trimToNull before it is stored, as do the certificate,
    // batch, private key and combined key texts. The SSH text setters store their values
    // unchanged.
    _name = StringUtils.trimToNull(name);
  }

  public FormFile getPublicCertificateFile() {
    return _publicCertificateFile;
  }

  public void setPublicCertificateFile(final FormFile publicCertificateFile) {
    this._publicCertificateFile = publicCertificateFile;
  }

  public String getPublicCertificateText() {
    return _publicCertificateText;
  }

  public void setPublicCertificateText(final String publicCertificateText) {
    _publicCertificateText = StringUtils.trimToNull(publicCertificateText);
  }

  public void setBatchKeyFile(FormFile batchKeyFile) {
    _batchKeyFile = batchKeyFile;
  }
  
  public FormFile getBatchKeyFile() {
    return _batchKeyFile;
  }
  
  public void setBatchKeyText(String batchKeyText) {
    _batchKeyText = StringUtils.trimToNull(batchKeyText);
  }
  
  public String getBatchKeyText() {
    return _batchKeyText;
  }
  
  public FormFile getPrivateKeyFile() {
    return _privateKeyFile;
  }

  public void setPrivateKeyFile(FormFile pkcs1Or8KeyFile) {
    this._privateKeyFile = pkcs1Or8KeyFile;
  }
  
  public String getPrivateKeyText() {
    return _privateKeyText;
  }

  public void setPrivateKeyText(String pkcs1Or8KeyText) {
    this._privateKeyText = StringUtils.trimToNull(pkcs1Or8KeyText);
  }

  public FormFile getPrivateKeyAndPublicCertFile() {
    return _privateKeyAndPublicCertFile;
  }

  public void setPrivateKeyAndPublicCertFile(FormFile _p12KeyFile) {
    this._privateKeyAndPublicCertFile = _p12KeyFile;
  }
  
  public String getPrivateKeyAndPublicCertText() {
    return _privateKeyAndPublicCertText;
  }

  public void setPrivateKeyAndPublicCertText(String _p12KeyText) {
    this._privateKeyAndPublicCertText = StringUtils.trimToNull(_p12KeyText);
  }

  public String getPrivateKeyPassphrase() {
    return _privateKeyPassphrase;
  }

  public void setPrivateKeyPassphrase(String passphrase) {
    this._privateKeyPassphrase = passphrase;
  }

  public String getFileIntegrityPassword() {
    return _fileIntegrityPassword;
  }

  public void setFileIntegrityPassword(String pkcs12PrivateKeyFileIntegrityPassword) {
    this._fileIntegrityPassword = pkcs12PrivateKeyFileIntegrityPassword;
  }

  public boolean isCreateSignerGroup() {
    return _createSignerGroup;
  }

  public void setCreateSignerGroup(boolean createNASignerGroup) {
    this._createSignerGroup = createNASignerGroup;
  }

  public String getLdapPolicy() {
    return _ldapPolicy;
  }

  public void setLdapPolicy(String ldapPolicy) {
    this._ldapPolicy = ldapPolicy;
  }

  
  public String getLdapUser() {
    return _ldapUser;
  }

  public void setLdapUser(String ldapUser) {
    this._ldapUser = ldapUser;
  }
  
  /**
   * Returns a list of currently configured ldap policies for a dropdown
   */
  public List<Pair<String, String>> getLdapPolicyDropdown() {
    // Built from LdapManager's current policies on each call, so the list follows the
    // configuration at the time the page is rendered.
    return WebUtils.getDropdown(LdapManager.getInstance().getLdapPolicies());
  }
  
  public String getPassword() {
    return _password;
  }

  public void setPassword(String password) {
    this._password = password;
  }
  
  public FormFile getJksFile() {
    return _jksFile;
  }
  
  public void setJksFile(FormFile jksFile) {
    this._jksFile = jksFile;
  }
  
  public String getJksPassword() {
    return _jksPassword;
  }
  
  public void setJksPassword(String jksPassword) {
    this._jksPassword = jksPassword;
  }
  
  public FormFile getSshPublicKeyFile() {
    return _sshPublicKeyFile;
  }

  public void setSshPublicKeyFile(FormFile sshPublicKeyFile) {
    this._sshPublicKeyFile = sshPublicKeyFile;
  }

  public FormFile getSshKeyPairFile() {
    return _sshKeyPairFile;
  }

  public void setSshKeyPairFile(FormFile sshKeyPairFile) {
    this._sshKeyPairFile = sshKeyPairFile;
  }
  
  public String getSshPublicKeyText() {
    return _sshPublicKeyText;
  }

  public void setSshPublicKeyText(String sshPublicKeyText) {
    this._sshPublicKeyText = sshPublicKeyText;
  }

  public String getSshKeyPairText() {
    return _sshKeyPairText;
  }

  public void setSshKeyPairText(String sshKeyPairText) {
    this._sshKeyPairText = sshKeyPairText;
  }

  public String getHost() {
    return _host;
  }

  public void setHost(String host) {
    this._host = host;
  }

  public String getUrlPort() {
    return _urlPort;
  }

  public void setUrlPort(String urlPort) {
    this._urlPort = urlPort;
  }

  /**
   * Cleans up form when the request is completed.
   * 
   * @param mapping
   * @param request
   * 
   */
  @Override
  public void reset(final ActionMapping mapping, final HttpServletRequest request) {
    _createSignerGroup = false;
    // Clears the multi-select, so a request that omits it leaves _selected null, and
    // validateSelected reports that as nothing selected.
    _selected = null;
  }

  /**
   * Performs the validation of the submitted field values based on the type of the form.
   * 
   * @param mapping
   * @param request
   * @see ActionForm#validate
   * 
   * @return The list of action errors found. If form has been submitted with no errors, returns an empty list of
   * errors.
   */
  @Override
  public ActionErrors validate(final ActionMapping mapping, final HttpServletRequest request) {
    ActionErrors errors = new ActionErrors();
    logger.finer("validating KeyImportForm: type = " + _type);

    // With the LDAP method none of the rules below runs, and an empty error list is returned.
    if (!LDAP.equals(_method)) {
      //available for all but LDAP
      if ((X509_OR_PKCS7.equals(_type)) || (PKCS1_OR_PKCS8.equals(_type)) || (PGP_PUBLIC_KEY.equals(_type))) {
        /* URL method only for certain types */
        if (URL.equals(_method)) {
          // URL import requires a name and a host. For X509_OR_PKCS7 and PGP_PUBLIC_KEY this
          // branch replaces the file-or-text check on the certificate.
          if (StringUtils.isEmpty(_name)) {
            errors.add("name", new ActionMessage("common.error.required"));
          }

          // An empty host is reported as required, and only a non-empty one is passed to
          // AddressValidator, so each request gets at most one host error.
          if (StringUtils.isEmpty(_host)) {
            errors.add("host", new ActionMessage("common.error.required"));
          } else if (!AddressValidator.isHostOrAddress(_host)) {
            errors.add("host", new ActionMessage("common.error.invalidHost"));
          }

          if (StringUtils.isEmpty(_urlPort)) {
            _urlPort = "443"; //fill in the default if omitted
          } else 
            if (!StringUtils.isDigits(_urlPort)) {
              errors.add("urlPort", new ActionMessage("common.error.port"));
            } else {
              // isDigits has already ruled out signs and letters, so this only has to reject values
              // outside 1-65535, such as "0", "000" or "70000". "0080" passes as 80.
              validatePort (errors);
            }
        } else {
          // FILE, or any method other than URL and LDAP, goes through the generic check, which
          // requires a name and then either the certificate upload or the pasted certificate text.
          validate(errors, _publicCertificateFile, "publicCertificateFile", _publicCertificateText, "publicCertificateText");
        }
      }
    
      // PKCS12 has no URL branch, so with any non-FILE method the generic check requires the
      // pasted combined text instead of the upload.
      if (PKCS12.equals(_type))
        validate(errors, _privateKeyAndPublicCertFile, "privateKeyAndPublicCertFile", _privateKeyAndPublicCertText, "privateKeyAndPublicCertText");
    
      // PKCS1_OR_PKCS8 also went through the certificate block above, so it needs both a
      // certificate and a private key. With URL that block checks name and host instead, but this
      // call still sees a non-FILE method and so requires _privateKeyText.
      if (PKCS1_OR_PKCS8.equals(_type))
        validate(errors, _privateKeyFile, "privateKeyFile", _privateKeyText, "privateKeyText");
    
      if ((PGP_KEY_PAIR.equals(_type))) {
        if (StringUtils.isEmpty(_name)) {
          errors.add("name", new ActionMessage("common.error.required"));
        }

        // Accepts exactly one source: either the combined key-and-certificate input alone, or the
        // separate certificate and private key together. Traced cases: combined present with
        // either separate input present gives tooManyFiles. Combined present alone gives no error.
        // Combined missing and certificate missing gives certificateFileMissing. Combined missing,
        // certificate present and key missing gives privateKeyFileMissing. Combined missing with
        // both separate inputs present gives no error.
        if ((missingPrivateKeyAndPublicCertFile()) || ((missingPublicCertificateFile()) && (missingPrivateKeyFile()))) {
          if (missingPrivateKeyAndPublicCertFile()) {
            if (missingPublicCertificateFile())
              errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("keyImport.error.certificateFileMissing"));
            else if (missingPrivateKeyFile())
              errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("keyImport.error.privateKeyFileMissing"));
          }
        } else {
          errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("keyImport.error.tooManyFiles"));
        }
      }
    
      if (PGP_BATCH_KEY.equals(_type)) {
        // A batch import needs no name. With FILE the upload must be non-empty; with any other
        // method the pasted batch text must be non-empty.
        if (FILE.equals(_method)) {
          if (emptyFile(_batchKeyFile)) {
            errors.add("batchKey", new ActionMessage("common.error.required"));
          }
        }
        else if (StringUtils.isEmpty(_batchKeyText)) {
          errors.add("pgpBatchKeyText", new ActionMessage("common.error.required"));
        }
      }
    
      // JKS is validated only under FILE, so with another method no JKS rule runs. The checks stop
      // at the first failure, in the order file, password, then an actual keystore load.
      // validateJksFileAndStorepass therefore runs only with a non-empty upload and a non-empty
      // password.
      if (IMPORT_JKS.equals(_type) && FILE.equals(_method)) {
        if (emptyFile(_jksFile)) {
          errors.add("jksFile", new ActionMessage("common.error.required"));
          // Drops the stored password here and again when the keystore fails to load, so the
          // redisplayed form no longer holds it.
          _jksPassword = null;
        } else if ("".equals(_jksPassword) || _jksPassword == null) {
          errors.add("jksPassword", new ActionMessage("common.error.required"));
        } else if (!validateJksFileAndStorepass()) {
          errors.add("jksPassword", new ActionMessage("jksImport.error.jksOrStorepass"));
          _jksPassword = null;
        }  
      }
      // Both SSH types use the generic file-or-text check, so each needs a name. The SSH key-pair
      // passphrase is not checked.
      if (SSH_PUBLIC_KEY.equals(_type)) {
        validate(errors, _sshPublicKeyFile, "sshPublicKeyFile", _sshPublicKeyText, "sshPublicKeyText");
      }
    
      if (SSH_KEY_PAIR.equals(_type)) {
        validate(errors, _sshKeyPairFile, "sshKeyPairFile", _sshKeyPairText, "sshKeyPairText");
      }
    }
    logger.finer("KeyImportForm validated, errors: " + errors);
    return errors;
  }
  
  private void validatePort(ActionErrors errors) {
    // The port range itself is decided by AddressValidator.isValidPortString; this method only
    // turns a false result into the urlPort error.
    if (!AddressValidator.isValidPortString(_urlPort)) {
      errors.add("urlPort", new ActionMessage("common.error.port"));
    }
  }
  
  /**
   * Validates an object against String value conditionally and adds errors to the ActionErrors collection.
   * 
   * @param errors
   * @param change
   * @param filename
   * @param changeText
   * @param changeTextParameter
   */
  public void validate(final ActionErrors errors, final FormFile change, final String filename, final String changeText,
      final String changeTextParameter) {
    // Shared file-or-text rule. The name is required first. Then FILE needs a non-empty upload,
    // reported under the filename key, and any other method needs non-empty text, reported under
    // the text key. Example: type SSH_PUBLIC_KEY with method "url" and no text gives an error on
    // sshPublicKeyText, plus one on name if the name is blank.
    if (StringUtils.isEmpty(_name)) {
      errors.add("name", new ActionMessage("common.error.required"));
    }

    if (FILE.equals(_method)) {
      if (emptyFile(change)) {
        errors.add(filename, new ActionMessage("common.error.required"));
      }
    } else {
      if (StringUtils.isEmpty(changeText)) {
        errors.add(changeTextParameter, new ActionMessage("common.error.required"));
      }
    }
  }
  
  /**
   * Checks the upload and the password together by loading the bytes as a JKS keystore. Any
   * exception gives false, whether it comes from reading the upload, from a wrong password or from
   * data that is not a JKS store.
   */
  private boolean validateJksFileAndStorepass() {
    boolean result = false;
    ByteArrayInputStream in = null;
    try {
      in = new ByteArrayInputStream(_jksFile.getFileData());
      KeyStore netwKs = KeyStore.getInstance("JKS");
      // KeyStore.load verifies the store's integrity with the given password, so a wrong password
      // fails here rather than at a later use.
      netwKs.load(in, _jksPassword.toCharArray());
      result = true;
    } catch (Exception ex) {
      if (in != null) {
        try {
          in.close();
        } catch (Exception ignore) {
        } finally {
          in = null;
        }
      }
      return result;
    }
    return result;
  }
  
  
  /**
   * Each missing* helper follows the same method rule as validate: under FILE it tests the upload
   * with emptyFile, otherwise it tests the pasted text with StringUtils.isEmpty.
   */
  private boolean missingPrivateKeyAndPublicCertFile() {
    if (FILE.equals(_method))
      return emptyFile(_privateKeyAndPublicCertFile);
    else
      return StringUtils.isEmpty(_privateKeyAndPublicCertText);
  }

  private boolean missingPublicCertificateFile() {
    if (FILE.equals(_method))
      return emptyFile(_publicCertificateFile);
    else
      return StringUtils.isEmpty(_publicCertificateText);
  }

  private boolean missingPrivateKeyFile() {
    if (FILE.equals(_method))
      return emptyFile(_privateKeyFile);
    else
      return StringUtils.isEmpty(_privateKeyText);
  }

  private boolean emptyFile(FormFile file) {
    // A file counts as missing when no part was uploaded (null) or when the uploaded part has zero
    // bytes.
    return ((file == null) || (file.getFileSize() == 0));
  }

  /**
   * @return the comment
   */
  public String getComment() {
    return _comment;
  }

  /**
   * @param comment the comment to set
   */
  public void setComment(final String comment) {
    this._comment = comment;
  }

  /**
   * @return the selected
   */
  public String[] getSelected() {
    return _selected;
  }

  /**
   * @param selected the selected to set
   */
  public void setSelected(final String[] selected) {
    this._selected = selected;
  }
  
  public String getSshKeyPairPassphrase() {
    return _sshKeyPairPassphrase;
  }

  public void setSshKeyPairPassphrase(String sshKeyPairPassphrase) {
    this._sshKeyPairPassphrase = sshKeyPairPassphrase;
  }

  
  /**
   * Validates the list of selected elements. Adds an error, if no element was selected in the multi-select list.
   * 
   * @param errors
   */
  protected void validateSelected(ActionErrors errors) { 
    // A null array and a zero-length array are treated alike, so both give the single
    // nothingSelected global error.
    if (_selected == null || _selected.length == 0) {
      errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.error.nothingSelected"));  
    }
  }

  /**
   * @return the initiationPolicy
   */
  public String getSslInitiationPolicy() {
    return _sslInitiationPolicy;
  }

  /**
   * @param sslInitiationPolicy the initiationPolicy to set
   */
  public void setSslInitiationPolicy (final String sslInitiationPolicy) {
    this._sslInitiationPolicy = sslInitiationPolicy;
  }

  public List<Pair<String, String>> getSslInitiationPoliciesDropdown() {
    return WebUtils.getDropdown(SslInitiationPolicy.class);
  }
  
  /**
   * Temporary storage for both configured state of PGP key and key bundle. The origin of key import data is always a
   * form, so use a form bean to pass the data.
   * 
   */
  public static final class KeyImportData {
    private PgpKeyPolicyMap _pgpKeyPolicyMap;
    private KeyBundlePair _keyPairBundles;
    private String _keyType;
    private String _fingerprintWithoutSpaces;

    /**
     * Instantiate a new key import data holder from PGP key policy map and key pair bundles.
     * 
     * @param pgpKeyPolicyMap
     * @param keyPairBundles
     */
    public KeyImportData(final PgpKeyPolicyMap pgpKeyPolicyMap, final KeyBundlePair keyPairBundles) {
      // Copies the key type and the space-free fingerprint out of the policy map once, so
      // pgpKeyPolicyMap must not be null. A later setPgpKeyPolicyMap does not refresh these two
      // fields; they have their own setters.
      this._pgpKeyPolicyMap = pgpKeyPolicyMap;
      this._keyPairBundles = keyPairBundles;
      this._keyType = pgpKeyPolicyMap.getKeyType();
      this._fingerprintWithoutSpaces = pgpKeyPolicyMap.getFingerprintWithoutSpaces();
    }

    /**
     * @param pgpKeyPolicyMap the pgpKeyPolicyMap to set
     */
    public void setPgpKeyPolicyMap(final PgpKeyPolicyMap pgpKeyPolicyMap) {
      this._pgpKeyPolicyMap = pgpKeyPolicyMap;
    }

    /**
     * @return the pgpKeyPolicyMap
     */
    public PgpKeyPolicyMap getPgpKeyPolicyMap() {
      return _pgpKeyPolicyMap;
    }

    /**
     * Sets the key pair bundles.
     * 
     * @param keyPairBundles the keyPairBundles to set
     */
    public void setKeyPairBundles(final KeyBundlePair keyPairBundles) {
      this._keyPairBundles = keyPairBundles;
    }

    /**
     * @return the keyPairBundles
     */
    public KeyBundlePair getKeyPairBundles() {
      return _keyPairBundles;
    }

    /**
     * Gets the type of the PGP key (public, key pair, etc.).
     * 
     * @return the keyType
     */
    public String getKeyType() {
      return _keyType;
    }

    /**
     * Sets type of the PGP key (public key, key pair, stripped key pair, etc.).
     * 
     * @param keyType the keyType to set
     */
    public void setKeyType(final String keyType) {
      this._keyType = keyType;
    }

    /**
     * Gets Fingerprint bytes as string without space.
     * 
     * @return the fingerprintWithoutSpaces
     */
    public String getFingerprintWithoutSpaces() {
      return _fingerprintWithoutSpaces;
    }

    /**
     * Sets Fingerprint bytes as string without space.
     * 
     * @param fingerprintWithoutSpaces the fingerprintWithoutSpaces to set
     */
    public void setFingerprintWithoutSpaces(final String fingerprintWithoutSpaces) {
      this._fingerprintWithoutSpaces = fingerprintWithoutSpaces;
    }

  }

}
