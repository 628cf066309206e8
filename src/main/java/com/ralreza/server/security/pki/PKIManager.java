/*
 * Keeps the server's trusted certificates, key pairs and CA groups as managed objects of two
 * directory types, FSTrusted and CAGroup, stored through the ManagerBase methods, and mirrors each
 * FSTrusted change into a keystore file. Three in-memory maps sit beside them: roots read from the
 * JDK cacerts file, an index from certificate subject to alias, and one trust manager per CA
 * group. Directory loading fills these maps: the cacerts roots are read first, then the keystore
 * and subject index, then the default CA group, which is built from the cacerts aliases. Startup
 * in advance either finishes at once or waits for HSM hardware before it loads the web admin key
 * pair and schedules a daily expiry check.
 */
package com.ralreza.server.security.pki;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagedObjectEvent;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.XmlServer;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.security.CertificateTrustManager;
import com.ralreza.server.security.KeyManagementPolicy;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;
import com.ralreza.util.Stage;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.DateHelper;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Manages PKI objects (trusted certificates, key pairs and CA groups).
 *
 */
@ManagedOperation(enabled = false)
@ManagedBy(value = { FSTrusted.class, FSTrustedKeyPair.class, FSTrustedCertificate.class, FSTrustedX509Certificate.class, CAGroup.class }) public final class PKIManager extends ManagerBase
{

	public static final int         FLAG_ALL                = 1;
	public static final int         HTTP_PORT               = 80;
	// Key stores are handled by one shared handler, chosen once at class load; the key length
	// bounds, import, export and the startup log messages all come from it.
	private static final KeyStoreHandler defaultKeyStoreProvider = KeyStoreHandlers.getDefault();
	public static final int         MIN_KEY_LENGTH          = defaultKeyStoreProvider.getMinKeyLength();
	public static final int         MAX_KEY_LENGTH          = defaultKeyStoreProvider.getMaxKeyLength();
	public static final int         KEY_SIZE_LIMIT          = 571;
	// The larger of the handler's two bounds, so it holds even if the handler reports them in the
	// other order; for example, min 2048 and max 4096 give 4096.
	public static final int         MAX_KEY_LENGTH_LIMIT    = Math.max(MAX_KEY_LENGTH, MIN_KEY_LENGTH);
	public static final String      WORLD_ID                = "SECURITY_WORLD_ID";
	public static final String      WEB_ADMIN_ALIAS         = "Web Admin GUI";
	public static final String      DEFAULT_CAGROUP_NAME    = "DEFAULT";
	public static final String      DEFAULT_KEYPAIR_NAME    = "DEFAULT";
	// JDK root store; onDirectoryLoading reads it into fsTrustedByAlias, and the default CA group
	// is built from those aliases.
	public static final String      DEFAULT_CACERTS_PATH    = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator
			+ "cacerts";
	// Store password for the keystore files at KEYSTORE_PATH and SSL_KEYSTORE_PATH; it goes
	// through KeyStoreUtil.resolvePassword before direct loads.
	public static final char[]      SECURITY_PASSWORD       =
			{   'C', 'H', 'A', 'N', 'G',
				'E', '_', 'M', 'E', '_',
				'1', }                                    ;
	// Passed as the entry password whenever entries are written to or read from the keystore
	// files.
	public static final char[]      KEYSTORE_PASSWORD       =
			{   'C', 'H', 'A', 'N', 'G',
				'E', '_', 'M', 'E', '_',
				'2', }                                    ;
	public static final String      SECURITY_DIR            = XmlServer.getBaseDirectory() + File.separator + "security" + File.separator;
	public static final char[]      KEYPASS                 =
			{   'k', 'e', 'y', 'p', 'a',
				's', 's', };
	private static final String     HSM_PROPERTY            = "com.ralreza.server.management.hsm";
	// Boolean.getBoolean reads this only once, at class load, and is true only when the property
	// is "true" in any case; after that, setHsmEnabled changes it.
	private static boolean          hsmEnabled              = Boolean.getBoolean(HSM_PROPERTY);
	private static final String     DEFAULT_TRUST_NAME      = "DEFAULT";
	private static final String     DEFAULT_ALIAS           = "DEFAULT";
	public static final String      KEYSTORE_PATH           = SECURITY_DIR + "keystore";
	private static final String     SSL_KEYSTORE_PATH       = SECURITY_DIR + "sslkeystore";
	private static final String     FSTRUSTED_TYPE_NAME     = "FSTrusted";
	private static final String     CAGROUP_TYPE_NAME       = "CAGroup";
	// Returned by getDirectoryNames; both names are also used to branch in the loading callbacks.
	private static final String[]   TYPE_NAMES              =
			{   FSTRUSTED_TYPE_NAME, CAGROUP_TYPE_NAME, };
	// Store password given when reading the JDK cacerts file.
	private static final char[]     CHANGE_IT_PASSWORD      =
			{   'c', 'h', 'a', 'n', 'g',
				'e', 'i', 't', };
	private static final CAGroup[]  NO_CAGROUPS             = new CAGroup[0];
	private static final FSTrusted[] NO_FSTRUSTEDS          = new FSTrusted[0];
	private static final CertificateFilter CERTIFICATE_FILTER      = new CertificateFilter();
	private static final X509CertificateFilter X509_CERTIFICATE_FILTER = new X509CertificateFilter();
	// filterKeyPairs casts every object these filters accept to FSTrustedKeyPair, so they may
	// accept key pairs only.
	private static final StatusFilter   KEY_PAIR_FILTER       = new StatusFilter(0);
	private static final StatusFilter   STATUS_TWO_KEY_PAIR_FILTER   = new StatusFilter(2);
	private static final StatusFilter   STATUS_ONE_KEY_PAIR_FILTER   = new StatusFilter(1);
	// Lazily created singleton; getInstance guards it with the class lock.
	private static PKIManager       instance;
	// Web admin key pair, shared by every caller; getDefaultKeyPair hands out clones of it and
	// reloads it while it is null.
	private static FSTrustedKeyPair defaultKeyPair;
	// Roots loaded from the JDK cacerts file. They are not managed objects, so lookups use this
	// map as a fallback and it is refilled on each FSTrusted directory load.
	private final Map<String,FSTrusted> fsTrustedByAlias        = new HashMap<String,FSTrusted>();
	// Subject DN to alias, for managed X509 certificates only. A later put for the same subject
	// replaces the earlier alias.
	private final Map<X500Principal,String> aliasBySubject          = new HashMap<X500Principal,String>();
	// Trust manager per CA group reference name; a value is null when building it failed.
	private final Map<String,CertificateTrustManager> trustManagersByGroup    = new HashMap<String,CertificateTrustManager>();
	// Keystore opened in onObjectsLoaded. It stays null if that load failed and is cleared in
	// onReset; store, modify and remove write through it.
	private KeyStore                keyStore;
	private FSKeyGenerator       hsmManager;
	private CsrGenerator csrGenerator;
	private CertificateImporter       certificateImporter;
	// Daemon timer, so a pending expiry check does not keep the JVM running.
	private final Timer             expiryTimer             = new Timer("Key Expiry", true);
	// Current expiry task; it is replaced under the expiryTimer lock each time the check is
	// scheduled.
	private CertificateExpiryTask   expiryTask;

	private PKIManager()
	{
		super("PSC_PKI_MANAGER_NAME", 4);
	}

	@ManagedOperation public static synchronized PKIManager getInstance()
	{
		if (instance == null)
		{
			instance = new PKIManager();
		}
		return instance;
	}

