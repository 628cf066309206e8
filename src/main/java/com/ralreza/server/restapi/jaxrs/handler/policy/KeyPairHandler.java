package com.ralreza.server.restapi.jaxrs.handler.policy;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ManagerException;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.restapi.jaxrs.SuccessMessage;
import com.ralreza.server.restapi.jaxrs.util.RestApiHelper;
import com.ralreza.server.restapi.jaxrs.exception.FsRestException;
import com.ralreza.server.security.IndefiniteFieldValidationException;
import com.ralreza.server.security.pki.FSTrusted;
import com.ralreza.server.security.pki.FSTrustedCertificate;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.JksEntry;
import com.ralreza.server.security.pki.CertificateImporter;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.CharUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.Validators;
import com.ralreza.util.validation.constraints.Port;
import com.ralreza.util.validation.constraints.Required;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.FormParam;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for importing certificate/keypairs.
 */
@ManagedOperation
public class KeyPairHandler extends PolicyHandler<FSTrustedKeyPair> {
  /**
   * PASSPHRASE, ALIAS and ENTRY_ALIAS are keys inside each keyImportInformation object; the other
   * constants name form fields.
   */
  private static final String PASSPHRASE = "passphrase";
  private static final String ALIAS = "alias";
  private static final String ENTRY_ALIAS = "entryAlias";
  private static final String KEY_INFORMATION = "keyImportInformation";
  private static final String KEY_STORE_PASSWORD = "keyStorePassword";
  private static final String KEY_STORE_FILE = "keyStoreFile";
  private static final String PORT = "port";
  private static final String LDAP_QUERY = "ldapQuery";
  private static final String USE_SSL = "useSSL";
  private static final String LDAP_ATTRIBUTE = "ldapAttribute";
  private static final String USER = "user";
  private static final String AUTHENTICATE_SERVER = "authenticateServer";
  private static final String LDAP_SERVER = "ldapServer";
  private static final String CERT_FILE_PARAM = "certificateFile";
  private static final String KEY_CERT_FILE_PARAM = "keyAndCertificateFile";
  private static final String FILE_PARAM = "keyFile";
  private static final String FILE_INTEGRITY_PASSWORD = "fileIntegrityPassword";
  private static final String CREATE_SIGNER_GROUP = "createSignerGroup";

  private final PKIManager pkiManager = PKIManager.getInstance();
  private final CertificateImporter pkiImporter = pkiManager.getCrlManager();

  /**
   * Constructs a {@link KeyPairHandler} instance.
   */
  public KeyPairHandler(Class<FSTrustedKeyPair> forClass) {
    super(forClass);
  }

  /**
   * Imports a private key and certificate, either in PKCS#1 or PKCS#8 format.
   *
   * @param name the policy name
   * @param certificateStream the input stream containing the certificate
   * @param keyStream the input stream containing the key file
   * @param password the password for the key
   * @param createSignerGroup wether or not to create signer groups
   * @return the response
   */
  @ApiOperation("REST_API_KEY_IMPORT_1_OR_8")
  public final Response importPKCS1OrPKCS8(
                         @ApiParam(required = true) @Required @FormDataParam("name") String name,
                         @ApiParam(required = true) @Required @FormDataParam(CERT_FILE_PARAM) InputStream certificateStream,
                         @ApiParam(required = true) @Required @FormDataParam(FILE_PARAM) InputStream keyStream,
                         @ApiParam("REST_API_KEY_PAIR_HANDLER_IMPORT_PASSWORD_DESCRIPTION") @FormDataParam("password") String password,
                         @FormDataParam(CREATE_SIGNER_GROUP) boolean createSignerGroup) {
    
    // The name is checked before the uploads are read, so a clash returns 409 without consuming
    // either stream.
    validateConflictingKeyDoesNotExist(name);
    byte[] certificateBytes = getFileBytes(certificateStream);
    byte[] keyBytes = getFileBytes(keyStream);
    try {
      char[] keyPasswordChars = CharUtil.safeToCharArray(password);
      FSTrusted[] importedKeys = pkiImporter.importPrivateKey(name, keyBytes, certificateBytes, keyPasswordChars);
      addKeysAndCertificates(createSignerGroup, importedKeys);
    } catch (MultiFieldValidationException | ManagerException e) {
      // Validation and manager failures are reported as 400 with their own message.
      throw new FsRestException(e.getMessage(), Status.BAD_REQUEST);
    }
    
    GenericEntity<SuccessMessage> entity = RestApiHelper.successEntity(
        ResourceBundleWrapper.LOGGING.getString("REST_API_PKCS_KEY_IMPORT_STARTED"));
    // 202 Accepted, with a message saying the import has started.
    return Response.accepted().entity(entity).build();
  }

