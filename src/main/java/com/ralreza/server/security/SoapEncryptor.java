package com.ralreza.server.security;

import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.mime.AttachmentList;
import com.ralreza.server.listener.mime.ImportedAttachmentList;
import com.ralreza.server.listener.mime.MimePart;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.task.XPath;
import com.ralreza.server.process.wsdl.InvalidEnvelopeException;
import com.ralreza.server.process.wsdl.SoapMessage;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.crypto.CryptoManager;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.security.replay.WsSecurityHeader;
import com.ralreza.server.security.saml.SamlAssertionProcessor;
import com.ralreza.server.statistics.StatisticsCounter;
import com.ralreza.server.statistics.StatisticsCounterException;
import com.ralreza.server.statistics.StatisticsManager;
import com.ralreza.server.statistics.StatisticsRecorder;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.EntityExpansionException;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import cryptix.jce.util.SecureRandomPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.xml.soap.SOAPException;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.encryption.CipherData;
import org.apache.xml.security.encryption.CipherReference;
import org.apache.xml.security.encryption.CipherValue;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.EncryptionMethod;
import org.apache.xml.security.encryption.Reference;
import org.apache.xml.security.encryption.ReferenceList;
import org.apache.xml.security.encryption.Transforms;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.encryption.XMLEncryptionException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.keys.content.x509.XMLX509SKI;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transform;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.security.utils.resolver.ResourceResolver;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class SoapEncryptor
{
  private static final String idAttribute           = "Id";

  /**
   * Holder idiom: the singleton is built on the first getInstance call, and JVM class
   * initialization makes that thread-safe.
   */
  private static class InstanceHolder
  {
    public static final SoapEncryptor INSTANCE = new SoapEncryptor();
  }

  private static final String noNamespace           = null;

  private static final String swaAttachmentComplete =
      "http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Complete";

  private static final String swaAttachmentContentOnly =
      "http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Content-Only";

  private static final String swaAttachmentContentOnly2005 =
      "http://docs.oasis-open.org/wss/2005/XX/oasis-2005XX-wss-swa-profile-1.1#Attachment-Content-Only";

  private static final String swaCiphertextTransform =
      "http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Ciphertext-Transform";

  private static final String swaCiphertextTransform2005 =
      "http://docs.oasis-open.org/wss/2005/xx/oasis-2005xx-wss-swa-profile-1.1#Attachment-Ciphertext-Transform";

  private static final String mimeContentId =       "Content-ID";

  private static final String mimeContentLocation = "Content-Location";

  private static final String mimeContentType =     "Content-Type";

  private static final String mimeContentDescription =  "Content-Description";

  /**
   * True unless the system property is set to "true"; it is read once, at class load.
   */
  private static final boolean saml20ErrataEnabled = !Boolean.getBoolean("com.ralreza.security.saml20.errata");

  // Key generator objects are pooled here, per JCE algorithm.
  private final Map<String, List<KeyGenerator>> keyGeneratorPool = new HashMap<>(); // pool of available objects

  private final Object poolLock = new Object();

  /**
   * Zero, its initial value, puts no limit on generators lent out per algorithm.
   */
  private int maxKeyGenerators;

  /**
   * Despite its name, this is raised on every borrow and lowered on every return, so it holds the
   * number of generators currently lent out per JCE name.
   */
  private final Map<String, Integer> keyGeneratorCounts = new HashMap<>(); // total number of objects created (in and out of pool)

  private final SecureRandomPool randomPool;

  private static final TypedLogger logger;

  /** The resource resolvers of the message being decrypted on this thread. */
  private static final ThreadLocal<ResourceResolverSpi[]> messageResolvers = new ThreadLocal<>();

  private StatisticsCounter statEncryptElementPass;
  private StatisticsCounter statEncryptElementFail;
  private StatisticsCounter statEncryptContentPass;
  private StatisticsCounter statEncryptContentFail;
  private StatisticsCounter statDecryptElementPass;
  private StatisticsCounter statDecryptElementFail;

  /**
   * Init.init must run before the transform registration and before any XMLCipher use. A failed
   * registration is swallowed so class loading continues.
   */
  static
  {
    // Initialize the XML security library.
    Init.init();

    // Add some custom transforms.
    try
    {
      Transform.register(swaCiphertextTransform, AttachmentCiphertextTransform.class.getName());
    }
    catch (Exception e)
    {
      // ignored
    }

    // The served XML security library builds its own parsers with secure processing on, so it
    // takes no security manager. Decrypted content is parsed inside a wrapper element, where no
    // DOCTYPE, and so no entity declaration, can occur.

    // The cipher resolves a CipherReference only through the registered resolvers. This one
    // passes each URI to the resolvers that decryptData set for the message on this thread.
    ResourceResolver.register(new ResourceResolverSpi()
    {
      @Override
      public boolean engineIsThreadSafe()
      {
        return true;
      }

      @Override
      public boolean engineCanResolveURI(ResourceResolverContext context)
      {
        return messageResolver(context) != null;
      }

      @Override
      public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException
      {
        return messageResolver(context).engineResolveURI(context);
      }
    }, true);

    logger = LoggingManager.getInstance().getSystemLogger();
  }

  /**
   * The first of the resolvers set for the message being decrypted on this thread that can
   * resolve the URI; null when none can, or when no message is being decrypted.
   */
  private static ResourceResolverSpi messageResolver(ResourceResolverContext context)
  {
    ResourceResolverSpi[] resolvers = messageResolvers.get();

    for (int i = 0; resolvers != null && i < resolvers.length; i++)
    {
      if (resolvers[i].engineCanResolveURI(context))
      {
        return resolvers[i];
      }
    }

    return null;
  }

  private SoapEncryptor()
  {
    randomPool = CryptoManager.getInstance().createSecureRandomPool();

    // Statistics may not be available.
    StatisticsManager statsMgr = StatisticsManager.getInstance();
    if (statsMgr == null)
    {
      logger.warning("EN_ERROR_GETTING_STATS");
    }
    else // Statistics are available.
    {
      // If one counter lookup throws, the counters assigned before it are kept and the rest stay
      // null. recordStatistic skips null counters.
      try
      {
        statEncryptElementPass = statsMgr.getCounter("fsgsDocElemEncryptPass");
        statEncryptElementFail = statsMgr.getCounter("fsgsDocElemEncryptFail");
        statEncryptContentPass = statsMgr.getCounter("fsgsDocContEncryptPass");
        statEncryptContentFail = statsMgr.getCounter("fsgsDocContEncryptFail");
        statDecryptElementPass = statsMgr.getCounter("fsgsDocElemDecryptPass");
        statDecryptElementFail = statsMgr.getCounter("fsgsDocElemDecryptFail");
      }
      catch (StatisticsCounterException sce)
      {
        // ignore
      }
    }
  }

  public static SoapEncryptor getInstance()
  {
    return InstanceHolder.INSTANCE;
  }

  /**
   * This public method looks at the document in the encryption policy and encrypts the elements
   * at different Xpath locations.
   *
   * @param policy  the description of the encryption.
   * @throws SecurityException on all errors such as element not found
   */
  public void encrypt(XmlSecurityPolicy policy) throws SecurityException
  {
    try
    {
      doEncrypt(policy);
    }
    catch (SecurityException e)
    {
      ProcessState state = policy.getProcessState();

      // Failures are counted as element or content failures by the policy's isEncrypted flag, not
      // by which step failed.
      if (policy.isEncrypted())
      {
        recordStatistic(statEncryptElementFail, state);
      }
      else
      {
        recordStatistic(statEncryptContentFail, state);
      }

      throw e;
    }
  }

  private void doEncrypt(XmlSecurityPolicy policy) throws SecurityException
  {
    Document doc = policy.getDocument();
    ProcessState state = policy.getProcessState();
    String[] xPaths = policy.getXPaths();
    boolean encryptHeader = policy.hasEncryptionUri();
    String encryptionAlgName = policy.getEncryptionAlgorithm();
    int autoKeyInfoType = policy.getKeyType();
    PKIManager pkiManager = PKIManager.getInstance();
    boolean symmetricKey = policy.isNotRsaKeyWrap();
    String keyName = policy.getKeyWrapName();

    // SOAP request prepared
    boolean requestIsPrepared = encryptHeader;

    // IDs are needed whenever a header is being used.
    DomIdManager idManager = requestIsPrepared ? new DomIdManager(doc) : null;

    // find PKI Manager
    if (pkiManager == null)
    {
      logger.severe("EN_NO_PKI");
      throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("EN_NO_PKI"));
    }

    // find the certificate to use in encrypting the new key
    List<X509Certificate> certs = resolveCertificates(policy, state, encryptionAlgName, pkiManager, symmetricKey);

    // For an asymmetric policy, certs is non-empty once this returns, because resolveEncryptionKey
    // throws otherwise. The certs.get(0) calls below rely on that.
    Key publicKey = resolveEncryptionKey(policy, state, encryptionAlgName, symmetricKey, keyName, certs);

    // determine the key length of the block encryption algorithm
    String sigAlgUri = policy.getSignatureAlgorithmName();
    int keySize = JCEMapper.getKeyLengthFromURI(sigAlgUri);

    // A length of zero or less means JCEMapper has no entry for the URI.
    if (keySize <= 0)
    {
      logger.error("EN_UNSUPPORTED_BLOCK_ALG", sigAlgUri);
      throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("EN_UNSUPPORTED_BLOCK_ALG", sigAlgUri));
    }

    // If the encryption algorithm is TripleDES, use 168 bits.
    if (XMLCipher.TRIPLEDES.equals(sigAlgUri))
    {
      // The JCE DESede key generator accepts only 112 or 168 bits. The mapped length is therefore
      // replaced by 168 for three-key TripleDES.
      keySize = 168;
    }

    // generate a new secret key
    Key secretKey = generateSymmetricKey(sigAlgUri, keySize);

    // create an XML cipher
    XMLCipher encCipher;
    EncryptedKey encrKey;

    // encrypt the secret key with the public key
    try
    {
      // create an XML cipher with the Public key
      encCipher = XMLCipher.getInstance(keyName, null);
      encCipher.init(XMLCipher.WRAP_MODE, publicKey);

      // encrypt the session key with the public key
      encrKey = encCipher.encryptKey(doc, secretKey);
    }
    catch (XMLEncryptionException e) // catch an encryption exception
    {
      throw new SecurityException(e);
    }

    // create a KeyInfo element if needed
    KeyInfo encrKeyKeyInfo = null;

    // No KeyInfo is added for a shared secret or when the key info type is 0.
    if (symmetricKey==false && autoKeyInfoType != 0)
    {
      // create a new KeyInfo element for the encrypted key
      encrKeyKeyInfo = new KeyInfo(doc);
      encrKey.setKeyInfo(encrKeyKeyInfo);

      // declare the namespace on the key info if needed; the served library declares the xenc
      // namespace on every EncryptedKey it writes
      if (requestIsPrepared)
      {
        try
        {
          encrKeyKeyInfo.setXPathNamespaceContext("ds", org.apache.xml.security.utils.Constants.SignatureSpecNS);
        }
        catch (XMLSecurityException e)
        {
          throw new SecurityException(e);
        }
      }

      X509Certificate cert = certs.isEmpty() ? null : certs.get(0);

      addKeyInfoReference(doc, requestIsPrepared, autoKeyInfoType, encrKeyKeyInfo, cert);
    } // end (symmetricKey==false && autoKeyInfoType!=0)

    // Create the ReferenceList for the Id of the EncryptedData part.
    ReferenceList dataRefList = null;

    // The ReferenceList is attached before any encryption. encryptElement and encryptAttachments
    // add one DataReference per EncryptedData to it.
    if (requestIsPrepared)
    {
      dataRefList = encCipher.createReferenceList(ReferenceList.DATA_REFERENCE);
      encrKey.setReferenceList(dataRefList);
    }

    WsSecurityHeader wsHeader = null;

    if (requestIsPrepared)
    {
      try
      {
        wsHeader = new WsSecurityHeader(policy.getFunnel(), state, policy.getKeyIdentifier(),
            policy.getExpiryTime(), policy.isRequired(), policy.getKeyRef(),
            policy.getEncryptionUri());
      }
      catch (SOAPException | SecurityProcessingException se)
      {
        throw new SecurityException(se);
      }
    }

    // encrypt the selected elements with the session key
    encryptXPathNodes(policy, doc, xPaths, policy.getNamespaceMaps(), idManager, secretKey,
        encCipher, encrKey, dataRefList, wsHeader);

    // Add elements that must go into the header.
    if (requestIsPrepared)
    {
      // The elements and attachments are encrypted before the EncryptedKey is marshalled into the
      // header. That way the marshalled key already lists every DataReference.
      try
      {
        // handle the enclosed attachments
        if (policy.isEnforced())
          encryptAttachments(policy, secretKey, encrKey, wsHeader, dataRefList, idManager);

        // embed the encrypted session key in the document's WS-Header
        wsHeader.insertHeaderEntry(encCipher.martial(doc, encrKey));

        if (encrKeyKeyInfo!=null)
        {
          X509Certificate cert = certs.isEmpty() ? null : (X509Certificate)certs.get(0);
          addKeyInfoToken(encrKeyKeyInfo, autoKeyInfoType, cert, doc, wsHeader, idManager);
        }
      }
      catch (SecurityProcessingException | XMLSecurityException e)
      {
        throw new SecurityException(e);
      }
    } // end (requestIsPrepared)
    else if (policy.isEnforced())
    {
      // Without a security header the attachment EncryptedData elements carry the key in their own
      // KeyInfo, so no ReferenceList or Id manager is passed.
      encryptAttachments(policy, secretKey, encrKey, null, null, null);
    } // end (policy.isEnforced())

    // prepare the document policy with the modified document
    policy.setDocument(doc);
  }

  /**
   * Every expression must select at least one element; text and attribute nodes are skipped and do
   * not count. A failing expression leaves the elements of earlier ones already encrypted in doc.
   * namespaceMaps may be null or shorter than xPaths, and a missing entry means no namespace map.
   */
  private void encryptXPathNodes(XmlSecurityPolicy policy, Document doc, String[] xPaths,
      Map<String, String>[] namespaceMaps, DomIdManager idManager, Key secretKey,
      XMLCipher encCipher, EncryptedKey encrKey, ReferenceList dataRefList,
      WsSecurityHeader wsHeader) throws SecurityException
  {
    // extract the elements specified by the Xpath string from the Document and encrypt them
    for (int xpathIndex = 0; xpathIndex < xPaths.length; xpathIndex++)
    {
      // an Xpath expression is null
      if (xPaths[xpathIndex]==null)
      {
        throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("EN_NULL_XPATH"));
      }

      // get namspace declarations
      Map<String, String> namespaceDecls =
        (namespaceMaps!=null && xpathIndex<namespaceMaps.length) ? namespaceMaps[xpathIndex] : null;

      List<Node> elementList = null;

      // resolve the Xpath and find the elements from the document
      try
      {
        elementList = XmlUtils.selectNodes(doc, xPaths[xpathIndex], namespaceDecls);
      }
      catch (Exception e)
      {
        throw new SecurityException(e);
      }

      int elementCount = 0;

      // parse along the list of nodes
      int count = elementList.size();

      for (int i = 0; i < count; i++)
      {
        // encrypt the node
        Node node = elementList.get(i);

        if (node.getNodeType() == Node.ELEMENT_NODE)
        {
          elementCount++;
          encryptElement((Element)node, policy, doc, secretKey, encrKey, encCipher, dataRefList, idManager, wsHeader);
        }
      }

      // elements were not found
      if (elementCount == 0)
      {
        throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("EN_NO_ELEMENTS_FOUND", xPaths[xpathIndex]));
      }
    }
  }

  /**
   * Type 1 writes the certificate's subject name as KeyName in every mode. Types 2, 3 and 4 place
   * X509Data directly in the KeyInfo only when no security header is used; with a header,
   * addKeyInfoToken adds a token reference instead. cert is non-null here because
   * resolveEncryptionKey rejects an empty list.
   */
  private void addKeyInfoReference(Document doc, boolean requestIsPrepared, int autoKeyInfoType,
      KeyInfo keyInfo, X509Certificate cert) throws SecurityException
  {
    // Set the requested key info contents.
    if (autoKeyInfoType == 1)
    {
      keyInfo.addKeyName(CertificateUtils.getSubjectDisplayName(cert));
    }
    else if (requestIsPrepared == false)
    {
      // Add a reference to the particular security token.
      X509Data x509Data = new X509Data(doc);

      try
      {
        keyInfo.add(x509Data);

        if (autoKeyInfoType == 3)
        {
          x509Data.addCertificate(cert);
        }
        else if (autoKeyInfoType == 4)
        {
          String issuerDisplayName = CertificateUtils.getIssuerDisplayName(cert);
          x509Data.addIssuerSerial(issuerDisplayName, cert.getSerialNumber());
        }
        else if (autoKeyInfoType == 2)
        {
          x509Data.addSKI(cert);
        }
      }
      catch (XMLSecurityException e)
      {
        throw new SecurityException(e);
      }
    }
  }

  private Key generateSymmetricKey(String sigAlgUri, int keySize) throws SecurityException
  {
    // generate a new secret key
    KeyGenerator keyGen = null;
    SecureRandom random = null;

    // init runs on every borrow, so a pooled generator never keeps an earlier size or random
    // source. Both pooled objects go back in finally, even on failure; returnKeyGenerator ignores
    // a null generator.
    try
    {
      keyGen = borrowKeyGenerator(sigAlgUri);
      random = borrowSecureRandom();
      keyGen.init(keySize, random);
      return keyGen.generateKey();
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("EN_CANNOT_GENERATE_KEY"), e);
    }
    finally
    {
      returnSecureRandom(random);
      returnKeyGenerator(keyGen, sigAlgUri);
    }
  }

  private Key resolveEncryptionKey(XmlSecurityPolicy policy, ProcessState state, String encryptionAlgName,
      boolean symmetricKey, String keyName, List<X509Certificate> certs) throws SecurityException
  {
    Key publicKey;

    if (symmetricKey)
    {
      // The policy's encryption key name is decoded as base64 key material. The result is null
      // when keyName has no JCE algorithm mapping.
      publicKey = createSecretKey(policy.getEncryptionKeyName(), keyName);
    }
    else
    {
      // We must have a certificate.
      if (certs.isEmpty())
      {
        // Logging is skipped once the state is aborted, but the exception is still thrown.
        if (state.isAborted()==false)
        {
          logger.severe("EN_NO_CERT", encryptionAlgName);
        }
        throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("EN_NO_CERT", encryptionAlgName));
      }

      // use the public key of the first certificate of the chain
      X509Certificate x509Certificate = certs.get(0);

      // If there is a keyName, verify the certificates against it
      if (policy.hasKeyName())
      {
        try
        {
          String nameOfKeyToUse = policy.getKeyName();
          CertificateUtils.verifyCertificateList(nameOfKeyToUse, certs);
        }
        catch (CertificateException ce)
        {
          throw new SecurityException(ce);
        }
      }
      // In FIPS mode, we must ensure all the certificates used are in the FIPS mode allowed list.
      else if (FipsManager.getInstance().isFipsMode())
      {
        try
        {
          // Verify all certificates.
          for (X509Certificate cert : certs)
          {
            PKIKeyStoreUtils.validateCertificate(cert);
          }
        }
        catch (CertificateException e)
        {
          throw new SecurityException(e.getMessage(), e);
        }
      }

      publicKey = x509Certificate.getPublicKey();

      // a public key was not found
      if (publicKey == null)
      {
        logger.severe("EN_NO_KEY", encryptionAlgName);
        throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("EN_NO_KEY", encryptionAlgName));
      }
    }

    return publicKey;
  }

  private List<X509Certificate> resolveCertificates(XmlSecurityPolicy policy, ProcessState state, String encryptionAlgName,
      PKIManager pkiManager, boolean symmetricKey) throws SecurityException
  {
    List<X509Certificate> certs;

    // No certificates are needed for a symmetric key.
    if (symmetricKey)
    {
      certs = Collections.emptyList();
    }
    // Symmetric key not used; must have a public key.
    else
    {
      // extract the certs indicated by the trusted name tag
      if (policy.isTrusted())
      {
        certs = CertificateUtils.extractCertificatesFromState(policy.getDescription(), state);
      }
      // Use cert of the identified user.
      else if (policy.isOptional())
      {
        AccessUser user = state.getAccessUser();

        if (user == null)
        {
          if (!state.isAborted())
          {
            logger.warning("FSP_USER_NOT_IDENTIFIED");
          }
          throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("FSP_USER_NOT_IDENTIFIED"));
        }

        X509Certificate cert = user.getUserCertificate();
        certs = (cert == null) ? Collections.<X509Certificate>emptyList() : Collections.singletonList(cert);
      }
      // Use cert from state.
      else if (policy.isAutoGenerated())
      {
        X509Certificate cert = state.findCertificate(policy.getAlias());
        certs = (cert == null) ? Collections.<X509Certificate>emptyList() : Collections.singletonList(cert);
      }
      else
      {
        // get the certificate of the PKI entry
        X509Certificate cert = pkiManager.getX509Certificate(encryptionAlgName);
        certs = (cert==null) ? Collections.<X509Certificate>emptyList() : Collections.singletonList(cert);
      }
    }

    return certs;
  }

  /**
   * Types 3, 4, 2 and 5 give an X.509 token reference, IssuerSerial, SubjectKeyIdentifier and
   * SHA-1 thumbprint respectively. Any other type adds nothing.
   */
  private static void addKeyInfoToken(KeyInfo keyInfo, int autoKeyInfoType, X509Certificate cert,
      Document doc, WsSecurityHeader wsHeader, DomIdManager idManager)
      throws SecurityProcessingException, XMLSecurityException, SecurityException
  {
    Element dsigKeyInfo = keyInfo.getElement();

    // X509 certificate token
    if (autoKeyInfoType == 3)
    {
      addX509CertificateToken(cert, dsigKeyInfo, wsHeader, idManager);
    }
    // IS: IssuerSerial
    else if (autoKeyInfoType == 4)
    {
      addIssuerSerialToken(cert, dsigKeyInfo, wsHeader, doc);
    }
    // SKI: SubjectKeyIdentifier or THU: ThumbprintSHA1
    else if (autoKeyInfoType == 2 || autoKeyInfoType == 5)
    {
      addSubjectKeyIdToken(cert, dsigKeyInfo, wsHeader, autoKeyInfoType);
    }
  }

  /**
   * Decodes base64 key bytes and types them with the JCE name mapped from the URI. Returns null
   * when the URI has no mapping.
   */
  private static SecretKey createSecretKey(String decodedKeyValue, String jceKeyName)
  {
    // get the JCE name for the generator if possible
    String jceAlgName = JCEMapper.getJCEKeyAlgorithmFromURI(jceKeyName);
    byte[] decodedKey = Base64Codec.decode(decodedKeyValue);

    return (jceAlgName == null) ? null : new SecretKeySpec(decodedKey, jceAlgName);
  }

  private static void addX509CertificateToken(X509Certificate cert, Element dsigKeyInfo, WsSecurityHeader wsHeader,
      DomIdManager idManager) throws SecurityProcessingException
  {
    // The certificate is added to the header as a token, and the KeyInfo then references its
    // generated Id.
    String tokenId = wsHeader.addX509Token(cert, idManager);

    String valueType = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
    String encodingType = "";

    wsHeader.addReferenceTo(dsigKeyInfo, tokenId,
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3", "");
  }

  private static void addIssuerSerialToken(X509Certificate cert, Element dsigKeyInfo, WsSecurityHeader wsHeader,
      Document doc)
  {
    String issuerName = CertificateUtils.getIssuerDisplayName(cert);
    X509Data xmlX509Data = new X509Data(doc);
    xmlX509Data.addIssuerSerial(issuerName, cert.getSerialNumber());

    wsHeader.addTokenReferenceTo(dsigKeyInfo, xmlX509Data.getElement());
  }

  private static void addSubjectKeyIdToken(X509Certificate cert, Element dsigKeyInfo, WsSecurityHeader wsHeader,
      int autoKeyInfoType) throws XMLSecurityException, SecurityException
  {
    byte[] keyIdentifier;
    String valueType;

    // SKI: SubjectKeyIdentifier
    if (autoKeyInfoType == 2)
    {
      keyIdentifier = XMLX509SKI.getSKIBytesFromCert(cert);
      valueType = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509SubjectKeyIdentifier";
    }
    // THU: ThumbprintSHA1
    else
    {
      try
      {
        // The thumbprint is SHA-1 over the DER-encoded certificate, so keyIdentifier is always 20
        // bytes.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        keyIdentifier = sha1.digest(cert.getEncoded());
        valueType = "http://docs.oasis-open.org/wss/oasis-wss-soap-message-security-1.1#ThumbprintSHA1";
      }
      catch (NoSuchAlgorithmException | CertificateEncodingException e)
      {
        throw new SecurityException(e);
      }
    }

    // Add the token.
    wsHeader.addKeyIdentifierBytes(dsigKeyInfo, keyIdentifier, valueType);
  }

  /**
   * Encrypts an element in the current document with the given key, embedding or copying
   * the data as per the policy given and inserting a reference to the ID in a reference list.
   *
   * @param element the element to be encrypted (assumed to belong to the same document).
   * @param policy the policy containing envelope, XML, X.509 key details, etc.
   * @param doc the document to which the element belongs.
   * @param secretKey the secret key to use to encrypt the element.
   * @param encrKey the encrypted key that will unlock the encrypted element.
   * @param encCipher the XML cipher object that was used to encrypt the secret key.
   * @param dataRefList the reference list into which the Id reference of the encrypted element is added.
   * @param idManager the identifier manager for element IDs.
   * @param wsHeader Web Services Security header (used only if preparing SOAP request).
   * @throws SecurityException if the element cannot be encrypted.
   */
  private void encryptElement(Element element, XmlSecurityPolicy policy, Document doc,
      Key secretKey, EncryptedKey encrKey, XMLCipher encCipher, ReferenceList dataRefList,
      DomIdManager idManager, WsSecurityHeader wsHeader) throws SecurityException
  {
    try
    {
      boolean requestIsPrepared = policy.hasEncryptionUri();
      boolean elementIsEncrypted = policy.isEncrypted();
      Element replacementTarget = null;

      // create an XML cipher for the given algorithm URI
      XMLCipher dataCipher = XMLCipher.getInstance(policy.getSignatureAlgorithmName(), null);

      boolean localSaml20Errata = saml20ErrataEnabled;

      // initialize the cipher context
      dataCipher.init(XMLCipher.ENCRYPT_MODE, secretKey);

      // use the secret key to encrypt the contents of the element
      EncryptedData tempEncryptedData = dataCipher.getEncryptedData();
      String dataIdValue = null;

      // Need to create the optional attributes and insert Refs in the ref list.
      Node parentNode = element.getParentNode();

      if (requestIsPrepared)
      {
        // create an ID for the data element and add a reference to it in the ref list
        dataIdValue = idManager.generateId(idAttribute);
        Reference ref = dataRefList.newDataReference("#" + dataIdValue);
        dataRefList.add(ref);

        // Create a replacement "EncryptedHeader" element in the security header.
        boolean inHeader = elementIsEncrypted && (policy.getEncryptionType()==3)
                            && isInSoapHeader(element, wsHeader);

        // Encryption type 3 on an element directly under the SOAP Header produces a wsse11
        // EncryptedHeader that carries the Id. The EncryptedData inside it then has no Id.
        if (inHeader)
        {
          replacementTarget = wsHeader.createWsse11Element("EncryptedHeader", true);

          // Add the Id to the EncryptedHeader
          replacementTarget.setAttributeNS(noNamespace, idAttribute, dataIdValue);

          wsHeader.setHeaderAttributes(replacementTarget);
        }
        else
        {
          // Reset the encrypted data Id.
          tempEncryptedData.setId(dataIdValue);

          // A direct child of the envelope gets only its content encrypted.
          if (elementIsEncrypted && isChildOfEnvelope(element))
          {
            elementIsEncrypted = false;
          }
        }
      }
      // SAML: create an EncryptedElement to contain the EncryptedData.
      else if (elementIsEncrypted)
      {
        replacementTarget = SamlAssertionProcessor.createEncryptedElement(doc, element);

        // saml20ErrataEnabled is true unless the system property
        // com.ralreza.security.saml20.errata is set to true. When true, the EncryptedKey goes
        // into the EncryptedData's KeyInfo below. When false, it is marshalled as a sibling inside
        // the EncryptedElement, and the data gets no KeyInfo.
        if (!localSaml20Errata && replacementTarget!=null)
        {
          // Fix ns
          KeyInfo encrKeyKeyInfo = encrKey.getKeyInfo();

          if (encrKeyKeyInfo != null)
          {
            encrKeyKeyInfo.setXPathNamespaceContext("ds", org.apache.xml.security.utils.Constants.SignatureSpecNS);
          }

          // Insert the encrypted key into the container for the target element.
          Element martialledKey = encCipher.martial(doc, encrKey);
          replacementTarget.appendChild(martialledKey);
        }

      }

      // Add key info to the data element.
      if (requestIsPrepared==false && (localSaml20Errata || replacementTarget==null))
      {
        KeyInfo dataKeyInfo = new KeyInfo(doc);
        dataKeyInfo.setXPathNamespaceContext("ds", org.apache.xml.security.utils.Constants.SignatureSpecNS);
        dataKeyInfo.add(encrKey);
        tempEncryptedData.setKeyInfo(dataKeyInfo);
      }

      // encrypt the element, or its contents only
      EncryptedData encryptedData = dataCipher.encryptData(doc, element, !elementIsEncrypted);
      CipherValue cipherValue = encryptedData.getCipherData().getCipherValue();

      // A strict policy writes the cipher value without line breaks.
      if (policy.isStrict())
      {
        cipherValue.setValue(cipherValue.getValue().replaceAll("\\s", ""));
      }

      // The EncryptedData takes the element's place, or becomes its only content.
      Element encryptedElementResult = dataCipher.martial(doc, encryptedData);

      if (elementIsEncrypted)
      {
        parentNode.replaceChild(encryptedElementResult, element);
      }
      else
      {
        element.setTextContent(null);
        element.appendChild(encryptedElementResult);
      }

      // replacementTarget is set only in element mode, where the EncryptedData has taken the
      // element's place under parentNode. The wrapper is swapped in there, and the EncryptedData
      // is moved inside it.
      if (replacementTarget!=null)
      {
        parentNode.replaceChild(replacementTarget, encryptedElementResult);
        replacementTarget.insertBefore(encryptedElementResult, null);
      }
      else
      {
        replacementTarget = encryptedElementResult;
      }

      ProcessState state = policy.getProcessState();

      // record statistic after element was encrypted.
      if (elementIsEncrypted)
      {
        recordStatistic(statEncryptElementPass, state);
      }
      else
      {
        recordStatistic(statEncryptContentPass, state);
      }

      // SOAP.
      if (requestIsPrepared)
      {
        // The Id is registered on the final outer element, the EncryptedHeader when one was made,
        // so the ReferenceList entry resolves to it.
        idManager.registerId(dataIdValue, replacementTarget);
      }
    }
    catch (Exception e) // catch any exception
    {
      throw new SecurityException(e);
    }
  }

  /**
   * Only a direct child of a header element counts. A deeper descendant, or a child of the
   * document node, gives false.
   */
  private static boolean isInSoapHeader(Element element, WsSecurityHeader wsHeader)
  {
    Node ancestor = element.getParentNode();

    boolean element11InHeader = false;

    if (ancestor.getNodeType()==Node.ELEMENT_NODE)
    {
      Element candidate = (Element)ancestor;
      element11InHeader = wsHeader.isHeaderNamed(candidate, "Header");
    }

    return element11InHeader;
  }

  /**
   * True only for a direct child of a SOAP 1.1 or 1.2 Envelope, such as Header or Body.
   */
  private static boolean isChildOfEnvelope(Element element)
  {
    Node parent = element.getParentNode();
    boolean result = false;

    if (parent.getNodeType() == Node.ELEMENT_NODE)
    {
      String nsu = parent.getNamespaceURI();

      if ((SoapMessage.soapNamespace.equals(nsu) || SoapMessage.soap12Namespace.equals(nsu))
      && "Envelope".equals(parent.getLocalName()))
        result = true;
    }

    return result;
  }

  private void encryptAttachments(XmlSecurityPolicy policy, Key secretKey, EncryptedKey encrKey,
      WsSecurityHeader wsHeader, ReferenceList refList, DomIdManager idManager) throws SecurityException
  {
    try
    {
      int encryptedAttachmentCount = 0;
      Document doc = policy.getDocument();
      DataFunnel funnel = policy.getFunnel();
      AttachmentList attachments = funnel.getMimeContent();
      ProcessState state = policy.getProcessState();
      String encrAlgUri = policy.getSignatureAlgorithmName();

      // Encryption type 4 puts the ciphertext of the whole attachment into an EncryptedData element.
      boolean fullEncryption = (policy.getEncryptionType()==4);

      // extract each MIME part from the attachments
      if (attachments != null)
      {
        String docURI = attachments.getBaseUri();

        for (MimePart part : attachments.getParts())
        {
          // A new cipher is made per part, since each part gets its own EncryptedData. All parts
          // share the one session key.
          XMLCipher encCipher = XMLCipher.getInstance(encrAlgUri, null);
          encCipher.init(XMLCipher.ENCRYPT_MODE, secretKey);

          EncryptedData encData = encCipher.getEncryptedData();

          // set a reference to the appropriate attachment
          if (fullEncryption==false)
          {
            String fieldContentId = part.getPartId();
            String fieldContentLocation = part.getPartPath();

            // The URI of the CipherReference.
            String cipherReference;

            if (fieldContentId != null)
            {
              // The three-argument URI constructor treats getBaseUri() as the scheme and the
              // Content-ID as the scheme-specific part. Example: base "cid" and id "part1@host"
              // give "cid:part1@host", with illegal characters quoted.
              URI uri = new URI(docURI, fieldContentId, null);
              cipherReference = uri.toString();
            }
            else
            {
              // Content-ID takes precedence. Content-Location is used verbatim only when there is
              // no Content-ID, and a part with neither aborts the whole call.
              if (fieldContentLocation == null)
              {
                throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("EN_NO_ATTACHMENT_ID"));
              }

              cipherReference = fieldContentLocation;
            }

            // The EncryptedData of a part encrypted by reference holds its URI in a CipherReference.
            encData = encCipher.createEncryptedData(CipherData.REFERENCE_TYPE, cipherReference);
            CipherReference cry = encData.getCipherData().getCipherReference();

            // add the Ciphertext transform
            Transforms transforms = encCipher.createTransforms(doc);
            org.apache.xml.security.transforms.Transforms dsigTransforms = transforms.getDSTransforms();
            dsigTransforms.addTransform(swaCiphertextTransform);
            Transform t = dsigTransforms.item(0);
            t.setXPathNamespaceContext("ds", org.apache.xml.security.utils.Constants.SignatureSpecNS);

            cry.setTransforms(transforms);
          } // end if(fullEncryption==false)

          // Add reference element to ref list, or key info to the data element.
          String dataIdValue = null;

          // With a security header, each EncryptedData gets an Id listed in the shared
          // ReferenceList. Without one, the EncryptedKey is embedded in every EncryptedData's
          // KeyInfo.
          if (idManager!=null && refList!=null)
          {
            dataIdValue = idManager.generateId(idAttribute);
            Reference ref = refList.newDataReference("#" + dataIdValue);
            refList.add(ref);

            encData.setId(dataIdValue);
          }
          else
          {
            KeyInfo encrKeyKeyInfo = new KeyInfo(doc);
            encrKeyKeyInfo.setXPathNamespaceContext("ds", org.apache.xml.security.utils.Constants.SignatureSpecNS);
            encrKeyKeyInfo.add(encrKey);
            encData.setKeyInfo(encrKeyKeyInfo);
          }

          // extract part information from the body part
          String partContentType = part.getContentType();
          String partEncoding = part.getEncoding();

          // add the MIME type as an attribute
          encData.setMimeType(partContentType);

          // add the content encoding type as an attribute
          encData.setEncoding(partEncoding);

          byte[] bytesToEncrypt;

          // set the type of data to be encrypted
          if (fullEncryption)
          {
            encData.setType("http://www.w3.org/2001/04/xmlenc#Content");
            bytesToEncrypt = part.getRawBytes();
          }
          else
          {
            encData.setType(swaAttachmentContentOnly);
            bytesToEncrypt = part.getRawBytes();
          }

          // The cipher writes the ciphertext (IV first) into its own EncryptedData, whose
          // EncryptionMethod the reference form takes as well.
          EncryptedData valueData = encCipher.encryptData(doc, null, new ByteArrayInputStream(bytesToEncrypt));
          encData.setEncryptionMethod(valueData.getEncryptionMethod());
          byte[] cipheredBytes = Base64.decode(valueData.getCipherData().getCipherValue().getValue());

          // Ciphertext is arbitrary bytes, so the part's transfer encoding is reset to binary.
          part.setEncoding("binary");

          // set ciphertext in an element, if the encryption mode is of type document.
          if (fullEncryption)
          {
            part.setContentType("application/xml");
            encData.getCipherData().getCipherValue().setValue(Base64Codec.encodeToString(cipheredBytes));
          }
          // else set the ciphertext as the attachment, of mime type "application/octet-stream"
          else
          {
            part.setBytes(cipheredBytes);
            part.setContentType("application/octet-stream");
          }

          // create an encryptedData element
          Element encElement = encCipher.martial(doc, encData);

          // the encrypted data element becomes the attachment
          if (fullEncryption)
          {
            part.setBytes(XmlUtils.elementToBytes(encElement));
          }
          // Place encrypted data element in the security header.
          else if (wsHeader!=null)
          {
            wsHeader.insertHeaderEntry(encElement);
          }
          else
          {
            try
            {
              SoapMessage envelope = new SoapMessage(funnel, state);
              envelope.appendHeaderEntry(encElement);
            }
            catch (InvalidEnvelopeException e)
            {
              // A document that is not a SOAP envelope gets the EncryptedData appended to its root
              // element instead.
              Element docElement = doc.getDocumentElement();
              docElement.appendChild(encElement);
            }
            catch (SOAPException se)
            {
              throw new SecurityException(se);
            }
          }

          // request is prepared
          if (dataIdValue!=null)
          {
            idManager.registerId(dataIdValue, encElement);
          }

          // record statistic after element is encrypted.
          recordStatistic(statEncryptContentPass, state);

          // keep track of the number of attachments counted
          encryptedAttachmentCount++;
        } // end for every attachment
      }

      // otherwise, no attachments were found.
      if (encryptedAttachmentCount == 0)
      {
        throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("EN_NO_ATTACHMENTS_FOUND"));
      }
    } // end try
    catch (Exception ex)
    {
      throw new SecurityException(ex);
    }

  }

  public void decrypt(DataFunnel funnel, XPath[] xPaths, DecryptionPolicy policy, ProcessState state,
      boolean delayKeyTransport, boolean populateDataFunnel) throws SecurityException
  {
    try
    {
      decryptDocument(funnel, state, xPaths, policy, delayKeyTransport, populateDataFunnel);
    }
    catch (SecurityException se)
    {
      recordStatistic(statDecryptElementFail, state);

      Throwable t = se.getCause();
      XMLEncryptionException xmlee = null;
      boolean stateWasAborted = false;

      if (t instanceof XMLEncryptionException)
      {
        xmlee = (XMLEncryptionException)t;
      }
      else if (t instanceof AbortException && t.getCause() instanceof XMLEncryptionException)
      {
        xmlee = (XMLEncryptionException)t.getCause();
        stateWasAborted = true;
      }

      // The two entity checks are independent. If the first report throws, the second event is not
      // recorded.
      if (xmlee != null && xmlee.getOriginalException() instanceof ExternalEntityException)
      {
        // External entity.
        reportIdpViolation(state, Integer.valueOf(IdpCriterion.EVT_EXTERNAL_REFERENCE.getId()), se, t, stateWasAborted);
      }

      if (xmlee != null && xmlee.getOriginalException() instanceof EntityExpansionException)
      {
        // Internal reference expansion.
        reportIdpViolation(state,
            Integer.valueOf(IdpCriterion.EVT_INT_REF_EXPANSION.getId()), se, t, stateWasAborted);
      }

      // Resume rethrowing of original exception.
      throw se;
    }
    finally
    {
      messageResolvers.remove();
    }
  }

  private void decryptDocument(DataFunnel funnel, ProcessState state, XPath[] xPaths,
      DecryptionPolicy policy, boolean delayKeyTransport, boolean populateDataFunnel)
      throws SecurityException
  {
    // get the parameters from the policy
    boolean delayedKey = policy.isSymmetricKey();
    String decrAlgUri = policy.getKeyWrappingAlgorithmId();

    // parse the XML document from the message
    Document doc;

    try
    {
      doc = funnel.parseDocument(state);
    }
    catch (DataFunnelExportException e)
    {
      throw new SecurityException(e);
    }

    PKIManager pkiManager = PKIManager.getInstance();

    // Holds either the shared secret decoded from the policy or the private key of the key pair
    // alias. Either one unwraps EncryptedKey elements.
    Key symmetricKey;

    // Find PKI Manager.
    if (pkiManager == null)
    {
      logger.severe("EN_NO_PKI");
      throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("EN_NO_PKI"));
    }

    if (delayedKey)
    {
      symmetricKey = createSecretKey(policy.getSymmetricKey(), decrAlgUri);
    }
    else
    {
      String firn = policy.getKeyPairAlias();
      symmetricKey = pkiManager.getPrivateKey(firn);

      // private key was not found
      if (symmetricKey == null)
      {
        Object[] args = {firn};
        logger.info("EN_NO_KEY", args);
        throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("EN_NO_KEY", args));
      }
      // In FIPS mode, we must ensure all the certificates used are in the FIPS mode allowed list.
      else if (FipsManager.getInstance().isFipsMode())
      {
        // Only the first certificate of the chain is validated, and none at all when the alias has
        // no chain.
        Certificate[] certs = pkiManager.getCertificateChain(firn);

        try
        {
          // Verify only the front certificate.
          if (certs != null)
          {
            PKIKeyStoreUtils.validateCertificate((X509Certificate)certs[0]);
          }
        }
        catch (CertificateException e)
        {
          throw new SecurityException(e.getMessage(), e);
        }
      }
    }

    WsSecurityHeader wsHeader = null;
    List<EncryptedKeyEntry> encryptedKeys = null;
    boolean isSecured = false;

    try
    {
      // If no envelope can be parsed, the catch below leaves wsHeader and encryptedKeys null. Then
      // only keys embedded in each EncryptedData's KeyInfo can be used.
      WsSecurityHeader tempHeader = new WsSecurityHeader(funnel, state, false, null);

      isSecured = tempHeader.hasSecurityHeader();

      if (isSecured)
      {
        wsHeader = tempHeader;
        // The timestamp is checked before any key is unwrapped, so an expired message fails
        // without decryption work.
        wsHeader.checkTimestamp();

        // Start by locating all encrypted key elements.
        List<Element> encryptedKeyElements = wsHeader.findElements(
            "http://www.w3.org/2001/04/xmlenc#", "EncryptedKey");
        encryptedKeys = new ArrayList<>(encryptedKeyElements.size());

        // Attempt to decrypt any needed keys before going for the elements.
        // Keep the intermediate keys in a list.
        for (Element encrKeyElement : encryptedKeyElements)
        {
          // With delayKeyTransport, each header key decrypts the data it references at once, and
          // its element is removed from the document. It is still parsed into the list, so
          // EncryptedData selected later by XPath can find it by Id.
          if (delayKeyTransport)
          {
            decryptEncryptedKeyElement(funnel, state, encrKeyElement, symmetricKey, policy, wsHeader);
          }

          EncryptedKeyEntry intermediateKey = loadEncryptedKeyEntry(encrKeyElement, symmetricKey, true);

          // Save the used key for later use.
          encryptedKeys.add(intermediateKey);
        }
      } // end if (isSecured)
    }
    catch (InvalidEnvelopeException e)
    {
      // That's ok, document may not have a header.
    }
    // Some higher-level error.
    catch (SOAPException | SecurityProcessingException e)
    {
      throw new SecurityException(e);
    }
    // Security error in finding intermediate keys.
    catch (XMLEncryptionException e)
    {
      // wrapXmlSecurityException always throws, so a key that fails to load never reaches the
      // XPath loop.
      wrapXmlSecurityException(e, isSecured);
    }

    // Start actual decryption.
    for (XPath xPath : xPaths)
    {
      if (xPath == null)
      {
        throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("EN_NULL_XPATH"));
      }

      // No element found yet.
      boolean noElementsDecrypted = true;

      String xpathValue = xPath.getXPath();
      Map<String, String> namespaceMap = xPath.getNamespaces();
      List<Node> elementList;

      // Select the list of nodes.
      try
      {
        elementList = XmlUtils.selectNodes(doc, xpathValue, namespaceMap);
      }
      catch (Exception e)
      {
        throw new SecurityException(e);
      }

      for (Node node : elementList)
      {
        if (node.getNodeType() != Node.ELEMENT_NODE)
        {
          continue;
        }

        // This element does indeed exist in the document.
        noElementsDecrypted = false;

        Element mustDecryptElement = (Element)node;
        String mustDecryptName = mustDecryptElement.getLocalName();

        // There are three cases. An EncryptedKey decrypts everything in its ReferenceList. An
        // EncryptedHeader or SAML encrypted element is unwrapped to its first EncryptedData child.
        // Anything else is handed on as an EncryptedData. In the condition below, && binds tighter
        // than ||, so the SAML test runs even when there is no security header.
        if (mustDecryptName.equals("EncryptedKey"))
        {
          decryptEncryptedKeyElement(funnel, state, mustDecryptElement, symmetricKey, policy, wsHeader);

          // Don't execute further steps per key.
          continue;
        }
        else if (isSecured && wsHeader.isWsse11Named(mustDecryptElement,"EncryptedHeader")
            || SamlAssertionProcessor.isEncryptedElement(mustDecryptElement))
        {
          mustDecryptElement = XmlUtils.firstChildNamespaced(mustDecryptElement,
              "http://www.w3.org/2001/04/xmlenc#", "EncryptedData");

          if (mustDecryptElement==null)
          {
            throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("EN_ELEMENT_NOT_FOUND", "EncryptedData"));
          }
        }

        decryptEncryptedDataElement(funnel, state, mustDecryptElement, symmetricKey, policy,
            encryptedKeys, wsHeader, populateDataFunnel);

        recordStatistic(statDecryptElementPass, state);
      }

      // if the element was not found
      if (noElementsDecrypted)
      {
        // Each XPath must select at least one element. Text and attribute nodes are skipped and do
        // not count.
        throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("EN_NO_ELEMENTS_FOUND", xpathValue));
      }
    } // end for(XPath xPath : xPaths)

    // The document is set only when the decrypted bytes did not go to the funnel.
    if (!populateDataFunnel)
    {
      funnel.setDocument(doc);
    }
  }

  private void decryptEncryptedKeyElement(DataFunnel funnel, ProcessState state, Element mustDecryptElement,
      Key  symmetricKey, DecryptionPolicy policy, WsSecurityHeader  wsHeader) throws SecurityException
  {
    boolean isSecured = (wsHeader!=null);

    // parse the XML document from the message
    Document doc;

    try
    {
      doc = funnel.parseDocument(state);
    }
    catch (DataFunnelExportException e)
    {
      throw new SecurityException(e);
    }

    try
    {
      EncryptedKeyEntry  intermediateKey = loadEncryptedKeyEntry(mustDecryptElement, symmetricKey, true);

      // First, discover which elements this key should unlock.
      // Find the corresponding URIs and locate the elements based on those references.
      ReferenceList referenceList = intermediateKey.getReferenceList();

      // A key reached this way must name its data; a missing or empty ReferenceList is an error,
      // not a no-op.
      if (referenceList==null || referenceList.isEmpty())
      {
        throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("EN_REFLIST_NOT_FOUND"));
      }

      Iterator<?> references = referenceList.getReferences();

      while (references.hasNext())
      {
        Reference  ref = (Reference) references.next();
        String uri = ref.getURI();

        Element encryptedData = null;
        Element encryptionResult = null;

        if (uri!=null && uri.startsWith("#"))
        {
          // Only same-document "#id" references are followed, and getElementById finds only
          // attributes the DOM treats as ID type. Example: "#ED-1" looks up Id "ED-1". Any other
          // form leaves encryptedData null and raises EN_URI_NOT_FOUND.
          encryptedData = doc.getElementById(uri.substring(1));
          // encryptionResult keeps the outer element, so a wrapper unwrapped below is still what
          // the decrypted content replaces.
          encryptionResult = encryptedData;
        }

        if (encryptedData!=null && (isSecured && wsHeader.isWsse11Named(encryptedData, "EncryptedHeader")
            || SamlAssertionProcessor.isEncryptedElement(encryptedData)))
        {
          encryptedData = XmlUtils.firstChildNamespaced(encryptedData,
              "http://www.w3.org/2001/04/xmlenc#", "EncryptedData");

          if (encryptedData==null)
          {
            throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("EN_ELEMENT_NOT_FOUND", "EncryptedData"));
          }
        }

        // The referenced element must exist.
        if (encryptedData==null)
        {
          String errorMsg = ResourceBundleWrapper.LOGGING.getString("EN_URI_NOT_FOUND", uri);
          throw new SecurityException(errorMsg);
        }

        // Create a brand-new cipher object.
        XMLCipher  dataCipher = XMLCipher.getInstance();
        dataCipher.init(XMLCipher.DECRYPT_MODE, null);

        // And now decrypt this document data.
        EncryptedData encrData = dataCipher.loadEncryptedData(doc, encryptedData);
        EncryptedDataEntry dataEntry = new EncryptedDataEntry(encrData, dataCipher, encryptedData, encryptionResult);

        // The key is unwrapped for the first reference and reused from the entry for the rest.
        decryptData(funnel, dataEntry, policy, intermediateKey, wsHeader, false);

        recordStatistic(statDecryptElementPass, state);
      }

      Node encrNode = mustDecryptElement.getParentNode();

      // The key element is removed once all its references are done. The cast assumes its parent
      // is an element, such as the security header.
      encrNode.removeChild(mustDecryptElement);
      removeEmptySecurityHeader(wsHeader, isSecured, (Element)encrNode);
    }
    catch (XMLEncryptionException e)
    {
      wrapXmlSecurityException(e, isSecured);
    }
  }

  private void decryptEncryptedDataElement(DataFunnel funnel, ProcessState state, Element mustDecryptElement,
      Key  symmetricKey, DecryptionPolicy policy, List<EncryptedKeyEntry> encryptedKeys, WsSecurityHeader wsHeader,
      boolean populateDataFunnel) throws SecurityException
  {
    boolean isSecured = (wsHeader!=null);
    EncryptedKeyEntry encryptedKeyi = null;

    // The element to be replaced by the decrypted content.
    Element resultEncr = mustDecryptElement;

    // parse the XML document from the message
    Document doc;

    try
    {
      doc = funnel.parseDocument(state);
    }
    catch (Exception e)
    {
      throw new SecurityException(e);
    }

    try
    {
      // create a cipher from which the encrypted data is to be retrieved
      XMLCipher dataCipher = XMLCipher.getInstance();
      dataCipher.init(XMLCipher.DECRYPT_MODE, null);

      // load the encrypted data into the cipher object
      EncryptedData encrData = dataCipher.loadEncryptedData(doc, mustDecryptElement);

      KeyInfo keyInfo = encrData.getKeyInfo();

      // Key referenced directly in this element.
      if (keyInfo!=null)
      {
        encryptedKeyi = resolveEncryptedKey(keyInfo, symmetricKey, wsHeader);
      }

      if (encryptedKeyi==null)
      {
        // A null Id or a null key list, as when the message has no envelope, gives no match.
        encryptedKeyi = findEncryptedKeyById(encryptedKeys, encrData.getId());
      }

      // The encrypted data may be wrapped in an EncryptedHeader or a SAML encrypted element.
      Node parentNode = mustDecryptElement.getParentNode();
      if (parentNode.getNodeType()==Node.ELEMENT_NODE)
      {
        Element parentElement = (Element)parentNode;

        if (isSecured && wsHeader.isWsse11Named(parentElement, "EncryptedHeader"))
        {
          // The wrapper, not the EncryptedData, is what the decrypted content replaces.
          resultEncr = parentElement;

          // Look up the key by the Id of the EncryptedHeader.
          if (encryptedKeyi==null)
          {
            String keyRef = parentElement.getAttributeNS(noNamespace, idAttribute);

            encryptedKeyi = findEncryptedKeyById(encryptedKeys, keyRef);
          }
        }
        // Root element, might be SAML
        else if (SamlAssertionProcessor.isEncryptedElement(parentElement))
        {
          resultEncr = parentElement;

          // Could be a SAML 2.0 encrypted key here as well, try it.
          if (encryptedKeyi==null)
          {
            Element encrTemp = XmlUtils.firstChildNamespaced(parentElement,
                "http://www.w3.org/2001/04/xmlenc#", "EncryptedKey");

            if (encrTemp != null)
            {
              // Loaded with trackElement false, so this embedded key is never removed the way a
              // header key is.
              encryptedKeyi = loadEncryptedKeyEntry(encrTemp, symmetricKey, false);
            }
          }
        }
      }

      if (encryptedKeyi==null)
      {
        String  errorMsg = ResourceBundleWrapper.LOGGING.getString("EN_NO_ENC_KEY");
        throw new SecurityException(errorMsg);
      }

      EncryptedDataEntry dataEntry =
        new EncryptedDataEntry(encrData, dataCipher, mustDecryptElement, resultEncr);

      decryptData(funnel, dataEntry, policy, encryptedKeyi, wsHeader, populateDataFunnel);
    }
    catch (XMLSecurityException se)
    {
      wrapXmlSecurityException(se, isSecured);
    }
  }

  /**
   * Only the first EncryptedKey embedded in KeyInfo is used, and such an entry has no element, so
   * it is never removed from the document. Without one, SecurityTokenReferences are followed when
   * a header exists. Returns null if nothing is found.
   */
  private static EncryptedKeyEntry resolveEncryptedKey(KeyInfo keyInfo, Key symmetricKey, WsSecurityHeader wsHeader)
      throws XMLSecurityException, SecurityException
  {
    EncryptedKey intermediateKey = keyInfo.itemEncryptedKey(0);

    EncryptedKeyEntry encryptedKey = null;

    if (intermediateKey!=null)
    {
      XMLCipher keyCipher = XMLCipher.getInstance();
      keyCipher.init(XMLCipher.UNWRAP_MODE, symmetricKey);
      encryptedKey = new EncryptedKeyEntry(intermediateKey, keyCipher, null);
    }
    // Look for indirect references to the actual key (EncryptedKey).
    else if (wsHeader != null)
    {
      List<Element> stRefs = wsHeader.findChildElements(keyInfo.getElement(), "SecurityTokenReference");

      try
      {
        for (Element stRef : stRefs)
        {
          // Try every reference in the security token reference.
          List<Element> refList = wsHeader.findChildElements(stRef, "Reference");

          WsSecurityHeader.validateTokenElement(stRef);
          encryptedKey = findEncryptedKeyInReferences(symmetricKey, refList);

          // An entry was found; finish search
          if (encryptedKey != null)
          {
            break;
          }
        }
      }
      // We couldn't process the token references.
      catch (SecurityProcessingException se)
      {
        throw new SecurityException(se);
      }
      catch (ResourceResolverException e)
      {
        // Wrap this exception and abort.
        ErrorInfo errorInfo = ErrorInfo.tokenUnavailable(e);
        // An unresolvable reference aborts with a token-unavailable fault instead of falling
        // through to the Id search.
        throw new SecurityException(new AbortException(errorInfo, e));
      }
    }

    return encryptedKey;
  }

  private static EncryptedKeyEntry findEncryptedKeyInReferences(Key symmetricKey, List<Element> refList)
      throws ResourceResolverException, SecurityProcessingException, XMLEncryptionException
  {
    EncryptedKeyEntry encryptedKey = null;

    // Resolve each reference and stop at the first that yields an encrypted key.
    for (Element ref : refList)
    {
      encryptedKey = resolveEncryptedKeyReference(ref, symmetricKey);

      if (encryptedKey!=null)
      {
        break;
      }
    }

    return encryptedKey;
  }

  private static EncryptedKeyEntry resolveEncryptedKeyReference(Element ref, Key symmetricKey)
      throws ResourceResolverException, SecurityProcessingException, XMLEncryptionException
  {
    // The URI is resolved only through CertificateUtils.RESOLVERS. A target other than an xmlenc
    // EncryptedKey element yields null, and the caller moves on to the next reference.
    Attr refUriAttr = ref.getAttributeNode("URI");
    ResourceResolver cr = ResourceResolver.getInstance(refUriAttr, "", CertificateUtils.RESOLVERS);
    XMLSignatureInput data = cr.resolve(refUriAttr, "");

    EncryptedKeyEntry encryptedKey = null;

    WsSecurityHeader.validateSimpleElement(ref);

    if (data.isElement())
    {
      Node item = data.getSubNode();

      if (item.getNodeType()==Node.ELEMENT_NODE)
      {
        Element pair = (Element)item;
        String namespaceUri = pair.getNamespaceURI();
        String localname = pair.getLocalName();

        if ("http://www.w3.org/2001/04/xmlenc#".equals(namespaceUri)
            && "EncryptedKey".equals(localname))
        {
          encryptedKey = loadEncryptedKeyEntry(pair, symmetricKey, false);
        }
      }
    }

    return encryptedKey;
  }

  /**
   * The cipher is set up for unwrapping with the given key, but the unwrap itself waits until
   * decryptData needs it. trackElement records the element so it can be removed once its reference
   * list is emptied.
   */
  private static EncryptedKeyEntry loadEncryptedKeyEntry(Element encrKeyElement, Key symmetricKey, boolean trackElement)
      throws XMLEncryptionException
  {
    XMLCipher keyCipher = XMLCipher.getInstance();

    Element encrKey = trackElement ? encrKeyElement : null;

    keyCipher.init(XMLCipher.UNWRAP_MODE, symmetricKey);

    EncryptedKey intermediateKey = keyCipher.loadEncryptedKey(encrKeyElement);

    return new EncryptedKeyEntry(intermediateKey, keyCipher, encrKey);
  }

  /**
   * Locate the EncryptedKey element of the key wrap that was done previously
   * for an element that we are now going to decrypt.
   *
   * @param encryptedKeyList the list of unwrapped keys suitable to decrypt the element in question.
   * @param keyRefId the Id attribute of the element being encrypted.
   * @return the matching EncryptedKey wrapper instance, or null if none matches.
   */
  private static EncryptedKeyEntry findEncryptedKeyById(List<EncryptedKeyEntry> encryptedKeyList, String keyRefId)
  {
    EncryptedKeyEntry ek = null;

    // Check the list of already discovered intermediate keys.
    if (encryptedKeyList!=null && keyRefId!=null)
    {
      for (EncryptedKeyEntry key : encryptedKeyList)
      {
        if (matchesReference(key, keyRefId))
        {
          ek = key;
          break;
        }
      }
    }

    return ek;
  }

  private void decryptData(DataFunnel funnel, EncryptedDataEntry dataEntry, DecryptionPolicy policy,
      EncryptedKeyEntry encryptedKey, WsSecurityHeader wsHeader, boolean populateDataFunnel)
      throws SecurityException
  {
    boolean isSecured = (wsHeader!=null);

    String referencedType;
    EncryptedData encrData = dataEntry.getData();

    // Verify the EncryptionMethod sent by the encryptor.
    EncryptionMethod encryptionMethod = encrData.getEncryptionMethod();
    checkEncryptionMethod(isSecured, encryptionMethod, "EN_NO_METHOD");

    if (!policy.isAllowAnyAlgorithm())
    {
      // Unless the policy allows any algorithm, the data algorithm must equal the policy's
      // algorithm URI exactly.
      checkAlgorithm(isSecured, policy.getAlgorithmId(), encryptionMethod.getAlgorithm());
    }

    // Reuse the already created key or decrypt it now.
    Key decryptionKey = encryptedKey.getKey();
    EncryptedKey encryptedKeyElement = encryptedKey.getEncryptedKey();

    // set the appropriate key to the decrypting cipher
    if (decryptionKey==null)
    {
      XMLCipher keyCipher = encryptedKey.getCipher();
      EncryptionMethod wrapMethod = encryptedKeyElement.getEncryptionMethod();

      checkEncryptionMethod(isSecured, wrapMethod, "EN_NO_METHOD_KEY");

      if (!policy.isAllowAnyKeyWrappingAlgorithm())
      {
        checkAlgorithm(isSecured, policy.getKeyWrappingAlgorithmId(), wrapMethod.getAlgorithm());
      }

      // Register the general resource resolvers.
      messageResolvers.set(new ResourceResolverSpi[] {SecurityChecker.DIRECT_HTTP_RESOLVER, SecurityChecker.LOCAL_FILE_RESOLVER});

      try
      {
        // Unwrap the key.
        decryptionKey = keyCipher.decryptKey(encryptedKeyElement, encryptionMethod.getAlgorithm());
      }
      catch (XMLSecurityException e)
      {
        if (isSecured)
        {
          ErrorInfo errorInfo;

          // Translate algorithm-related errors to a distinct message.
          // Use less specific security failed message for others.
          if (e.getOriginalException() instanceof NoSuchAlgorithmException)
          {
            errorInfo = ErrorInfo.unsupportedAlgorithm(e);
          }
          else if (!"null".equals(e.getMessage()))
          {
            errorInfo = ErrorInfo.failedCheck(e);
          }
          else
          {
            String errorMsg = ResourceBundleWrapper.LOGGING.getString("EN_DECRYPT_FAILED");
            errorInfo = ErrorInfo.failedCheckFault(errorMsg);
          }

          throw new SecurityException(new AbortException(errorInfo, e));
        }

        // Resume XMLSecurity exception.
        throw new SecurityException(e);
      } // end catch Exception

      encryptedKey.setKey(decryptionKey);
    } // end if (decryptionKey==null)

    // Decrypt the element or element content.
    Element encryptedElement = dataEntry.getElement();
    Element decryptTarget    = dataEntry.getResultElement();

    try
    {
      // get the cipher object
      XMLCipher decrCipher = dataEntry.getCipher();

      // set the obtained key into the dataCipher
      AttachmentList attachments = funnel.getMimeContent();
      AttachmentResourceResolver attachmentResolver = null;
      decrCipher.init(XMLCipher.DECRYPT_MODE, decryptionKey);

      // Register the general resource resolvers.
      messageResolvers.set(new ResourceResolverSpi[] {SecurityChecker.DIRECT_HTTP_RESOLVER, SecurityChecker.LOCAL_FILE_RESOLVER});

      // The attachment resolver lets a CipherReference resolve to a MIME part of this message.
      // decryptAttachments later asks it which part was resolved.
      if (attachments != null)
      {
        attachmentResolver = new AttachmentResourceResolver(attachments, false);
        messageResolvers.set(new ResourceResolverSpi[] {SecurityChecker.DIRECT_HTTP_RESOLVER, SecurityChecker.LOCAL_FILE_RESOLVER, attachmentResolver});
      }

      // check the encrypted type value to see how it must be decrypted
      referencedType = encrData.getType();

      // A missing Type attribute makes this switch throw NullPointerException, which the catch
      // below wraps like any other failure. Type URIs are compared exactly, and any value not
      // listed is rejected as unsupported.
      switch (referencedType)
      {
        case "http://www.w3.org/2001/04/xmlenc#Content":
        case "http://www.w3.org/2001/04/xmlenc#Element":
        {
          // decrypt the document and obtain the ciphered element
          byte[] element = decrCipher.decryptToByteArray(encryptedElement);

          // With populateDataFunnel the decrypted bytes replace the whole message in the funnel
          // and doc is left unchanged. decryptDocument then does not write doc back.
          if (populateDataFunnel == false)
          {
            // Replace the encrypted element with the decrypted element in the document.
            Node targetParent = decryptTarget.getParentNode();
            Node decryptedNode = decrCipher.getSerializer().deserialize(element, targetParent);

            if (targetParent.getNodeType() == Node.DOCUMENT_NODE)
            {
              targetParent.removeChild(decryptTarget);
              targetParent.appendChild(decryptedNode);
            }
            else
            {
              targetParent.replaceChild(decryptedNode, decryptTarget);
            }
          }
          else
          {
            // Replace the input bytes in the destination funnel.
            funnel.setBytes(element);
          }

          break;
        }

        case swaAttachmentContentOnly:
          decryptAttachments(dataEntry, attachments, attachmentResolver, false);
          break;

        case swaAttachmentComplete:
          decryptAttachments(dataEntry, attachments, attachmentResolver, true);
          break;

        default:
          throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("EN_UNSUPPORTED_TYPE", referencedType));
      }
    }
    catch (Exception e)
    {
      // Distinguish crypto errors if needed.
      if (isSecured)
      {
        ErrorInfo errorInfo;

        // Translate algorithm-related errors to a distinct message.
        // Use less specific security failed message for others.
        if ((e instanceof XMLSecurityException)
            && ((XMLSecurityException)e).getOriginalException() instanceof NoSuchAlgorithmException
            )
        {
          errorInfo = ErrorInfo.unsupportedAlgorithm(e);
        }
        else
        {
          errorInfo = ErrorInfo.failedCheck(e);
        }

        throw new SecurityException(new AbortException(errorInfo, e));
      }

      // Resume basic exception.
      throw new SecurityException(e);
    }

    ReferenceList referenceList = encryptedKeyElement.getReferenceList();
    Reference reference = encryptedKey.getReference();

    // Only keys found by Id lookup carry a Reference, set as a side effect of matchesReference.
    // Keys taken from KeyInfo or a SecurityTokenReference have none, so nothing is struck for
    // them.
    if (referenceList!=null && reference!=null)
    {
      referenceList.remove(reference);

      Element assembledKeyNode = encryptedKey.getElement();

      // The EncryptedKey element is removed only when two things hold. Every data reference it
      // listed must have been decrypted, and it must have been loaded with trackElement true,
      // which is the security header scan. Example: a key listing #ED-1 and #ED-2 stays after the
      // first decryption and is removed after the second.
      if (referenceList.isEmpty() && assembledKeyNode!=null)
      {
        Node parentNode = assembledKeyNode.getParentNode();
        Node beforeKey = assembledKeyNode.getPreviousSibling();
        parentNode.removeChild(assembledKeyNode);

        // Remove potential empty whitespace entry.
        if (beforeKey != null && beforeKey.getNodeType() == Node.TEXT_NODE)
        {
          // The text node just before the key is removed as well, so no blank line is left in the
          // header.
          parentNode.removeChild(beforeKey);
        }

        removeEmptySecurityHeader(wsHeader, isSecured, (Element)parentNode);
      }
    }
  } // end decryptData

  /**
   * Remove a security header element if all its child elements have been successfully decrypted.
   *
   * @param wsHeader  WS-Security header.
   * @param isSecured true if the header exists.
   * @param assembledKeyParent the parent node of the encrypted key element, i.e. a security header element.
   * @throws SecurityException on error.
   */
  private static void removeEmptySecurityHeader(WsSecurityHeader wsHeader, boolean isSecured, Element assembledKeyParent)
      throws SecurityException
  {
    // Any remaining child element keeps the header. The timestamp is removed together with it.
    if (isSecured && XmlUtils.firstChildElement(assembledKeyParent)==null)
    {
      try
      {
        wsHeader.removeHeader();
        wsHeader.removeTimestamp();
      }
      catch (SecurityProcessingException spe)
      {
        throw new SecurityException(spe);
      }
    }
  }

  private static void checkEncryptionMethod(boolean isSecured, EncryptionMethod encryptionMethod, String errorKey)
      throws SecurityException
  {
    String  errorMsg;

    if (encryptionMethod==null)
    {
      errorMsg = ResourceBundleWrapper.LOGGING.getString(errorKey);

      if (isSecured)
      {
        ErrorInfo errorInfo = ErrorInfo.invalidSecurityFault(errorMsg);
        throw new SecurityException(new AbortException(errorInfo));
      }

      throw new SecurityException(errorMsg);
    }
  }

  private static void checkAlgorithm(boolean isSecured, String expectedAlgorithm, String actualAlgorithm)
      throws SecurityException
  {
    // Verify the EncryptionMethod sent by the encryptor.
    if (actualAlgorithm==null || !actualAlgorithm.equals(expectedAlgorithm))
    {
      String  errorMsg = ResourceBundleWrapper.LOGGING.getString("EN_DECRYPT_ALGO", expectedAlgorithm);

      if (isSecured)
      {
        ErrorInfo errorInfo = ErrorInfo.unsupportedAlgorithmFault(errorMsg);
        throw new SecurityException(new AbortException(errorInfo));
      }

      throw new SecurityException(errorMsg);
    }
  }

  private static void decryptAttachments(EncryptedDataEntry dataEntry, AttachmentList attachments,
      AttachmentResourceResolver attachmentResolver, boolean readSwaHeader)
      throws SecurityException, XMLEncryptionException, MessagingException, IOException
  {
    EncryptedData encrData = dataEntry.getData();
    XMLCipher dataCipher = dataEntry.getCipher();
    Element encryptedElement = dataEntry.getElement();

    CipherReference cryId = encrData.getCipherData().getCipherReference();

    if (cryId==null)
    {
      throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("EN_NO_CIPHER_REFERENCE"));
    }

    // When the attachment list is a ImportedAttachmentList, no attachment bytes are decrypted here. Only
    // the EncryptedData element is removed below.
    if (!(attachments instanceof ImportedAttachmentList))
    {
      // Decrypt the attachment resolved from cryId.
      byte[]  attachmentKey = dataCipher.decryptToByteArray(encryptedElement);
      String mimePartName = cryId.getURI();

      MimePart node = null;

      // The resolved part is read from the resolver only after decryptToByteArray has run.
      if (attachmentResolver!=null)
      {
        node = attachmentResolver.getPart();
      }

      // If none is found, complain.
      if (node==null)
      {
        throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("EN_INVALID_CIPHER_REFERENCE", mimePartName));
      }

      // Take the MIME type and encoding from the encrypted data object.
      String mimeType = encrData.getMimeType();
      String encType = encrData.getEncoding();

      // The decrypted data begins with the MIME headers of the attachment.
      if (readSwaHeader==true)
      {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(attachmentKey);
        InternetHeaders attachmentHeaders = new InternetHeaders(inputStream);

        Enumeration allAttachmentHeaders = attachmentHeaders.getAllHeaders();
        String headerString;
        String headerValue;

        // read all the MIME headers and add to the current part
        while (allAttachmentHeaders.hasMoreElements())
        {
          // get the header
          Header header = (Header)allAttachmentHeaders.nextElement();
          headerString = header.getName();
          headerValue  = header.getValue();

          // Header names are matched case-sensitively, so a lower-case "content-type" is not
          // applied. A Content-Type header overrides the MimeType attribute of the EncryptedData.
          switch (headerString)
          {
            case mimeContentType:
              mimeType = headerValue;
              break;
            case mimeContentId:
              // Unused.
              break;
            case mimeContentLocation:
              node.setHeader(mimeContentLocation, headerValue);
              break;
            case mimeContentDescription:
              node.setHeader(mimeContentDescription, headerValue);
              break;
            case "Content-Disposition":
              node.setHeader("Content-Disposition", headerValue);
              break;
          } // end switch
        } // end while

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        StreamUtils.copy(inputStream, buffer);
        attachmentKey = buffer.toByteArray();
      }

      // save the attachment
      if (encType==null)
      {
        node.chooseEncoding(mimeType);
        node.setBytes(attachmentKey);
      }
      else
      {
        node.setEncoding(encType);

        // If the declared transfer encoding cannot carry these bytes, one is chosen from the MIME
        // type and the write is retried once. A second failure propagates.
        try
        {
          node.setBytes(attachmentKey);
        }
        catch (MessagingException me)
        {
          // Choose an encoding from the MIME type and try again.
          node.chooseEncoding(mimeType);
          node.setBytes(attachmentKey);
        }
      }

      // set the content type of the attachment
      if (mimeType != null)
      {
        node.setContentType(mimeType);
      }
    }

    // remove the EncryptedData element
    Node parentNode = encryptedElement.getParentNode();
    parentNode.removeChild(encryptedElement);
  }

  /**
   * Find a reference in the key's reference list that points to the given id.
   *
   * @param encryptedKey an encrypted key, already parsed.
   * @param idValue an ID value to find a reference to and to compare with.
   * @return true if one of the URI reference values in the key's reference list matches the given id value.
   */
  private static boolean matchesReference(EncryptedKeyEntry encryptedKey, String idValue)
  {
    boolean matchedReference = false;

    ReferenceList refList = encryptedKey.getEncryptedKey().getReferenceList();
    // Matching is exact on "#" plus the Id. Example: Id "ED-1" matches URI "#ED-1" only. The
    // matched Reference is stored in the entry so decryptData can strike it from the list.
    String refId = "#" + idValue;

    if (refList!=null)
    {
      Reference ref;
      Iterator<?> iterator = refList.getReferences();

      // search through the list of references to find the one that matches with the current node
      while (iterator.hasNext())
      {
        ref = (Reference) iterator.next();

        // we have found out the encrypted key associated with the node
        if (refId.equals(ref.getURI()))
        {
          matchedReference = true;
          encryptedKey.setReference(ref);
          break;
        }
      }
    }

    return matchedReference;
  }

  private static void recordStatistic(final StatisticsCounter counter, final ProcessState state)
  {
    if (counter != null)
    {
      StatisticsRecorder.increment(counter, state);
    }
  }

  public KeyGenerator borrowKeyGenerator(String sigAlgUri) throws NoSuchAlgorithmException
  {
    KeyGenerator generator = null;
    String jceAlgName = JCEMapper.getJCEKeyAlgorithmFromURI(sigAlgUri);
    List<KeyGenerator> list = keyGeneratorPool.get(jceAlgName);

    if (list==null)
    {
      list = new ArrayList<>();
    }

    // The per-name count tracks generators currently lent out. It rises on every borrow, whether
    // from the idle list or a new instance, and falls in returnKeyGenerator. When maxKeyGenerators
    // is positive and that many are out, the thread waits for a return to call notifyAll, then
    // loops to check again. An interrupt is swallowed and the loop retries.
    while (generator == null)
    {
      boolean mustInstantiate = false;

      // Lock order is poolLock first, then this object's monitor through the synchronized count
      // helpers. New code that takes both must keep that order.
      synchronized (poolLock)
      {
        int idleSize = list.size();

        if (idleSize > 0)
        {
          // Takes the most recently returned generator, so the idle list behaves as a stack.
          generator = list.remove(idleSize - 1);
          incrementCount(jceAlgName);
        }
        else
        {
          // A limit of zero means no limit on the number of generators.
          if (maxKeyGenerators != 0 && getCount(jceAlgName) >= maxKeyGenerators)
          {
            try
            {
              poolLock.wait();
            }
            catch (InterruptedException ie)
            {
              // Ignore
            }
          }
          else
          {
            mustInstantiate = true;
            incrementCount(jceAlgName);
          }
        } // end else
      } // end synchronized

      // The instance is created outside poolLock so a slow provider lookup does not block other
      // borrowers. Its slot was already counted inside the lock.
      if (mustInstantiate)
      {
        generator = KeyGenerator.getInstance(jceAlgName);
      }
    } // end while(generator==null)

    return generator;
  }

  public void returnKeyGenerator(KeyGenerator gen, String sigAlgUri)
  {
    synchronized (poolLock)
    {
      if (gen != null)
      {
        String jceAlgName = JCEMapper.getJCEKeyAlgorithmFromURI(sigAlgUri);
        List<KeyGenerator> list = keyGeneratorPool.computeIfAbsent(jceAlgName, k -> new ArrayList<>());
        list.add(gen);
        decrementCount(jceAlgName);
        // notifyAll rather than notify, because waiters for different JCE names all block on this
        // one lock.
        poolLock.notifyAll();
      }
    }
  }

  private synchronized void incrementCount(String jceAlgName)
  {
    adjustCount(jceAlgName, 1);
  }

  private synchronized void decrementCount(String jceAlgName)
  {
    adjustCount(jceAlgName, -1);
  }

  private synchronized void adjustCount(String jceAlgName, int offset)
  {
    Integer count = keyGeneratorCounts.get(jceAlgName);
    Integer newCount;

    if (count == null)
    {
      newCount = offset;
    }
    else
    {
      newCount = count + offset;
    }

    keyGeneratorCounts.put(jceAlgName, newCount);
  }

  private synchronized Integer getCount(String jceAlgName)
  {
    Integer count = keyGeneratorCounts.get(jceAlgName);

    if (count == null)
    {
      count = 0;
    }

    return count;
  }

  public SecureRandom borrowSecureRandom()
  {
    return randomPool.getSecureRandom();
  }

  public void returnSecureRandom(SecureRandom random)
  {
    randomPool.freeSecureRandom(random);
  }

  private static void wrapXmlSecurityException(XMLSecurityException xmlse, boolean isSecured)
      throws SecurityException
  {
    XMLSecurityException securityException = xmlse;

    // Collapse nested exceptions
    Exception rootCause = securityException.getOriginalException();
    // Unwraps to the innermost XMLSecurityException so the fault reports the underlying cause.
    // This method always throws.
    while (rootCause instanceof XMLSecurityException)
    {
      securityException = (XMLSecurityException)rootCause;
      rootCause = securityException.getOriginalException();
    }

    if (isSecured)
    {
      ErrorInfo errorInfo = ErrorInfo.securityFailure(securityException);
      throw new SecurityException(new AbortException(errorInfo, securityException));
    }

    // Resume XMLSecurity exception.
    throw new SecurityException(securityException);
  }

  private static void reportIdpViolation(ProcessState state, Integer idpEvent, Exception seParent, Throwable t, boolean stateWasAborted)
      throws SecurityException
  {
    try
    {
      // Record the IDP event.
      if (state != null)
      {
        // Without a state no event is recorded. The method returns and the caller rethrows the
        // original exception.
        IdpManager.getInstance().recordNamedValue(idpEvent, "", "", state);
      }
    } // end try
    catch (LowMemoryException lme)
    {
      throw new SecurityException(lme);
    }
    catch (ConstraintException ce)
    {
      ErrorInfo errorInfo;

      // t is the AbortException whenever stateWasAborted is true, so its fault is kept over one
      // derived from the constraint.
      if (stateWasAborted)
      {
        errorInfo = ((AbortException)t).getErrorInfo();
      }
      else
      {
        errorInfo = ErrorInfo.fromConstraintException(ce);
      }

      throw new SecurityException(new AbortException(errorInfo, seParent));
    }
  }

  private static final class EncryptedKeyEntry
  {
    private final EncryptedKey           encryptedKey;
    private final XMLCipher              cipher;
    private Key                          key;
    private final Element                element;
    private Reference                    reference;

    EncryptedKeyEntry(EncryptedKey encryptedKey, XMLCipher cipher, Element element)
    {
      this.encryptedKey = encryptedKey;
      this.cipher = cipher;
      this.element = element;
    }

    EncryptedKey getEncryptedKey()
    {
      return encryptedKey;
    }

    ReferenceList getReferenceList()
    {
      return encryptedKey.getReferenceList();
    }

    XMLCipher getCipher()
    {
      return cipher;
    }

    Key getKey()
    {
      return key;
    }

    void setKey(Key key)
    {
      this.key = key;
    }

    Reference getReference()
    {
      return reference;
    }

    void setReference(Reference reference)
    {
      this.reference = reference;
    }

    Element getElement()
    {
      return element;
    }
  }

  private static final class EncryptedDataEntry
  {
    private final EncryptedData encryptedData;
    private final XMLCipher    cipher;
    private final Element      element;
    private final Element      resultElement;

    EncryptedDataEntry(EncryptedData encryptedData, XMLCipher cipher, Element element, Element resultElement)
    {
      this.encryptedData = encryptedData;
      this.cipher = cipher;
      this.element = element;
      this.resultElement = resultElement;
    }

    EncryptedData getData()
    {
      return encryptedData;
    }

    XMLCipher getCipher()
    {
      return cipher;
    }

    Element getElement()
    {
      return element;
    }

    Element getResultElement()
    {
      return resultElement;
    }
  }
}