	@Override
	public synchronized Stage advance() throws Exception
	{
		if (systemLog.isInfoEnabled())
		{
			systemLog.info("PR_INITIALIZING");
		}
		PKIManager manager = getInstance();
		hsmManager = new FSKeyGenerator();
		hsmManager.init();
		csrGenerator = new CsrGenerator();
		csrGenerator.validateState();
		certificateImporter = new CertificateImporter();
		certificateImporter.initialize();
		boolean securityWorldLoaded = SecurityWorldManager.isDefaultKeyStoreProtected();
		if (systemLog.isInfoEnabled())
		{
			defaultKeyStoreProvider.logStartup();
		}

		if (securityWorldLoaded && !SecurityWorldManager.isHardwareReady())
		{
			defaultKeyStoreProvider.logHsmNotReadyNoInit();
			super.advance();
		}
		else
		{
			initializeWithoutHsm();
		}
		return manager;
	}

	private void initializeWithoutHsm() throws Exception
	{
		super.advance();
		if (defaultKeyPair == null)
		{
			defaultKeyPair = loadDefaultKeyPair();
		}
		scheduleKeyExpiryCheck();
	}

	/**
	 * Completes the initialization once the HSM hardware is ready on a VMware host.
	 */
	public static void initializeHsmIfNeeded()
	{
		if (LinuxUtils.isVMware())
		{
			if (SecurityWorldManager.isHardwareReady())
			{
				PKIManager manager = getInstance();
				try
				{
					manager.initializeWithoutHsm();
				}
				catch (Throwable e)
				{
					systemLog.severe("XS_ERROR_PSC_INIT", manager.getLabel(), e);
				}
			}
		}
	}

	@Override
	public synchronized void execute() throws Exception
	{
		super.execute();
	}

	public static boolean isHsmEnabled()
	{
		return hsmEnabled;
	}

	public static void setHsmEnabled(boolean value)
	{
		hsmEnabled = value;
	}

	public synchronized FSKeyGenerator getHsmManager()
	{
		return hsmManager;
	}

	public synchronized CsrGenerator getCertificateVerifier()
	{
		return csrGenerator;
	}

	public synchronized CertificateImporter getCrlManager()
	{
		return certificateImporter;
	}

	// Names of the stored CA groups only; system default handling is applied elsewhere.
	public String[] getCAGroupNames()
	{
		return listNames(CAGROUP_TYPE_NAME, false);
	}

	@ManagedOperation public CAGroup[] getCAGroups()
	{
		return loadCAGroups(false);
	}

	// The copy flag selects between the base class listing calls; the trust manager refreshes pass
	// true, while getCAGroups passes false.
	private CAGroup[] loadCAGroups(boolean copy)
	{
		CAGroup[] all;
		if (copy)
		{
			all = listAllObjects(CAGROUP_TYPE_NAME, NO_CAGROUPS);
		}
		else
		{
			all = listObjects(CAGROUP_TYPE_NAME, false, NO_CAGROUPS);
		}
		return all;
	}

	@ManagedOperation public CAGroup getCAGroup(String alias)
	{
		return (CAGroup) getObject(CAGROUP_TYPE_NAME, alias);
	}

	// The trust manager is built only after the group is added, so a failed add leaves no map
	// entry. If building fails, null is stored under the group's name.
	@ManagedOperation public void addCAGroup(CAGroup caGroup) throws ManagerException
	{
		validateCAGroup(caGroup);
		addObject(CAGROUP_TYPE_NAME, caGroup);
		synchronized (trustManagersByGroup)
		{
			trustManagersByGroup.put(caGroup.getReferenceName(), createTrustManager(caGroup));
		}
	}

	// removeObject runs first, so when removal throws, for example on a dependency, the group's
	// trust manager is kept.
	@ManagedOperation public void removeCAGroup(String alias) throws ManagerException, DependencyException
	{
		removeObject(CAGROUP_TYPE_NAME, alias);
		synchronized (trustManagersByGroup)
		{
			trustManagersByGroup.remove(alias);
		}
	}

	// The group's cache is cleared before its trust manager is rebuilt, so the new key store reads
	// the new alias list. The MODIFY event fires in finally even when rebuilding throws.
	@ManagedOperation public void modifyCAGroup(CAGroup caGroup) throws ManagerException
	{
		validateCAGroup(caGroup);
		modifyObjectQuietly(CAGROUP_TYPE_NAME, caGroup);
		caGroup.clearCache();
		try
		{
			synchronized (trustManagersByGroup)
			{
				trustManagersByGroup.put(caGroup.getReferenceName(), createTrustManager(caGroup));
			}
		}
		finally
		{
			DependencyManager.getInstance().fireEvent(caGroup, ManagedObjectEventType.MODIFY);
		}
	}

	// System default groups skip certificate checks; the DEFAULT group is filled with every
	// cacerts alias and marked system default before it is added or modified.
	public void validateCAGroup(CAGroup caGroup) throws ManagerException
	{
		if (!caGroup.isSystemDefault())
		{
			validateCAGroupCertificates(caGroup);
		}
	}

	// Each alias must name an X509 certificate that is a CA or self-signed, and at least one must
	// be self-signed. For example, [intermediate CA, root] passes, [intermediate CA] fails with
	// the root message, and an empty alias list fails the same way.
	public void validateCAGroupCertificates(CAGroup caGroup) throws ManagerException
	{
		boolean rootCertFound = false;
		String[] aliases = caGroup.getFSTrustedX509CertificateReferenceNames();
		for (String alias : aliases)
		{
			FSTrusted fst = getFSTrusted(alias);
			// Existence is checked against managed names, the cacerts map and the web admin alias,
			// not only against what getFSTrusted found.
			if ((!containsFSTrusted(alias)) && (fst == null))
			{
				throw new PKIManagerException(ResourceBundleWrapper.LOGGING.getString("PR_NO_CERT_WITH_ALIAS", new Object[] { alias }));
			}
			if (!(fst instanceof FSTrustedX509Certificate))
				throw new PKIManagerException(ResourceBundleWrapper.LOGGING.getString("PR_WRONG_TYPE",
						new Object[] { alias, fst.getDisplayType(), ManagedObjectUtil.getClassDisplayType(FSTrustedX509Certificate.class) }));
			FSTrustedX509Certificate cert = (FSTrustedX509Certificate) fst;
			X509Certificate x509 = cert.getX509Certificate();
			if (!PKIKeyStoreUtils.isCa(x509))
			{
				if (!PKIKeyStoreUtils.isSelfSigned(x509))
					throw new PKIManagerException(ResourceBundleWrapper.LOGGING.getString("PR_NOT_CA_CERT",
							new Object[] { cert.getDisplayName() }));
			}
			if (PKIKeyStoreUtils.isSelfSigned(x509))
			{
				rootCertFound = true;
			}
		}
		if (!rootCertFound)
		{
			throw new PKIManagerException(ResourceBundleWrapper.LOGGING.getString("PR_AT_LEAST_ONE_CERT_MUST_BE_ROOT"));
		}
	}

	public String[] getFSTrustedNames()
	{
		return listNames(FSTRUSTED_TYPE_NAME, false);
	}

	@ManagedOperation public FSTrusted[] getFSTrusteds()
	{
		return listObjects(FSTRUSTED_TYPE_NAME, false, NO_FSTRUSTEDS);
	}