  /**
   * Imports  X509 or P7B certificates by specifying connection information
   * for an LDAP server which contains a certificate attribute.
   *
   * @param name the policy name
   * @param ldapServer the ldap server name
   * @param port the LDAP server port
   * @param ldapQuery the LDAP query
   * @param ldapAttribute the attribute that containts the certificate data
   * @param useSsl the flag whether to connect via SSL
   * @param authenticateServer the flag whether to authenticate the server
   * @param user the user to bind with
   * @param password the password for the user
   * @param createSignerGroup wether or not to create signer groups
   * @return the response
   * @throws ValidationException when there's a validation failure.
   */
  @ApiOperation("REST_API_KEY_IMPORT_X509_7")
  public final Response importX509Or7Ldap(
      @ApiParam(required = true) @Required @FormParam("name") String name,
      @ApiParam(required = true) @Required @FormParam(LDAP_SERVER) String ldapServer,
      @ApiParam(required = true) @Port @FormParam(PORT) int port,
      @ApiParam(required = true) @Required @FormParam(LDAP_QUERY) String ldapQuery,
      @ApiParam(required = true) @Required @FormParam(LDAP_ATTRIBUTE) String ldapAttribute,
      @FormParam(USE_SSL) boolean useSsl,
      @FormParam(AUTHENTICATE_SERVER) boolean authenticateServer,
      @FormParam(USER) String user,
      @FormParam("password") String password,
      @FormParam(CREATE_SIGNER_GROUP) boolean createSignerGroup) throws ValidationException {

    // A password is required once a bind user is given
    if (user != null && !StringUtils.isEmpty(user)) {
      // The ValidationException propagates out of this method instead of being wrapped in an
      // FsRestException. A null or empty user skips the check.
      Validators.REQUIRED.validate(password, "password");
    }

    // The name is checked before the LDAP fetch, so a name that is taken causes no network call.
    validateConflictingKeyDoesNotExist(name);
    try {
      // The certificate data is fetched through a static call, not through pkiImporter. The
      // password is passed as a char array.
      byte[] trustedCertificateFileData = CertificateImporter.fetchLdapAttribute(
          ldapServer,
          port,
          ldapQuery,
          ldapAttribute,
          useSsl,
          authenticateServer,
          user,
          CharUtil.safeToCharArray(password));
      FSTrustedCertificate[] importedCertificates =
          pkiImporter.importCertificates(name, trustedCertificateFileData);
      // Each certificate is registered on its own. A failure part-way leaves the earlier
      // certificates added.
      for (FSTrustedCertificate cert : importedCertificates) {
        pkiManager.addFSTrusted(cert);
      }
      // A signer group named after the policy is created only when at least one certificate was
      // imported.
      if (importedCertificates.length > 0 && createSignerGroup) {
        PKIKeyStoreUtils.createSignerGroup(name, pkiManager, Arrays.asList(importedCertificates));
      }
    } catch (MultiFieldValidationException | ManagerException e) {
      throw new FsRestException(e.getMessage(), Status.BAD_REQUEST);
    }
    GenericEntity<SuccessMessage> entity = RestApiHelper.successEntity(ResourceBundleWrapper.LOGGING.getString(
        "REST_API_PKCS_KEY_IMPORT_STARTED"));
    return Response.accepted().entity(entity).build();
  }