	// Status 0 counts as active here, the same as in filterActive and createCAGroupKeyStore.
	public FSTrusted[] getActiveFSTrusteds()
	{
		FSTrusted[] all = getFSTrusteds();
		List<FSTrusted> filtered = new ArrayList<FSTrusted>(all.length);
		for (FSTrusted fsTrusted : all)
		{
			if (fsTrusted.getStatus() == 0)
			{
				filtered.add(fsTrusted);
			}
		}
		return filtered.toArray(new FSTrusted[0]);
	}
	@ManagedOperation public FSTrustedCertificate[] getFSTrustedCertificates()
	{
		FSTrusted[] all = getFSTrusteds();
		// filterObjects returns matching objects, which are copied into a typed array for callers.
		List<?> results = Arrays.asList(ManagedObjectUtil.filterObjects(all, CERTIFICATE_FILTER));
		return results.toArray(new FSTrustedCertificate[0]);
	}

	public String[] getFSTrustedCertificateNames()
	{
		FSTrustedCertificate[] certificates = getFSTrustedCertificates();
		String[] names = new String[certificates.length];
		// Names come out in the order of getFSTrustedCertificates.
		for (int i = 0; i < names.length; i = (i + 1))
		{
			names[i] = certificates[i].getReferenceName();
		}
		return names;
	}

	@ManagedOperation public FSTrustedX509Certificate[] getFSTrustedX509Certificates()
	{
		FSTrusted[] all = getFSTrusteds();
		List<?> results = Arrays.asList(ManagedObjectUtil.filterObjects(all, X509_CERTIFICATE_FILTER));
		return results.toArray(new FSTrustedX509Certificate[0]);
	}

	public String[] getFSTrustedX509CertificateNames()
	{
		FSTrustedX509Certificate[] certificates = getFSTrustedX509Certificates();
		String[] names = new String[certificates.length];
		for (int i = 0; i < certificates.length; i = (i + 1))
		{
			names[i] = certificates[i].getReferenceName();
		}
		return names;
	}

	@ManagedOperation public FSTrustedKeyPair[] getFSTrustedKeyPairs()
	{
		FSTrusted[] all = getFSTrusteds();
		List<?> results = Arrays.asList(ManagedObjectUtil.filterObjects(all, KEY_PAIR_FILTER));
		return results.toArray(new FSTrustedKeyPair[0]);
	}

	public String[] getFSTrustedKeyPairNames()
	{
		FSTrustedKeyPair[] keyPairs = getFSTrustedKeyPairs();
		String[] names = new String[keyPairs.length];
		for (int i = 0; i < keyPairs.length; i = (i + 1))
		{
			names[i] = keyPairs[i].getReferenceName();
		}
		return names;
	}

	// Uses the same status 0 filter as getFSTrustedKeyPairs, so the two return the same key pairs.
	public FSTrustedKeyPair[] getActiveFSTrustedKeyPairs()
	{
		List<FSTrustedKeyPair> result = filterKeyPairs(KEY_PAIR_FILTER);
		return result.toArray(new FSTrustedKeyPair[0]);
	}

	public List<FSTrustedKeyPair> getStatusOneKeyPairs()
	{
		return filterKeyPairs(STATUS_ONE_KEY_PAIR_FILTER);
	}

	public List<FSTrustedKeyPair> getStatusTwoKeyPairs()
	{
		return filterKeyPairs(STATUS_TWO_KEY_PAIR_FILTER);
	}

	private List<FSTrustedKeyPair> filterKeyPairs(StatusFilter filter)
	{
		FSTrusted[] trusteds = getFSTrusteds();
		List<FSTrustedKeyPair> pairs = new ArrayList<FSTrustedKeyPair>();
		for (FSTrusted trusted : trusteds)
		{
			if (filter.accept(trusted))
			{
				pairs.add((FSTrustedKeyPair) trusted);
			}
		}
		return pairs;
	}

	// A null type or key algorithm, or a negative status, matches anything; the algorithm match
	// ignores case. For example, (FSTrustedKeyPair.class, "RSA", -1) returns every RSA key pair of
	// any status. Only managed names are searched, so cacerts roots are never returned.
	public List<String> findFSTrustedNames(Class<? extends FSTrusted> type, String keyAlgorithm, int status)
	{
		List<String> matching = new ArrayList<String>();
		String[] names = getFSTrustedNames();
		for (String ref : names)
		{
			FSTrusted fsTrusted = getFSTrusted(ref);
			if ((type != null) && !type.isInstance(fsTrusted))
				continue;
			if (keyAlgorithm != null)
			{
				String algorithm = PKIKeyStoreUtils.getKeyAlgorithm(fsTrusted);
				if (!keyAlgorithm.equalsIgnoreCase(algorithm))
					continue;
			}
			int desiredStatus = fsTrusted.getStatus();
			if ((status >= 0) && (status != desiredStatus))
				continue;
			matching.add(ref);
		}
		return matching;
	}

	// Returns null both when the alias is unknown and when it names another FSTrusted type.
	@ManagedOperation public FSTrustedKeyPair getFSTrustedKeyPair(String alias)
	{
		FSTrusted fst = getFSTrusted(alias);
		FSTrustedKeyPair keyPair = null;
		if (fst instanceof FSTrustedKeyPair)
		{
			keyPair = (FSTrustedKeyPair) fst;
		}
		return keyPair;
	}

	@ManagedOperation public FSTrustedX509Certificate getFSTrustedX509Certificate(String alias)
	{
		FSTrusted fst = getFSTrusted(alias);
		FSTrustedX509Certificate cert = null;
		if (fst instanceof FSTrustedX509Certificate)
		{
			cert = (FSTrustedX509Certificate) fst;
		}
		return cert;
	}

	@ManagedOperation public FSTrustedCertificate getFSTrustedCertificate(String alias)
	{
		FSTrusted fst = getFSTrusted(alias);
		FSTrustedCertificate cert = null;
		if (fst instanceof FSTrustedCertificate)
		{
			cert = (FSTrustedCertificate) fst;
		}
		return cert;
	}

	// Reads under the map's own lock, as do all writers of aliasBySubject.
	public String getAliasBySubject(X500Principal subjectDN)
	{
		String alias;
		synchronized (aliasBySubject)
		{
			alias = aliasBySubject.get(subjectDN);
		}
		return alias;
	}

	public X509Certificate getX509CertificateBySubject(X500Principal subjectDN)
	{
		X509Certificate cert = null;
		FSTrustedX509Certificate trustedCert = getFSTrustedX509CertificateBySubject(subjectDN);
		if (trustedCert != null)
		{
			cert = trustedCert.getX509Certificate();
		}
		return cert;
	}

	// Requires the alias to name an X509 certificate of status 0; otherwise the result is null
	// even if the subject is indexed.
	public FSTrustedX509Certificate getFSTrustedX509CertificateBySubject(X500Principal subjectDN)
	{
		FSTrustedX509Certificate trustedCert = null;
		String alias = getAliasBySubject(subjectDN);
		if (alias != null)
		{
			trustedCert = getFSTrustedX509Certificate(alias);
			trustedCert = filterActive(trustedCert);
		}
		return trustedCert;
	}

	// Null in gives null out; any non-zero status also gives null.
	private <T extends FSTrusted> T filterActive(T fst)
	{
		T result = null;
		if (fst != null)
		{
			if (fst.getStatus() == 0)
			{
				result = fst;
			}
		}
		return result;
	}

	// Null when the alias is missing, is not a key pair or is not active.
	public PrivateKey getPrivateKey(String alias)
	{
		PrivateKey privateKey = null;
		FSTrustedKeyPair keyPair = getActiveFSTrustedKeyPair(alias);
		if (keyPair != null)
		{
			privateKey = keyPair.getPrivateKey();
		}
		return privateKey;
	}

	public java.security.cert.Certificate[] getCertificateChain(String alias)
	{
		java.security.cert.Certificate[] chain = null;
		FSTrustedKeyPair keyPair = getActiveFSTrustedKeyPair(alias);
		if (keyPair != null)
		{
			chain = keyPair.getCertificateChain();
		}
		return chain;
	}

	public FSTrustedKeyPair getActiveFSTrustedKeyPair(String alias)
	{
		FSTrustedKeyPair result = null;
		FSTrustedKeyPair keyPair = getFSTrustedKeyPair(alias);
		result = (FSTrustedKeyPair) filterActive(keyPair);
		return result;
	}

	// Active X509 entry only; getCertificate below uses the wider FSTrustedCertificate lookup.
	public X509Certificate getX509Certificate(String alias)
	{
		X509Certificate cert = null;
		FSTrustedX509Certificate entry = getActiveFSTrustedX509Certificate(alias);
		if (entry != null)
		{
			cert = entry.getX509Certificate();
		}
		return cert;
	}

	public FSTrustedX509Certificate getActiveFSTrustedX509Certificate(String alias)
	{
		FSTrustedX509Certificate result = null;
		FSTrustedX509Certificate certificate = getFSTrustedX509Certificate(alias);
		result = (FSTrustedX509Certificate) filterActive(certificate);
		return result;
	}

	public java.security.cert.Certificate getCertificate(String alias)
	{
		java.security.cert.Certificate cert = null;
		FSTrustedCertificate entry = getActiveFSTrustedCertificate(alias);
		if (entry != null)
		{
			cert = entry.getCertificate();
		}
		return cert;
	}

	public FSTrustedCertificate getActiveFSTrustedCertificate(String alias)
	{
		FSTrustedCertificate result = null;
		FSTrustedCertificate certificate = getFSTrustedCertificate(alias);
		result = (FSTrustedCertificate) filterActive(certificate);
		return result;
	}

	// The alias is passed through GlobalVariables.resolveTrustedReference before the lookup, and
	// the live object is returned rather than a copy.
	@ManagedOperation public FSTrusted getFSTrusted(String alias)
	{
		return findFSTrusted(GlobalVariables.resolveTrustedReference(alias), false);
	}

	// Lookup order: the managed object (a copy or the live one), then the cacerts map, then, for
	// the web admin alias only, a clone of the default key pair. Errors while loading that key
	// pair are ignored, so the result is simply null.
	private FSTrusted findFSTrusted(String alias, boolean copy)
	{
		FSTrusted fst = copy ? (FSTrusted) getObjectCopy(FSTRUSTED_TYPE_NAME, alias) : (FSTrusted) getObject(FSTRUSTED_TYPE_NAME, alias);
		if (fst == null)
		{
			synchronized (fsTrustedByAlias)
			{
				fst = fsTrustedByAlias.get(alias);
			}
			if ((fst == null) && WEB_ADMIN_ALIAS.equals(alias))
			{
				try
				{
					fst = getDefaultKeyPair();
				}
				catch (Exception ignore)
				{
				}
			}
		}
		return fst;
	}

	// Checks managed names, then the cacerts map; the web admin alias always counts as present.
	// Unlike getFSTrusted, it does not resolve the alias through GlobalVariables.
	public boolean containsFSTrusted(String alias)
	{
		boolean result = Arrays.asList(getFSTrustedNames()).contains(alias);
		if (!result)
		{
			synchronized (fsTrustedByAlias)
			{
				result = fsTrustedByAlias.containsKey(alias);
			}
			if (!result)
			{
				result = WEB_ADMIN_ALIAS.equals(alias);
			}
		}
		return result;
	}

	@ManagedOperation public void addFSTrustedKeyPair(FSTrustedKeyPair fstKeyPair) throws ManagerException
	{
		addFSTrusted(fstKeyPair);
	}

	@ManagedOperation public void addFSTrustedCertificate(FSTrustedCertificate certificate) throws ManagerException
	{
		addFSTrusted(certificate);
	}

	@ManagedOperation public void addFSTrustedX509Certificate(FSTrustedX509Certificate certificate) throws ManagerException
	{
		addFSTrustedCertificate(certificate);
	}

	@ManagedOperation public void addFSTrusted(FSTrusted fst) throws ManagerException
	{
		storeFSTrusted(fst, false);
	}

	// Order: validate, check the keystore for an existing entry (ignoreIfExists is passed on),
	// write the entry to the keystore file, then add the managed object. If the add fails, the
	// keystore write is undone and the original exception is rethrown. The subject index is
	// updated only after all steps succeed.
	public void storeFSTrusted(FSTrusted fst, boolean ignoreIfExists) throws ManagerException
	{
		validateFSTrusted(fst);
		try
		{
			PKIKeyStoreUtils.validateExistingEntry(fst, keyStore, KEYSTORE_PASSWORD, ignoreIfExists);
		}
		catch (Exception ex)
		{
			throw new ManagerException(ex.getMessage(), ex);
		}

		try
		{
			PKIKeyStoreUtils.storeTrustedEntries(keyStore, KEYSTORE_PATH, KeyStore.getDefaultType(), SECURITY_PASSWORD, KEYSTORE_PASSWORD, Collections.singletonList(fst));
		}
		catch (Exception ex)
		{
			throw new ManagerException(ex.getMessage(), ex);
		}
		try
		{
			addObject(FSTRUSTED_TYPE_NAME, fst);
		}
		catch (ManagerException ex)
		{
			try
			{
				// roll back the entry that was written to the keystore above; the object was never
				// added, so removeFSTrusted would find nothing to remove
				if (KeyStoreUtil.isNonNfastKeyStore(keyStore))
				{
					PKIKeyStoreUtils.deleteTrustedEntries(keyStore, KEYSTORE_PATH, KeyStore.getDefaultType(), SECURITY_PASSWORD, Collections.singletonList(fst));
				}
			}
			catch (Exception exShutdown)
			{
				// A failed rollback is only logged, and the exception from addObject is still the
				// one thrown.
				systemLog.warning("PR_FAILED_TO_ADD_FS_TRUSTED", new Object[] { ManagedObjectUtil.describeWithName(fst), ex });
			}
			throw ex;
		}

		if (fst instanceof FSTrustedX509Certificate)
		{
			addSubjectIndex((FSTrustedX509Certificate) fst);
		}
	}

	@ManagedOperation public void removeFSTrustedKeyPair(String alias) throws ManagerException, DependencyException
	{
		removeFSTrusted(alias);
	}

	@ManagedOperation public void removeFSTrustedCertificate(String alias) throws ManagerException, DependencyException
	{
		removeFSTrusted(alias);
	}

	@ManagedOperation public void removeFSTrustedX509Certificate(String alias) throws ManagerException, DependencyException
	{
		removeFSTrustedCertificate(alias);
	}