  /**
   * Imports X509 or PKCS#7 certificates for use in a policy from a file written as raw bytes.
   *
   * @param name the policy name
   * @param certificateStream the input stream containing the certificate.
   * @param createSignerGroup wether or not to create signer groups
   * @return the response for the import
   */
  @ApiOperation("REST_API_KEY_IMPORT_FILE_x509_7")
  public final Response importX509Or7File(
      @ApiParam(required = true) @Required @FormDataParam("name") String name,
      @ApiParam(required = true) @Required @FormDataParam(CERT_FILE_PARAM) InputStream certificateStream,
      @FormDataParam(CREATE_SIGNER_GROUP) boolean createSignerGroup) {
    validateConflictingKeyDoesNotExist(name);
    byte[] certificateBytes = getFileBytes(certificateStream);
    try {
      FSTrustedCertificate[] importedCertificates =
          pkiImporter.importCertificates(name, certificateBytes);
      for (FSTrustedCertificate cert : importedCertificates) {
        pkiManager.addFSTrusted(cert);
      }
      // A signer group named after the policy is created only when at least one certificate was
      // imported.
      if (importedCertificates.length > 0 && createSignerGroup) {
        PKIKeyStoreUtils.createSignerGroup(name, pkiManager, Arrays.asList(importedCertificates));
      }
    } catch (MultiFieldValidationException | ManagerException e) {
      throw new FsRestException(e.getMessage(), Status.BAD_REQUEST);
    }
    
    GenericEntity<SuccessMessage> entity = RestApiHelper.successEntity(
        ResourceBundleWrapper.LOGGING.getString("REST_API_PKCS_KEY_IMPORT_STARTED"));
    return Response.accepted().entity(entity).build();
  }

  /**
   * Imports a PKCS#12 key file for use in a policy.  The file is input as raw bytes and so no
   * LDAP information is needed.
   *
   * @param name the policy name
   * @param keyAndCertificateStream the input stream containing the key and certificate
   * @param password the password of the keys to import; required when importing encrypted private
   *            keys
   * @param fileIntegrityPassword the password used to check the integrity of the bag
   * @param createSignerGroup wether or not to create signer groups
   * @return the response for the import
   */
  @ApiOperation("REST_API_KEY_IMPORT_12")
  public final Response importPKCS12(
                          @ApiParam(required = true) @Required @FormDataParam("name") String name,
                          @ApiParam(value = "REST_API_KEY_PAIR_HANDLER_IMPORT_FILE_DESCRIPTION", required = true) @Required @FormDataParam(KEY_CERT_FILE_PARAM)  InputStream keyAndCertificateStream,
                          @ApiParam("REST_API_KEY_PAIR_HANDLER_IMPORT_PASSWORD_DESCRIPTION") @FormDataParam("password") String password,
                          @FormDataParam(FILE_INTEGRITY_PASSWORD) String fileIntegrityPassword,
                          @FormDataParam(CREATE_SIGNER_GROUP) boolean createSignerGroup) {
    
    validateConflictingKeyDoesNotExist(name);
    byte[] keyAndCertificateBytes = getFileBytes(keyAndCertificateStream);
    try {
      char[] fileIntegrityPasswordChars = CharUtil.safeToCharArray(fileIntegrityPassword);
      char[] keyPasswordChars = CharUtil.safeToCharArray(password);
      // The key password comes before the integrity password here, which is the reverse of the
      // order in which they are built above.
      FSTrusted[] importedKeys = pkiImporter.importPkcs12(name, keyAndCertificateBytes, keyPasswordChars, fileIntegrityPasswordChars);
      addKeysAndCertificates(createSignerGroup, importedKeys);
    } catch (MultiFieldValidationException | ManagerException e) {
      throw new FsRestException(e.getMessage(), Status.BAD_REQUEST);
    }
    
    GenericEntity<SuccessMessage> entity = RestApiHelper.successEntity(
        ResourceBundleWrapper.LOGGING.getString("REST_API_PKCS_KEY_IMPORT_STARTED"));
    return Response.accepted().entity(entity).build();
  }