	// The entry is fetched before removal so its certificate is still there for the keystore
	// delete, the subject index and the group refresh. removeObject goes first, so a
	// DependencyException leaves the keystore untouched. The keystore delete is skipped for nFast
	// keystores.
	@ManagedOperation public void removeFSTrusted(String alias) throws ManagerException, DependencyException
	{
		FSTrusted fst = getFSTrusted(alias);
		removeObject(FSTRUSTED_TYPE_NAME, alias);
		if (KeyStoreUtil.isNonNfastKeyStore(keyStore))
		{
			try
			{
				PKIKeyStoreUtils.deleteTrustedEntries(keyStore, KEYSTORE_PATH, KeyStore.getDefaultType(), SECURITY_PASSWORD, Collections.singletonList(fst));
			}
			catch (Exception ex)
			{
				throw new ManagerException(ex.getMessage(), ex);
			}
		}

		if (fst instanceof FSTrustedX509Certificate)
		{
			removeSubjectIndex((FSTrustedX509Certificate) fst);
		}
		if (fst instanceof FSTrustedX509Certificate)
		{
			// Groups that list the alias rebuild their trust managers; createCAGroupKeyStore then
			// skips the alias unless it still resolves, for example to a cacerts root.
			refreshCAGroupsFor((FSTrustedX509Certificate) fst);
		}
	}

	// Checks the private key and certificate chain of a key pair.
	protected void validateKeyPair(FSTrustedKeyPair keyPair) throws ManagerException
	{
		// Any failure below, including the PKIManagerException thrown here, is rethrown as a
		// ManagerException with the same message.
		try
		{
			if (keyPair.getPrivateKey() == null)
				throw new PKIManagerException(ResourceBundleWrapper.LOGGING.getString("PR_PRIVATEKEY_NULL"));

			if (keyPair.getStatus() == 2)
				return; // skip validation for status 2 entries

			Certificate[] chain = keyPair.getCertificateChain();

			if (chain == null)
				throw new PKIManagerException(ResourceBundleWrapper.LOGGING.getString("PR_CERT_NULL"));
			PrivateKey key = keyPair.getPrivateKey();
			// Moves the certificate whose key matches the private key to the front of the chain.
			// This swaps entries in the array that getCertificateChain returned. For example, with
			// [root, leaf] and the leaf matching, index is 1 and the chain becomes [leaf, root].
			int index = PKIKeyStoreUtils.findMatchingCertIndex(chain, key);
			if (index != 0)
			{
				Certificate cert = chain[0];
				chain[0] = chain[index];
				chain[index] = cert;
			}

			PublicKey certificatePublicKey = chain[0].getPublicKey();
			// After the swap the leaf's public key must pair with the private key, or the key pair
			// is rejected.
			if (!PKIKeyStoreUtils.keysMatch(certificatePublicKey, key))
			{
				throw new PKIManagerException(ResourceBundleWrapper.LOGGING.getString("PR_CERT_DOES_NOT_CONTAIN_COMPLEMENTARY_KEY"));
			}
			// In FIPS mode, every X509 certificate in the chain is checked, not only the leaf.
			if (FipsManager.getInstance().isFipsMode())
			{
				for (Certificate certificate : chain)
				{
					if (certificate instanceof X509Certificate)
					{
						PKIKeyStoreUtils.validateCertificate((X509Certificate) certificate);
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new ManagerException(e.getMessage(), e);
		}
	}

	@ManagedOperation public void modifyFSTrustedKeyPair(FSTrustedKeyPair keyPair) throws ManagerException
	{
		modifyFSTrusted(keyPair);
	}

	@ManagedOperation public void modifyFSTrustedCertificate(FSTrustedCertificate certificate) throws ManagerException
	{
		modifyFSTrusted(certificate);
	}

	@ManagedOperation public void modifyFSTrustedX509Certificate(FSTrustedX509Certificate certificate) throws ManagerException
	{
		modifyFSTrustedCertificate(certificate);
	}

	// The keystore is written before the managed object changes, so a failed keystore write leaves
	// the object as it was. The old entry is fetched first because its subject may differ from the
	// new one and must leave the index. The MODIFY event fires in finally even if an index update
	// throws.
	@ManagedOperation public void modifyFSTrusted(FSTrusted fst) throws ManagerException
	{
		validateFSTrusted(fst);
		FSTrusted existingFst = getFSTrusted(fst.getReferenceName());
		try
		{
			PKIKeyStoreUtils.storeTrustedEntries(keyStore, KEYSTORE_PATH, KeyStore.getDefaultType(), SECURITY_PASSWORD, KEYSTORE_PASSWORD, Collections.singletonList(fst));
		}
		catch (Exception ex)
		{
			throw new ManagerException(ex.getMessage(), ex);
		}
		modifyObjectQuietly(FSTRUSTED_TYPE_NAME, fst);
		try
		{
			if (existingFst instanceof FSTrustedX509Certificate)
			{
				removeSubjectIndex((FSTrustedX509Certificate) existingFst);
			}
			if (fst instanceof FSTrustedX509Certificate)
			{
				addSubjectIndex((FSTrustedX509Certificate) fst);
			}
			if (fst instanceof FSTrustedX509Certificate)
			{
				refreshCAGroupsFor((FSTrustedX509Certificate) fst);
			}
		}
		finally
		{
			DependencyManager.getInstance().fireEvent(fst, ManagedObjectEventType.MODIFY);
		}
	}

	public void validateFSTrusted(FSTrusted fst) throws ManagerException
	{
		String alias = fst.getReferenceName();
		// Reserved names are rejected before any type checks.
		if (isReservedName(alias))
		{
			throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("PR_RESERVED_NAME", alias));
		}
		if (fst instanceof FSTrustedKeyPair)
		{
			checkKeyPair((FSTrustedKeyPair) fst);
		}
		else if (fst instanceof FSTrustedX509Certificate)
		{
			validateX509Certificate((FSTrustedX509Certificate) fst);
		}
		else if (fst instanceof FSTrustedCertificate)
		{
			validateCertificate((FSTrustedCertificate) fst);
		}
		else
		{
			throw new IllegalArgumentException("Unrecognized fstrusted type: " + fst.getClass());
		}
	}

	// The match ignores case, so "default" and "web admin gui" are both reserved.
	public static boolean isReservedName(String alias)
	{
		return (WEB_ADMIN_ALIAS.equalsIgnoreCase(alias) || (DEFAULT_ALIAS.equalsIgnoreCase(alias)));
	}

	public void checkKeyPair(FSTrustedKeyPair keyPair) throws ManagerException
	{
		validateKeyPair(keyPair);
	}

	public void validateX509Certificate(FSTrustedX509Certificate certificate) throws ManagerException
	{
		try
		{
			// Outside FIPS mode, X509 certificates pass without checks.
			if (FipsManager.getInstance().isFipsMode())
			{
				PKIKeyStoreUtils.validateCertificate(certificate.getX509Certificate());
			}
		}
		catch (Exception e)
		{
			throw new ManagerException(e.getMessage(), e);
		}
	}

	public void validateCertificate(FSTrustedCertificate certificate) throws ManagerException
	{
		try
		{
			if (FipsManager.getInstance().isFipsMode())
			{
				Certificate x509 = certificate.getCertificate();
				if (x509 instanceof X509Certificate)
				{
					PKIKeyStoreUtils.validateCertificate((X509Certificate) x509);
				}
			}
		}
		catch (Exception e)
		{
			throw new ManagerException(e.getMessage(), e);
		}
	}

	// A failed load leaves the field null, so the next call tries again. Callers get a clone and
	// cannot change the shared key pair.
	public static synchronized FSTrustedKeyPair getDefaultKeyPair()
	{
		if (defaultKeyPair == null)
		{
			defaultKeyPair = loadDefaultKeyPair();
		}
		return defaultKeyPair == null ? null : defaultKeyPair.clone();
	}


	// The mapping is removed by subject alone, whichever alias it currently names. Certificates
	// without a subject are skipped and only logged at debug level.
	private void removeSubjectIndex(FSTrustedX509Certificate x509Cert)
	{
		X509Certificate x509 = x509Cert.getX509Certificate();
		if (x509 == null)
		{
			if (systemLog.isDebugEnabled())
			{
				systemLog.debug("x509Certificate is null");
			}
			return;
		}
		else
		{
			X500Principal subjectDN = x509.getSubjectX500Principal();
			if (subjectDN == null)
			{
				if (systemLog.isDebugEnabled())
				{
					systemLog.debug("subjectDN is null");
				}
				return;
			}

			synchronized (aliasBySubject)
			{
				aliasBySubject.remove(subjectDN);
			}
		}
	}

	private void addSubjectIndex(FSTrustedX509Certificate entry)
	{
		X509Certificate x509 = entry.getX509Certificate();
		if (x509 != null)
		{
			X500Principal subjectDN = x509.getSubjectX500Principal();
			if (subjectDN != null)
			{
				synchronized (aliasBySubject)
				{
					aliasBySubject.put(subjectDN, entry.getReferenceName());
				}
			}
		}
	}

	// Covers managed entries only; cacerts roots are never indexed. The map is cleared before it
	// is refilled, so lookups made meanwhile can miss entries.
	private void rebuildSubjectIndex()
	{
		synchronized (aliasBySubject)
		{
			aliasBySubject.clear();
		}
		String[] names = getFSTrustedNames();
		for (String alias : names)
		{
			// Since we're avoiding copies, we must handle the case that an entry was deleted,
			// in which case an exception may be thrown.
			try
			{
				FSTrusted fst = getFSTrusted(alias);
				if (fst instanceof FSTrustedX509Certificate)
					addSubjectIndex((FSTrustedX509Certificate) fst);
			}
			catch (Exception ignore)
			{
			}
		}
	}

	// Reads the SSL keystore as JKS and takes the web admin entry under its lowercase alias, the
	// case in which JKS reports aliases. The entry gets the fixed names, status 0 and the system
	// default mark. Any failure is logged and gives null.
	private static synchronized FSTrustedKeyPair loadDefaultKeyPair()
	{
		FSTrustedKeyPair keyPair = null;
		try
		{
			Map<String,FSTrusted> fstrusteds = new HashMap<String,FSTrusted>();
			PKIKeyStoreUtils.loadKeyStore(SSL_KEYSTORE_PATH, "JKS", SECURITY_PASSWORD, KEYSTORE_PASSWORD, fstrusteds, true, true);
			FSTrusted fst = fstrusteds.get(WEB_ADMIN_ALIAS.toLowerCase());
			if (fst == null)
				throw new PKIManagerException(ResourceBundleWrapper.LOGGING.getString("PR_COULD_NOT_RETRIEVE_DEFAULT_KEYPAIR"));
			if (!(fst instanceof FSTrustedKeyPair))
				throw new PKIManagerException(ResourceBundleWrapper.LOGGING.getString("PR_COULD_NOT_RETRIEVE_DEFAULT_KEYPAIR"));
			keyPair = (FSTrustedKeyPair) fst;
			ManagedObjectUtil.applyNames(keyPair, WEB_ADMIN_ALIAS, DEFAULT_KEYPAIR_NAME);
			keyPair.setStatus(0);
			keyPair.setSystemDefault(true);
		}
		catch (Exception e)
		{
			systemLog.warning("PR_COULD_NOT_LOAD_DEFAULT_KEYPAIR", e);
			keyPair = null;
		}
		return keyPair;
	}

	// Rebuilds every group's trust manager from copies of the groups; a failed build stores null
	// for that group.
	private void refreshCAGroupTrustManagers()
	{
		CAGroup[] caGroups = loadCAGroups(true);
		for (CAGroup group : caGroups)
		{
			CertificateTrustManager trustManager = createTrustManager(group);
			synchronized (trustManagersByGroup)
			{
				trustManagersByGroup.put(group.getReferenceName(), trustManager);
			}
		}
	}

	// Only groups whose alias list contains this certificate are rebuilt.
	private void refreshCAGroupsFor(FSTrustedX509Certificate fst)
	{
		String alias = fst.getReferenceName();
		CAGroup[] caGroups = loadCAGroups(true);
		for (CAGroup caGroup : caGroups)
		{

			if (caGroup.contains(alias))
			{
				CertificateTrustManager trustManager = createTrustManager(caGroup);
				synchronized (trustManagersByGroup)
				{
					trustManagersByGroup.put(caGroup.getReferenceName(), trustManager);
				}
			}
		}
	}

	// Null when the group was never registered or its trust manager could not be built.
	public CertificateTrustManager getTrustManager(CAGroup group)
	{
		CertificateTrustManager trustManager;
		synchronized (trustManagersByGroup)
		{
			trustManager = trustManagersByGroup.get(group.getReferenceName());
		}
		return trustManager;
	}

	// Initializes the default TrustManagerFactory with the group's in-memory key store and wraps
	// the last X509TrustManager it returns. Any failure is logged and yields null, which callers
	// store as the group's entry.
	private CertificateTrustManager createTrustManager(CAGroup group)
	{
		CertificateTrustManager ctm;
		try
		{
			KeyStore keyStore = createCAGroupKeyStore(group);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			TrustManager[] trustManagers = tmf.getTrustManagers();
			X509TrustManager tm = null;
			for (TrustManager manager : trustManagers)
			{
				if (manager instanceof X509TrustManager)
					tm = (X509TrustManager) manager;
			}
			ctm = new CertificateTrustManager(tm, group);
		}
		catch (Exception e)
		{
			systemLog.warning("PR_COULD_NOT_CREATE_TRUSTMANAGER", new String[] { ManagedObjectUtil.describeWithName(group) });
			ctm = null;
		}
		return ctm;
	}


	// Keeps only aliases that resolve, through the same fallbacks as findFSTrusted, to an X509
	// certificate of status 0; others are skipped without error. The debug list puts a comma after
	// each kept name by its position among all aliases, so skipped later aliases can leave a
	// trailing comma.
	private KeyStore createCAGroupKeyStore(CAGroup group) throws KeyStoreException
	{
		if (systemLog.isDebugEnabled())
		{
			systemLog.debug("createCAGroupKeyStore(" + group.getReferenceName() + ")");
		}
		List<FSTrustedX509Certificate> certs = new ArrayList<FSTrustedX509Certificate>();
		String[] aliases = group.getFSTrustedX509CertificateReferenceNames();
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < aliases.length; i++)
		{
			String alias = aliases[i];
			FSTrusted fst = findFSTrusted(alias, true);
			if (fst instanceof FSTrustedX509Certificate && fst.getStatus() == 0)
			{
				if (systemLog.isDebugEnabled())
				{
					buf.append(fst.getDisplayName());
					if ((i + 1) < aliases.length)
					{
						buf.append(",");
					}
				}
				certs.add((FSTrustedX509Certificate) fst);
			}
		}
		if (systemLog.isDebugEnabled())
		{
			systemLog.debug("X509 certificates added to keystore list: " + buf);
		}

		KeyStore ret;
		try
		{
			// With no input stream this yields an empty key store, which is then filled entry by
			// entry.
			ret = KeyStoreUtil.loadKeyStore("JKS", null);
		}
		catch (IOException | NoSuchAlgorithmException | CertificateException e)
		{
			throw new RuntimeException(e.getMessage(), e);
		}

		for (FSTrustedX509Certificate fst : certs)
		{
			KeyStoreUtil.setCertificateEntry(ret, fst.getReferenceName(), fst.getX509Certificate());
		}

		return ret;
	}

	// Does nothing if the file is absent. Otherwise it uses the open keystore, or loads the file
	// when none is open, clears the entries only when synchronous is set or the keystore is not
	// nFast, and stores it back. The file is deleted in finally even if clearing or storing
	// failed. The keyStore field is not changed.
	public synchronized void resetKeyStore(boolean synchronous)
	{
		File f = new File(KEYSTORE_PATH);;
		if (f.exists())
		{
			try
			{
				KeyStore ks;
				char[] pwd;
				if (keyStore == null)
				{
					ks = KeyStore.getInstance(KeyStore.getDefaultType());
					pwd = KeyStoreUtil.resolvePassword(ks, SECURITY_PASSWORD);
					try (FileInputStream fis = new FileInputStream(f))
					{
						ks.load(fis, pwd);
					}
				}
				else
				{
					ks = keyStore;
					pwd = KeyStoreUtil.resolvePassword(ks, SECURITY_PASSWORD);
				}

				if (synchronous || KeyStoreUtil.isNonNfastKeyStore(ks))
				{
					KeyStoreUtil.clearKeyStore(ks);
				}

				try (FileOutputStream fos = new FileOutputStream(f))
				{
					ks.store(fos, pwd);
				}
			}
			catch (Exception e)
			{
				systemLog.error("PKIM_COULD_NOT_RESET_KEYSTORE", e);
			}
			finally
			{
				f.delete();
			}
		}
	}

	@Override
	protected String[] getDirectoryNames()
	{
		// Returns a copy so callers cannot alter the shared array.
		return TYPE_NAMES.clone();
	}

	@Override
	protected void onDirectoryLoading(String typeName)
	{
		// Only the FSTrusted type loads cacerts roots. The map is cleared first, so a failed load
		// leaves it empty rather than stale.
		if (FSTRUSTED_TYPE_NAME.equals(typeName))
		{
			synchronized (fsTrustedByAlias)
			{
				fsTrustedByAlias.clear();
			}
			if (systemLog.isDebugEnabled())
			{
				systemLog.debug("Loading default root certificates...");
			}
			try
			{
				Map<String,FSTrusted> fstrusteds = new HashMap<String,FSTrusted>();
				PKIKeyStoreUtils.loadKeyStore(DEFAULT_CACERTS_PATH, "JKS", CHANGE_IT_PASSWORD, new char[] { 'd', 'u', 'm', 'm', 'y' }, fstrusteds, true, true);
				synchronized (fsTrustedByAlias)
				{
					fsTrustedByAlias.putAll(fstrusteds);
				}
			}
			catch (Exception e)
			{
				systemLog.error("PKIM_COULD_NOT_LOAD_DEFAULT_CAGROUP", e);
			}
		}
	}

	@Override
	protected void onObjectsLoaded(String typeName, ManagedObject[] listedObjects)
	{
		// Managed entries are keyed by reference name so loadKeyStore can match keystore entries
		// to them. If the load throws, keyStore keeps its previous value, and the subject index is
		// rebuilt anyway.
		if (FSTRUSTED_TYPE_NAME.equals(typeName))
		{
			Map<String,FSTrusted> fsTrusteds = new HashMap<String,FSTrusted>();
			for (ManagedObject mo : listedObjects)
			{
				fsTrusteds.put(mo.getReferenceName(), (FSTrusted) mo);
			}
			if (systemLog.isDebugEnabled())
			{
				systemLog.debug("Loading keys and certs...");
			}
			try
			{
				keyStore = PKIKeyStoreUtils.loadKeyStore(KEYSTORE_PATH, KeyStore.getDefaultType(), SECURITY_PASSWORD, KEYSTORE_PASSWORD, fsTrusteds, false, false);
			}
			catch (Exception e)
			{
				systemLog.error("PKIM_COULD_NOT_LOAD_KEYS_AND_CERTS", e);
			}
			rebuildSubjectIndex();
		}
		else if (CAGROUP_TYPE_NAME.equals(typeName))
		{
			Map<String,CAGroup> caGroups = new HashMap<String,CAGroup>();
			for (ManagedObject mo : listedObjects)
			{
				caGroups.put(mo.getReferenceName(), (CAGroup) mo);
			}
			if (systemLog.isDebugEnabled())
			{
				systemLog.debug("Loading default CAGroup...");
			}
			// The DEFAULT group always lists every cacerts alias, in this snapshot's order.
			String[] allAliases = getFSTrustedAliases();
			if (caGroups.containsKey(DEFAULT_CAGROUP_NAME))
			{
				boolean modified = false;
				CAGroup defaultCAGroup = caGroups.get(DEFAULT_CAGROUP_NAME);
				// Arrays.equals compares in order, so the same aliases in a different order also
				// count as a change and lead to a modify.
				if (!Arrays.equals(defaultCAGroup.getFSTrustedX509CertificateReferenceNames(), allAliases))
				{
					defaultCAGroup.setFSTrustedX509CertificateReferenceNames(allAliases);
					modified = true;
				}
				if (!defaultCAGroup.isSystemDefault())
				{
					// Setting the system default mark before modifyCAGroup makes validateCAGroup
					// skip the certificate checks that cacerts entries might fail.
					defaultCAGroup.setSystemDefault(true);
					modified = true;
				}
				if (modified)
				{
					try
					{
						modifyCAGroup(defaultCAGroup);
					}
					catch (Exception e)
					{
						systemLog.warning("PKIM_COULD_NOT_MODIFY_DEFAULT_CAGROUP", e);
					}
				}
			}
			else
			{
				CAGroup defaultCAGroup = new CAGroup();
				ManagedObjectUtil.applyNames(defaultCAGroup, DEFAULT_CAGROUP_NAME, DEFAULT_TRUST_NAME);
				defaultCAGroup.setFSTrustedX509CertificateReferenceNames(allAliases);
				defaultCAGroup.setSystemDefault(true);
				try
				{
					addCAGroup(defaultCAGroup);
				}
				catch (Exception e)
				{
					systemLog.warning("PKIM_COULD_NOT_ADD_DEFAULT_CAGROUP", e);
				}
			}
			// Runs on the groups as loaded; groups marked system default keep all their aliases.
			removeEndEntityCerts(caGroups);
			// Every group gets a fresh trust manager after the default group and the end-entity
			// cleanup have changed alias lists.
			refreshCAGroupTrustManagers();
		}
	}

	// Returns a snapshot copy in HashMap order, taken under the map lock.
	public String[] getFSTrustedAliases()
	{
		synchronized (fsTrustedByAlias)
		{
			return fsTrustedByAlias.keySet().toArray(new String[0]);
		}
	}

	// For each group not marked system default, drops aliases that resolve to an X509 certificate
	// that is neither a CA nor self-signed. Unresolved aliases and other types stay. Changed
	// groups are marked to be saved instead of being modified here. Errors are logged, and groups
	// handled before the error keep their changes.
	private synchronized void removeEndEntityCerts(Map<String,CAGroup> fsCAGroups)
	{
		try
		{
			systemLog.debug("PR_REMOVING_END_ENTITY_CERTS");
			for (CAGroup fsCAGroup : fsCAGroups.values())
			{
				if (fsCAGroup.isSystemDefault())
				{
					continue;
				}
				List<String> aliases = new ArrayList<String>(Arrays.asList(fsCAGroup.getFSTrustedX509CertificateReferenceNames()));
				boolean modified = false;
				for (Iterator<String> it = aliases.iterator(); it.hasNext();)
				{
					String alias = it.next();
					FSTrustedX509Certificate cert = getFSTrustedX509Certificate(alias);
					if (cert == null)
						continue;
					X509Certificate x509 = cert.getX509Certificate();
					if (x509 != null)
					{
						if (!(PKIKeyStoreUtils.isCa(x509) || PKIKeyStoreUtils.isSelfSigned(x509)))
						{
							systemLog.debug("PR_REMOVING_AN_END_ENTITY_CERT", new Object[] { cert.getDisplayName(), fsCAGroup.getDisplayName() });
							modified = true;
							it.remove();
						}
					}
				}
				if (modified)
				{
					String[] newAliases = aliases.toArray(new String[0]);
					fsCAGroup.setFSTrustedX509CertificateReferenceNames(newAliases);
					fsCAGroup.setMarkedToBeSaved(true);
				}
			}
		}
		catch (Exception e)
		{
			systemLog.error("PR_ERROR_REMOVING_END_ENTITY_CERTS", e);
		}
	}

	@Override
	protected void onReset()
	{
		// The instance lock is taken here, while getDefaultKeyPair and loadDefaultKeyPair use the
		// class lock. After a reset, the next getDefaultKeyPair loads the key pair again.
		synchronized (this)
		{
			defaultKeyPair = null;
		}
		synchronized (fsTrustedByAlias)
		{
			fsTrustedByAlias.clear();
		}
		synchronized (aliasBySubject)
		{
			aliasBySubject.clear();
		}
		synchronized (trustManagersByGroup)
		{
			trustManagersByGroup.clear();
		}
		keyStore = null;
	}

	@Override
	public Set<ConfigurationParameter<?>> getDependencies()
	{
		// One configuration parameter for each managed type, each with its own handler; the
		// LinkedHashSet keeps the insertion order.
		Set<ConfigurationParameter<?>> set = new LinkedHashSet<ConfigurationParameter<?>>();
		set.add(new ConfigurationParameter<FSTrusted>(FSTrusted.class, new FSTrustedManager()));
		set.add(new ConfigurationParameter<FSTrustedCertificate>(FSTrustedCertificate.class, new TrustedCertificateStore()));
		set.add(new ConfigurationParameter<FSTrustedX509Certificate>(FSTrustedX509Certificate.class, new X509TrustedCertificateStore()));
		set.add(new ConfigurationParameter<FSTrustedKeyPair>(FSTrustedKeyPair.class, new FSTrustedKeyPairManager()));
		set.add(new ConfigurationParameter<CAGroup>(CAGroup.class, new CAGroupStore()));

		return set;
	}

	@Override
	public void onObjectEvent(ManagedObjectEvent evt)
	{
		// Events are ignored until the manager has finished starting. After that, each dependent
		// CA group that still exists gets its trust manager rebuilt.
		if (!isFinished())
			return;
		for (ManagedObjectDescriptor descriptor : evt.getDependents())
		{
			Class<?> dependentType = descriptor.getManagedObjectClass();
			String reference = descriptor.getManagedObjectReferenceName();
			if (CAGroup.class.isAssignableFrom(dependentType))
			{
				CAGroup fsCAGroup = getCAGroup(reference);
				if (fsCAGroup != null)
				{
					CertificateTrustManager ctm = createTrustManager(fsCAGroup);
					synchronized (trustManagersByGroup)
					{
						trustManagersByGroup.put(fsCAGroup.getReferenceName(), ctm);
					}
				}
			}
		}
	}


	/**
	 * Imports a keystore through the default keystore handler.
	 *
	 * @param in
	 * @param keyStorePassword
	 * @param keyStoreType
	 * @throws ManagerException
	 */
	public void importKeyStore(InputStream in, char[] keyStorePassword, String keyStoreType) throws ManagerException
	{
		importKeyStoreImpl(in, keyStorePassword, keyStoreType, hsmEnabled, defaultKeyStoreProvider);
	}

	// With forceHsm set and a type the default handler cannot take, it returns silently. A
	// supported type with the HSM available goes to the default handler when the type names match,
	// ignoring case, or else to the handler KeyStoreHandlers gives for the type. Any other case
	// throws, for example forceHsm false with an unsupported type. Security and IO errors are
	// wrapped.
	static void importKeyStoreImpl(InputStream in, char[] keyStorePassword, String keyStoreType, boolean forceHsm, KeyStoreHandler defaultHandler)
			throws ManagerException
	{
		if (forceHsm && !defaultHandler.supportsType(keyStoreType))
		{
			return;
		}
		try
		{
			if (defaultHandler.supportsType(keyStoreType) && defaultHandler.isHsmAvailable())
			{
				KeyStoreHandler handler =
						(keyStoreType.equalsIgnoreCase(defaultHandler.getKeyStoreType())) ? defaultHandler : KeyStoreHandlers.forType(keyStoreType);
				handler.importKeyStore(in, keyStorePassword, keyStoreType);
				return;
			}
			throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("PKIM_CANNOT_IMPORT_NOT_HSM"));
		}
		catch (GeneralSecurityException | IOException e)
		{
			throw new ManagerException(e.getMessage(), e);
		}
	}