  /**
   * Imports a JKS key file for use in a policy.  The actual keys inside of the store are also parsed. The importInformation
   * string defines the aliases of the keys within the JKS and their associated passwords
   *
   * @param keyStream the input stream containing the key store
   * @param keyStorePassword the password of the key store
   * @param importString the JSON describing which entries to import and how
   * @return the response for the import
   */
  @ApiOperation("REST_API_KEY_IMPORT_JKSSTORE")
  public final Response importJksStore(
                          @ApiParam(required = true) @Required @FormDataParam(KEY_STORE_FILE)  InputStream keyStream,
                          @ApiParam(required = true) @Required @FormDataParam(KEY_STORE_PASSWORD) String keyStorePassword,
                          @FormDataParam(KEY_INFORMATION) String importString) {
    // The missing file is reported by its parameter name before any read is tried.
    if (keyStream == null) {
      throw new FsRestException(
          ResourceBundleWrapper.LOGGING.getString("REST_API_KEY_PAIR_HANDLER_MISSING_REQUIRED_PARAMETER", KEY_STORE_FILE),
          Status.BAD_REQUEST);
    }
    byte[] keyStoreBytes = getFileBytes(keyStream);
    // The import information is parsed before the store is checked, so a malformed value is
    // rejected even for an empty upload. With no information at all, nothing is selected and
    // importJks gets an empty list.
    JSONArray importInformationArray = getValidJsonArray(importString, KEY_INFORMATION);

    try {
      // An empty upload is rejected here with its own message instead of being handed to the
      // parser.
      if (keyStoreBytes.length > 0) {

        // Parse the entries from the JKS
        List<JksEntry> jksEntries = PKIKeyStoreUtils.parseJksEntries(keyStoreBytes, keyStorePassword);

        // Create a list of JksEntries that we need to import
        List<JksEntry> entriesToImport = new ArrayList<>();

        // Map the aliases to their associated jksEntries for quick lookup
        Map<String, JksEntry> availableJkentriesByAlias = new HashMap<>();

        for (JksEntry jksEntry: jksEntries) {
          // If the store holds duplicate aliases, the entry parsed last replaces the earlier one
          // in this map.
          availableJkentriesByAlias.put(jksEntry.getAlias(), jksEntry);
        }

        // The JSON object should contain a list of alias info that describes
        // how the key store entries should be imported.
        for (int i = 0; i < importInformationArray.length(); i++) {
          // A non-object element throws JSONException, which is turned into a 400 below.
          JSONObject keyImportInfo = importInformationArray.getJSONObject(i);

          if (!keyImportInfo.has(ENTRY_ALIAS)) {
            throw new FsRestException(
                ResourceBundleWrapper.LOGGING.getString("REST_API_KEY_PAIR_HANDLER_MISSING_ENTRY_ALIAS", ENTRY_ALIAS),
                Status.BAD_REQUEST);
          }

          String entryAlias = keyImportInfo.getString(ENTRY_ALIAS);

          // We've been instructed to import an alias, but the jks doesn't contain it.
          if (!availableJkentriesByAlias.containsKey(entryAlias)) {
            String msg = ResourceBundleWrapper.LOGGING.getString("REST_API_KEY_PAIR_HANDLER_INVALID_ENTRY_ALIAS", entryAlias);
            throw new FsRestException(msg, Status.BAD_REQUEST);
          }
          // When two import entries name the same entryAlias, this is the same JksEntry object
          // both times, so it is added twice and the later alias and passphrase overwrite the
          // earlier ones for both.
          JksEntry entryToImport = availableJkentriesByAlias.get(entryAlias);

          // The policy alias defaults to the alias inside the key store.
          if (keyImportInfo.has(ALIAS)) {
            entryToImport.setPolicyAlias(keyImportInfo.getString(ALIAS));
          } else {
            entryToImport.setPolicyAlias(entryAlias);
          }
          // Only entries of type "Key Entry" require a passphrase; a passphrase given for any
          // other type is ignored.
          if (entryToImport.getKeyType().equals("Key Entry")) {
            if (!keyImportInfo.has(PASSPHRASE)) {
              throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_KEY_PAIR_HANDLER_MISSING_PASSPHRASE",
                  new Object[] {entryToImport.getAlias(), PASSPHRASE}), Status.BAD_REQUEST);
            }
            entryToImport.setPassphrase(keyImportInfo.getString(PASSPHRASE));
          }

          entriesToImport.add(entryToImport);
        }
        // Only the listed entries are imported, and the key store password is passed through again
        // with the raw bytes.
        pkiImporter.importJks(keyStoreBytes, keyStorePassword, entriesToImport);
      } else {
        throw new FsRestException(
            ResourceBundleWrapper.WEBADMIN.getString("keyImport.error.emptyJksFile"),
            Status.BAD_REQUEST);
      }
    } catch (ManagerException | JSONException | IndefiniteFieldValidationException
        | IllegalArgumentException e) {
      throw new FsRestException(e.getMessage(), Status.BAD_REQUEST);
    }
    GenericEntity<SuccessMessage> entity =
        RestApiHelper.successEntity(ResourceBundleWrapper.LOGGING.getString("REST_API_PKCS_KEY_IMPORT_STARTED"));
    return Response.accepted().entity(entity).build();
  }

  /**
   * Adds FSTrustedKeyPairs and FSTrustedCertificates to the PKI Manager
   *
   * @param createSignerGroup indicates whether key pairs and certs should be grouped together
   * @param importedKeys the fstrusted keys that were imported
   * @throws ManagerException when a key or certificate cannot be added
   */
  private void addKeysAndCertificates(boolean createSignerGroup, FSTrusted[] importedKeys)
      throws ManagerException {
    // Every key and certificate is registered before any signer group is created. If one add
    // throws, the entries added before it stay in the PKI manager.
    for (FSTrusted importedKey : importedKeys) {
      pkiManager.addFSTrusted(importedKey);
    }
    if (createSignerGroup) {
      PKIKeyStoreUtils.createSignerGroups(importedKeys);
    }
  }

  /**
   * Reads all of the bytes out of an InputStream which should be a
   * a file upload.
   *
   * @param fileStream the stream from the form upload
   * @return A byte array
   * @throws FsRestException when there's an error reading from the input stream.
   */
  private byte[] getFileBytes(InputStream fileStream) {
    try {
      return StreamUtils.readAll(fileStream);
    } catch (IOException e) {
      // Any read failure is reported as a 400 with a generic message; the IOException itself is
      // not included.
      throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_COULD_NOT_READ_FILE"), Status.BAD_REQUEST);
    }
  }

  /**
   * Looks up a policy by its name and throws a Conflict exception if
   * the entity already exists.
   * 
   * @param keyName The name of the new key
   */
  private void validateConflictingKeyDoesNotExist(String keyName) {
    // The lookup is by name across all trusted entries, not only key pairs, so any existing entry
    // with this name gives 409.
    FSTrusted existing = pkiManager.getFSTrusted(keyName);
    if (existing != null) {
      throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_POLICY_ALREADY_EXISTS", keyName), Status.CONFLICT);
    }
  }

  /**
   * Construct a JSONArray from a json string.  The string may contain
   * a {@link JSONArray} or {@link JSONObject}.  A JSONObject will be
   * converted into a JSONArray of 1 item.
   *
   * @param json the input json
   * @param jsonParamName the name of the json structure
   * @return a JSONArrayInstance
   * @throws FsRestException when either the json is not parsable into JSONObject or JSONArray
   */
  public static JSONArray getValidJsonArray(String json, String jsonParamName) {
    try {
      // An empty value yields an empty array rather than an error.
      return StringUtils.isEmpty(json) ? new JSONArray() : new JSONArray(json);
    } catch (JSONException e) {
      try {
        // Fallback for a single object rather than an array, for example {"entryAlias":"a"}
        // becomes [{"entryAlias":"a"}].
        JSONObject jsonObj = new JSONObject(json);
        return new JSONArray().put(jsonObj);
      } catch (JSONException e1) {
        // The parse error is dropped; the message names only the parameter that could not be read
        // as an object or an array.
        throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_KEY_PAIR_HANDLER_INVALID_FORMAT", jsonParamName), Status.BAD_REQUEST);
      }
    }
  }
}