	/**
	 * Writes the default keystore to the given stream.
	 *
	 * @param out
	 * @param keyStorePassword
	 * @throws ManagerException
	 */
	public void exportKeyStore(OutputStream out, char[] keyStorePassword) throws ManagerException
	{
		try
		{
			defaultKeyStoreProvider.exportKeyStore(out, keyStorePassword);
		}
		catch (Exception e)
		{
			throw new ManagerException(e.getMessage(), e);
		}
	}

	/**
	 * Tells if an alias name is used in the in-memory cache of fstrusted entries.
	 *
	 * @param alias alias name to test
	 * @return whether or not the alias is used
	 */
	public boolean containsAlias(String alias)
	{
		synchronized (fsTrustedByAlias)
		{
			return fsTrustedByAlias.containsKey(alias);
		}
	}

	// A cancelled TimerTask cannot be scheduled again, so each call cancels the old task and
	// creates a new one. The first run is tomorrow at the policy time, or at DateHelper.tomorrow()
	// if that time fails to parse, and then every 86,400,000 ms (one day) with fixed delay.
	public void scheduleKeyExpiryCheck()
	{
		KeyManagementPolicy policy = KeyManagementPolicy.getKeyManagementPolicy();
		synchronized (expiryTimer)
		{
			if (expiryTask != null)
			{
				expiryTask.cancel();
			}
			expiryTask = new CertificateExpiryTask();
			Date when;
			try
			{
				when = DateHelper.tomorrowAt(policy.getTime());
			}
			catch (ParseException e)
			{
				when = DateHelper.tomorrow();
			}
			expiryTimer.schedule(expiryTask, when, TimeUnit.DAYS.toMillis(1));
		}
	}

	// Loads the file as the default keystore type with the resolved store password and deletes it
	// when it holds no entries. The warning is logged whether or not the file was deleted.
	static void removeEmptyKeyStore(File file) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException
	{
		systemLog.debug("Checking for empty keystore");
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = Files.newInputStream(file.toPath()))
		{
			keyStore.load(in, KeyStoreUtil.resolvePassword(keyStore, SECURITY_PASSWORD));
		}
		if (keyStore.size() == 0)
		{
			systemLog.debug("Main keystore is empty -- deleting keystore");
			FileUtils2.deleteFile(file);
		}
		systemLog.warning("PKIM_IMPORT_KEY_STORE_SUCCEEDED");
	}
}
