/*
 * Holds one configured source of X.509 certificate revocation lists and serves them to revocation
 * checks, choosing among a local upload, an LDAP server, a URL, a distribution-point store and an
 * XKMS store by its type string. getCRLs looks first in an in-memory expiring cache, then in an
 * optional remote database, and only then builds or reuses a CertStore through getCertStore and
 * queries it with a selector for the certificate's issuer. Fetched results are date-checked
 * against the validation date, cached with an expiry taken either from the cache-time settings or
 * from the CRLs' nextUpdate, and handed to the database on a background pool. Setters validate
 * their input and mostly drop the cert store and cached CRLs so the next lookup rebuilds them. The
 * inner cache can reload entries as they expire instead of dropping them.
 */
package com.ralreza.server.security.crl;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.SystemManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.HexCodec;
import com.ralreza.util.InterruptScheduler;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.LDAPCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.security.auth.x500.X500Principal;
import javax.xml.bind.annotation.XmlTransient;

@TaskLink(url = "/showCrl.do?oldName=%s")
@ListLink(url = "/showCrlList.do")
@ObjectType(displayKey = "CRL_TYPESTRING")
@TaskIcon(file = "crlPolicy.png")
public final class CRLPolicy extends AbstractManagedObject
{
    /**
     * These repeat, as constants, the patterns given in the TaskLink and ListLink annotations on
     * the class.
     */
    public static final String LINK_URL = "/showCrl.do?oldName=%s";
    public static final String LIST_LINK_URL = "/showCrlList.do";

    /**
     * Index values passed to the CRL_TYPE_CHOICE message in getDisplayParameterMap, one per type
     * string; any type not matched there falls to the XKMS index.
     */
    private static final int CRL_TYPE_CHOICE_LDAP = 0;
    private static final int CRL_TYPE_CHOICE_URL = 1;
    private static final int CRL_TYPE_CHOICE_LOCAL = 2;
    private static final int CRL_TYPE_CHOICE_CDP = 3;
    private static final int CRL_TYPE_CHOICE_XKMS = 4;

    public static final String TYPE_LOCAL = "local"; // static upload
    public static final String TYPE_LDAP = "ldap"; // queried from an LDAP server
    public static final String TYPE_URL = "url"; // dynamic download from a URL
    /**
     * The cdp and xkms types have no inline note; for each of them getCertStore builds an
     * FsCertStore over a custom SPI instead of a JDK store.
     */
    public static final String TYPE_CDP = "cdp";
    public static final String TYPE_XKMS = "xkms";

    /**
     * A fresh policy is LDAP until setCRLPolicyType runs, and validateCRLPolicyType compares a new
     * type against this current value.
     */
    public static final String DEFAULT_TYPE = TYPE_LDAP;

    /**
     * Five minutes is 300 seconds. This is the cache's starting expiry and, when expiration-based
     * caching is on, the fixed default expiry set by updateCache.
     */
    public static final int DEFAULT_LDAP_CACHE_TIME_SECONDS = (int) TimeUnit.MINUTES.toSeconds(5);
    /**
     * Upper bound, 86400 seconds, that validateLdapCacheTime enforces on the raw cache time before
     * the multiplier is applied.
     */
    public static final long MAX_CACHE_TIMEOUT_SECONDS = TimeUnit.DAYS.toSeconds(1);
    public static final long MIN_CACHE_REFRESH_SECONDS = TimeUnit.MINUTES.toSeconds(5);

    public static final int DEFAULT_LDAP_PORT = 389;
    /**
     * Seconds a thread may spend in an LDAP connect, an LDAP query or a URL download before
     * InterruptScheduler interrupts it; see scheduleLdapInterrupt.
     */
    private static final int LDAP_QUERY_TIMEOUT_SECONDS = 10;

    /**
     * Stale and future allowances are stored as a limit times a multiplier, both in seconds. The
     * defaults 90 × 86400 give 90 days of grace past nextUpdate, and 1 × 86400 give one day before
     * thisUpdate. The MAX values bound only the limit.
     */
    public static final long MAX_STALE_LIMIT_SECONDS = TimeUnit.DAYS.toSeconds(90);
    public static final int DEFAULT_STALE_LIMIT_SECONDS = 90;
    public static final int DEFAULT_STALE_MULTIPLIER_SECONDS = (int) TimeUnit.DAYS.toSeconds(1);
    public static final long MAX_FUTURE_LIMIT_SECONDS = TimeUnit.DAYS.toSeconds(90);
    public static final int DEFAULT_FUTURE_LIMIT_SECONDS = 1;
    public static final int DEFAULT_FUTURE_MULTIPLIER_SECONDS = (int) TimeUnit.DAYS.toSeconds(1);

    private static final int CRL_SIZE = 5;

    private String _crlType = DEFAULT_TYPE;
    private String _ldapServer;
    private int _ldapServerPort = DEFAULT_LDAP_PORT;
    private String _url;
    /**
     * The product _ldapCacheTime × _multiplier is the entry lifetime in seconds when
     * _useExpiration is false. It applies to every non-local type, not only LDAP; for example 5 ×
     * 60 = 300 s.
     */
    private int _ldapCacheTime = DEFAULT_LDAP_CACHE_TIME_SECONDS;
    private int _multiplier = 1;
    /**
     * When true, each entry lives until the earliest nextUpdate among its CRLs instead of the
     * fixed cache time; see cacheCrl.
     */
    private boolean _useExpiration;
    /**
     * When true, the cache reloads entries on expiry instead of dropping them; setCacheRefresh and
     * ownCache copy it into the cache.
     */
    private boolean _cacheRefresh;
    /**
     * May be shared with the policy this one was cloned from. Writers that must not touch the
     * other policy's cache go through ownCache.
     */
    private CrlCache _cache = new CrlCache();
    /**
     * Together with _databasePolicy, this selects a remote database for storing and loading CRLs.
     * It is ignored for the local type; see isUseRemoteDatabase.
     */
    private boolean _useDatabase;
    private String _databasePolicy;
    private boolean _allowStaleCrls;
    private int _staleLimitSeconds = DEFAULT_STALE_LIMIT_SECONDS;
    private int _staleMultiplier = DEFAULT_STALE_MULTIPLIER_SECONDS;
    private boolean _allowFutureCrls;
    private int _futureLimitSeconds = DEFAULT_FUTURE_LIMIT_SECONDS;
    private int _futureMultiplier = DEFAULT_FUTURE_MULTIPLIER_SECONDS;
    /**
     * Raw uploaded CRL bytes for the local type, parsed again each time getCertStore rebuilds the
     * store.
     */
    private byte[] _crlFileContents;
    private String _xkmsRemotePolicy;
    private String _xkmsRemotePath;
    private boolean _xkmsSignatureRequired;
    private boolean _xkmsSign;
    private String _xkmsVerificationPolicy;
    private String _xkmsSignaturePolicy;
    /**
     * Built lazily by getCertStore and nulled by resetCertStore; both touch it while holding this
     * object's lock.
     */
    private CertStore _certStore;

    private final static boolean SYNCHRONOUS = false;

    /**
     * Sets the JDK LDAP CertStore's cache lifetime to zero so repeated LDAP queries are not
     * answered from the JDK's own cache, which leaves freshness to CrlCache. It runs once when the
     * class loads and affects the whole JVM.
     */
    static
    {
        System.setProperty("sun.security.certpath.ldap.cache.lifetime", Integer.toString(0));
    }

    /**
     * Names the policy DEFAULT. The ValidationException the name setters may throw is swallowed,
     * so this constructor declares none.
     */
    public CRLPolicy()
    {
        try
        {
            setReferenceName("DEFAULT");
            setDisplayName("DEFAULT");
        }
        catch(ValidationException ignored)
        {
        }
    }

    public CRLPolicy(String referenceName)
        throws ValidationException
    {
        setReferenceName(referenceName);
        setDisplayName(referenceName);
    }

    /**
     * The type is validated against the initial LDAP default, so any of the five types, cdp
     * included, is accepted here.
     */
    public CRLPolicy(String referenceName, String crlPolicyType)
        throws ValidationException
    {
        setReferenceName(referenceName);
        setDisplayName(referenceName);
        setCRLPolicyType(crlPolicyType);
    }

    /**
     * Forces the next getCertStore call to rebuild the store and empties the cache. The null is
     * written under the same lock that getCertStore holds. The cache is cleared through ownCache,
     * so a clone clears only its own new cache.
     */
    public void resetCertStore()
    {
        synchronized(this)
        {
            _certStore = null;
        }
        ownCache().clear();
    }

    /**
     * A clone shares the cache of the policy it was copied from until it changes or resets it;
     * then it takes a cache of its own, set up from its own settings, so the original's cache is
     * left alone.
     */
    private CrlCache ownCache()
    {
        if (!_cache.isOwnedBy(this))
        {
            CrlCache cache = new CrlCache();
            cache.setCacheRefresh(_cacheRefresh);
            cache.setCacheTime(isUseExpiration() ? DEFAULT_LDAP_CACHE_TIME_SECONDS : getLDAPCacheTime() * getMultiplier());
            _cache = cache;
        }
        return _cache;
    }

    /**
     * The public lookup always passes database=true, meaning the in-memory cache is consulted
     * first; only the refresh path in CrlCache.evictEntry passes false.
     */
    public Collection<CRL> getCRLs(X509Certificate certificate, X509Certificate issuer, String dnsUrisSaml, String distributionPoint, Date date, ProcessState state)
            throws SecurityProcessingException
    {
        return getCRLs(certificate, issuer, dnsUrisSaml, distributionPoint, date, true, state);
    }

    /**
     * Resolves CRLs in three tiers. With database true, a cache hit returns the cached collection,
     * a miss falls to the remote database, and a miss there fetches from the cert store and caches
     * the result. With database false the memory cache is skipped, any database entry only
     * supplies previousCrls, and a fresh fetch always runs. The caller gets a date-filtered copy
     * while the cache keeps the unfiltered collection.
     */
    @SuppressWarnings("unchecked")
    private Collection<CRL> getCRLs(X509Certificate certificate, X509Certificate issuer, String dnsUrisSaml, String distributionPoint, Date date, boolean database, ProcessState state)
    throws SecurityProcessingException
    {
        Objects.requireNonNull(certificate);
        if (SYSTEM_LOG.isDebugEnabled())
        {
            SYSTEM_LOG.debug("Looking for cached CRL using issuer key: " + dnsUrisSaml);
        }
        Collection<CRL> crls = null;
        Collection<CRL> previousCrls = null;
        boolean newCrl = false;

        // The issuer argument is used there only for its subject DN in log messages.
        CrlCacheEntry entry = retrieveCrls(dnsUrisSaml, issuer, database);
        if (entry != null)
        {
            previousCrls = entry.getCrls();
            if (database)
            {
                crls = previousCrls;
                // Records the latest certificate checked against this entry, which evictEntry
                // later reuses to reload it.
                entry.setSubjectCertificate(certificate);
            }
        }
        // The empty flag marks a public lookup that found nothing usable. It lets a new entry be
        // built even when every fetched CRL then fails the date check.
        boolean empty = false;
        if (database && (previousCrls == null || previousCrls.isEmpty()))
        {
            empty = true;
        }
        if (crls == null)
        {
            newCrl = true;
            if(database && SYSTEM_LOG.isInfoEnabled())
            {
                String issuerDn = CertificateUtils.principalToString(issuer.getSubjectX500Principal());
                SYSTEM_LOG.info("CRL_NOT_FOUND_IN_CACHE", new String[]{issuerDn, dnsUrisSaml});
            }
            // createNewCRL returns null when the store query threw. That case becomes an empty
            // result with newCrl cleared, so nothing is cached and the next call tries again.
            crls = createNewCRL(certificate, issuer, distributionPoint);

            if(crls == null)
            {
                crls = Collections.emptyList();
                newCrl = false;
            }
        }

        if(SYSTEM_LOG.isDebugEnabled())
        {
            SYSTEM_LOG.debug("Checking validity dates on returned crls (" + crls.size() + " crls to check)");
        }

        // Filtering works on this copy, so the collection kept in the cache still holds every
        // fetched CRL.
        List<CRL>  returnedCrls = new ArrayList<CRL>(crls);

        // A null date skips all validity, issuer and signature checks.
        if(date != null)
        {
            checkIssuerDate(certificate, issuer, date, returnedCrls);
        }
        if(newCrl)
        {
            // A fresh entry is built only when something survived filtering or the lookup started
            // empty. Otherwise, on the refresh path, entry may still be the database entry, and
            // that entry is stored instead.
            if(!returnedCrls.isEmpty() || empty)
            {
                // The entry holds crls, not returnedCrls, and is keyed under dnsUrisSaml together
                // with this policy's reference name.
                entry = new CrlCacheEntry(crls, certificate, issuer, dnsUrisSaml, distributionPoint, getReferenceName());
            }
            if(entry != null)
            {
                try
                {
                    // Passing previousCrls lets storeCrls skip a database write when nothing
                    // changed.
                    storeCrls(dnsUrisSaml, entry, previousCrls, state);
                }
                catch (LowMemoryException e)
                {
                    throw new SecurityProcessingException(e);
                }
            }
        }
        return returnedCrls;
    }

    /**
     * Removes from returnedCrls, in place, every CRL whose window does not contain date or that
     * fails CrlRevocationChecker.validateCrl. The window runs from thisUpdate to nextUpdate,
     * widened on both sides by the system clock skew, forward by the stale allowance and backward
     * by the future allowance. Each element is cast to X509CRL, so the list must hold only X.509
     * CRLs.
     */
    private void checkIssuerDate(final X509Certificate certificate, final X509Certificate issuer, final Date date,
                                 final List<CRL> returnedCrls)
    {
        for(Iterator<CRL> it = returnedCrls.iterator(); it.hasNext();)
        {
            CRL crl = it.next();
            X509CRL x509Crl = (X509CRL)crl;
            Date thisUpdate = x509Crl.getThisUpdate();
            Date nextUpdate = x509Crl.getNextUpdate();

            Date adjustedThisUpdate = thisUpdate;
            Date adjustedNextUpdate = nextUpdate;

            // Read from the system policy for each CRL; a value of zero or less leaves both dates
            // unchanged.
            int clockSkew = SystemManager.getInstance().getSystemPolicy().getClockSkew();

            if(clockSkew > 0)
            {
                // Example: a skew of 300 s moves thisUpdate from 10:00 back to 09:55 and
                // nextUpdate from 18:00 forward to 18:05.
                long clockSkewInMillis =  TimeUnit.SECONDS.toMillis(clockSkew);
                if(thisUpdate != null)
                {
                    adjustedThisUpdate = new Date(thisUpdate.getTime() - clockSkewInMillis);
                }
                if(nextUpdate != null)
                {
                    adjustedNextUpdate = new Date(nextUpdate.getTime() + clockSkewInMillis);
                }
            }

            // The allowance is added on top of the skew-adjusted nextUpdate. With the defaults, 90
            // s becomes 90000 ms, and 90000 × 86400 gives 7,776,000,000 ms, which is 90 days of
            // grace.
            if(isAllowStaleCrls() && nextUpdate != null)
            {
                long staleInMillis = TimeUnit.SECONDS.toMillis(_staleLimitSeconds) * _staleMultiplier;
                adjustedNextUpdate = new Date(adjustedNextUpdate.getTime() + staleInMillis);
            }

            // With the defaults, 1000 ms × 86400 moves thisUpdate one day earlier, so a CRL issued
            // slightly in the future is accepted.
            if(isAllowFutureCrls() && thisUpdate != null)
            {
                long futureInMillis = TimeUnit.SECONDS.toMillis(_futureLimitSeconds) * _futureMultiplier;
                adjustedThisUpdate = new Date(adjustedThisUpdate.getTime() - futureInMillis);
            }

            // A date at or after the adjusted thisUpdate passes the lower bound; otherwise the
            // else branch removes the CRL.
            if(date.compareTo(adjustedThisUpdate) >= 0)
            {
                if(SYSTEM_LOG.isDebugEnabled())
                {
                    SYSTEM_LOG.debug("Current date (" + date + ") is later than or equal to thisUpdate field date (" + thisUpdate + ") in CRL with issuer DN: " + CertificateUtils.principalToString(x509Crl.getIssuerX500Principal()));
                }
                // A CRL without nextUpdate has no upper bound and goes straight on to issuer and
                // signature validation.
                if(nextUpdate == null)
                {
                    if(SYSTEM_LOG.isDebugEnabled())
                    {
                        SYSTEM_LOG.debug("No nextUpdate field in CRL with issuer DN: " + CertificateUtils.principalToString(x509Crl.getIssuerX500Principal()));
                    }
                }
                else if(date.compareTo(adjustedNextUpdate) < 0)
                {

                    if(SYSTEM_LOG.isDebugEnabled())
                    {
                        SYSTEM_LOG.debug("Current date (" + date + ") is earlier than nextUpdate field date (" + nextUpdate + ") in CRL with issuer DN: " + CertificateUtils.principalToString(x509Crl.getIssuerX500Principal()));
                    }
                }
                else
                {

                    if(SYSTEM_LOG.isDebugEnabled())
                    {
                        SYSTEM_LOG.debug("INVALID CRL: Current date (" + date + ") is later than or equal to nextUpdate field date (" + nextUpdate + ") in CRL with issuer DN: " + CertificateUtils.principalToString(x509Crl.getIssuerX500Principal()));
                    }
                    // Expired CRLs skip validateCrl through the continue below. The warning is
                    // logged only when this removal empties the list, so it reports the case where
                    // no CRL is left.
                    it.remove();
                    if(returnedCrls.size()==0)
                    {
                        SYSTEM_LOG.warning("CRL_INVALID_LATE_DATE", new String[]{CertificateUtils.principalToString(x509Crl.getIssuerX500Principal()),nextUpdate.toString(), date.toString()});
                    }
                    continue;
                }

                // Validation logs at WARNING only when this CRL is the only one left in the list,
                // and at FINE otherwise, so failures are loud when there is nothing else to fall
                // back on.
                if(!CrlRevocationChecker.validateCrl(x509Crl, certificate, issuer, returnedCrls.size() == 1 ? Level.WARNING: Level.FINE))
                {
                    if(SYSTEM_LOG.isDebugEnabled())
                    {
                        SYSTEM_LOG.debug("INVALID CRL: Invalid issuer, signature, or critical extension in CRL with issuer DN: " + CertificateUtils.principalToString(x509Crl.getIssuerX500Principal()));
                    }
                    it.remove();
                }
            }
            else
            {
                if(SYSTEM_LOG.isDebugEnabled())
                {
                    SYSTEM_LOG.debug("INVALID CRL: Current date (" + date + ") is earlier than thisUpdate field date (" + thisUpdate + ") in CRL with issuer DN: " + CertificateUtils.principalToString(x509Crl.getIssuerX500Principal()));
                }
                // Same rule as above: the warning fires only when the list becomes empty, and a
                // missing thisUpdate is shown as an empty string.
                it.remove();
                if(returnedCrls.size()==0)
                {
                    SYSTEM_LOG.warning("CRL_INVALID_EARLY_DATE", new String[]{CertificateUtils.principalToString(x509Crl.getIssuerX500Principal()),(thisUpdate == null? "" : thisUpdate.toString()), date.toString()});
                }
            }

        }

    }

    /**
     * Queries the policy's CertStore for CRLs issued by the certificate's issuer DN and returns
     * them as a new list, or logs and returns null if anything throws. For the url type the store
     * is rebuilt on every call, so each cache miss downloads the URL again.
     */
    private Collection<CRL> createNewCRL(X509Certificate certificate, X509Certificate issuer, String distributionPoint)
            throws SecurityProcessingException
    {
        Collection<CRL> crlCollection = null;
        CertStore certStore = getCertStore("url".equals(_crlType));
        // The selector is keyed on the certificate's issuer DN, the name a matching CRL carries as
        // its issuer; the issuer certificate and the distribution point are handed to CrlSelector.
        final X500Principal subjectDn = certificate.getIssuerX500Principal();
        String subjectDnString = CertificateUtils.principalToString(subjectDn);
        try
        {
            X509CRLSelector selector = new CrlSelector(issuer, distributionPoint);
            selector.addIssuer(subjectDn);
            // The distribution-point and XKMS stores also receive the certificate being checked
            // through the standard X509CRLSelector hook.
            if(TYPE_CDP.equals(_crlType) || TYPE_XKMS.equals(_crlType))
            {
                selector.setCertificateChecking(certificate);
            }
            if (SYSTEM_LOG.isDebugEnabled())
            {
                SYSTEM_LOG.debug("About to call: certStore.getCRLs(" + subjectDnString + ")");
            }
            // Only LDAP queries are time-limited here: the interrupt is delivered to this thread
            // after LDAP_QUERY_TIMEOUT_SECONDS if the query is still running.
            InterruptScheduler.Ticket ticket = null;
            if (TYPE_LDAP.equals(_crlType))
            {
                ticket = scheduleLdapInterrupt();
            }
            try
            {
                Collection<? extends CRL> crls = certStore.getCRLs(selector);
                crlCollection = new ArrayList<CRL>(crls);
            }
            finally
            {
                // Cancelling and then calling Thread.interrupted clears any interrupt the
                // scheduler already delivered, so the flag does not carry into the caller's later
                // work. The debug line is written when no interrupt was pending.
                if (ticket != null)
                {
                    ticket.cancel();
                    if(Thread.interrupted())
                    {
                    }
                    else
                    {
                        SYSTEM_LOG.debug("Failed to interrupt thread");
                    }
                }
            }
            if (SYSTEM_LOG.isDebugEnabled())
            {
                SYSTEM_LOG.debug("completed normally: certStore.getCRLs()");
            }
        }
        catch (Exception e)
        {
            // Every failure, including one caused by the timeout interrupt, ends here and yields
            // null; getCRLs turns that into an empty, uncached result.
            SYSTEM_LOG.error("CRL_FAILED_TO_RETRIEVE_CRLS",subjectDnString, e);
        }
        return crlCollection;
    }

    /**
     * Puts the entry in the memory cache and, for non-local types with database use on, queues it
     * for the remote database. The database write is skipped when the new collection is the very
     * object already held, or when old and new each hold one CRL with an equal thisUpdate, which
     * is taken as the same CRL.
     */
    private void storeCrls(String dnsUrisSaml, CrlCacheEntry entry, Collection<? extends CRL> previousCrls, ProcessState state) throws LowMemoryException
    {
        boolean store = true;
        Collection<? extends CRL> currentCrls = entry.getCrls();
        if (TYPE_LOCAL.equals(_crlType))
        {
            // Local CRLs come from the uploaded file, so they are stored with a plain put instead
            // of cacheCrl's computed expiry, and they never reach the database.
            _cache.put(dnsUrisSaml, entry);
        }
        else
        {
            cacheCrl(dnsUrisSaml, entry);
            //if we have the same collection, we will not change the CRLs, so don't bother will updating the database
            //if we have a single CRL in this list and the previous/current list, but they have the same update, the CRL hasn't changed           
            if (currentCrls == previousCrls)
            {
                store = false;
            }
            else if (previousCrls != null && (previousCrls.size() == 1 && currentCrls.size() == 1))
            {
                X509CRL x509Crl = (X509CRL) previousCrls.iterator().next();
                X509CRL x509NewCrl = (X509CRL) currentCrls.iterator().next();
                if (x509NewCrl.getThisUpdate().equals(x509Crl.getThisUpdate()))
                {
                    store = false;
                }
            }
        }

        // An empty collection is never written to the database, even if it was cached.
        if ((_useDatabase && !TYPE_LOCAL.equals(_crlType)) && !currentCrls.isEmpty() && store)
        {
            // The write is handed to the database manager's thread pool, so this method returns
            // before the row is stored. Only a failure to submit is logged here.
            CrlStoreRequest request = new CrlStoreRequest();
            CrlDatabase database = new CrlDatabase();
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            DatabasePolicy databasePolicy = databaseManager.getDatabasePolicy(getDatabasePolicy());
            if(databasePolicy != null && databasePolicy.isEnabled())
            {
                try
                {
                    request.setDatabaseName(databasePolicy.getReferenceName());
                    request.setDatabase(database);
                    request.setEntry(entry);
                    databaseManager.getThreadPool().submit(request);
                }
                catch(Exception e)
                {
                    SYSTEM_LOG.error("CRL_DATABASE_STORE", e);
                }
            }
        }
    }

    /**
     * Preloads every database entry stored under this policy's reference name into the memory
     * cache, with the same expiry rules as cacheCrl, so entries whose computed expiry is not
     * positive are skipped. It does nothing unless the remote database is in use and its policy
     * exists and is enabled. Failures are logged, not thrown.
     */
    void initFromDatabase()
    {
        if(isUseRemoteDatabase())
        {
            CrlDatabase database = new CrlDatabase();
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            DatabasePolicy databasePolicy = databaseManager.getDatabasePolicy(getDatabasePolicy());

            if(databasePolicy != null && databasePolicy.isEnabled())
            {
                try
                {
                    Collection<CrlCacheEntry> crlCacheEntries = database.loadCrls(getReferenceName(), databasePolicy);
                    for(CrlCacheEntry entry : crlCacheEntries)
                    {
                        String dnsUrisSaml = entry.getKey();
                        if(SYSTEM_LOG.isInfoEnabled())
                        {
                            String issuerDn = CertificateUtils.principalToString(entry.getIssuerCertificate().getSubjectX500Principal());
                            SYSTEM_LOG.info("CRL_FOUND_IN_DATABASE", new String[]{issuerDn, dnsUrisSaml});
                        }

                        cacheCrl(dnsUrisSaml, entry);
                    }
                }
                catch(Exception e)
                {
                    SYSTEM_LOG.error("CRL_DATABASE_RETRIEVE", e);
                }
            }
        }
    }

    /**
     * Removes every stored CRL for this policy's reference name. Unlike the other database paths
     * it does not check isUseRemoteDatabase. It returns false when the database policy is missing
     * or disabled, or when the delete throws.
     */
    public boolean deleteFromDatabase()
    {
        CrlDatabase database = new CrlDatabase();
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        DatabasePolicy databasePolicy = databaseManager.getDatabasePolicy(getDatabasePolicy());
        boolean success = false;

        if(databasePolicy != null && databasePolicy.isEnabled())
        {
            try
            {
                database.deleteCrls(getReferenceName(), databasePolicy);
                success = true;
            }
            catch(Exception e)
            {
                SYSTEM_LOG.error("CRL_DATABASE_DELETE", e);
            }
        }
        return success;
    }

    /**
     * Checks the memory cache only when database is true. On a miss, or always when database is
     * false, it loads from the remote database and caches what it finds. It returns null when
     * neither source has an entry or the database is unavailable. The certificate parameter is
     * used only for its subject DN in logs, and callers pass the issuer.
     */
    private CrlCacheEntry retrieveCrls(String dnsUrisSaml, X509Certificate certificate, boolean database)
    {
        // check the cache first
        CrlCacheEntry entry = null;
        if(database)
        {
            entry = _cache.get(dnsUrisSaml);
        }

        // if not found, check the database
        if (entry == null)
        {
            if (isUseRemoteDatabase())
            {
                CrlDatabase crlDatabase = new CrlDatabase();
                DatabaseManager databaseManager = DatabaseManager.getInstance();
                DatabasePolicy databasePolicy = databaseManager.getDatabasePolicy(getDatabasePolicy());

                if(databasePolicy != null && databasePolicy.isEnabled())
                {
                    try
                    {
                        entry = crlDatabase.loadCrl(getReferenceName(), dnsUrisSaml, databasePolicy);
                        // The database flag is passed as foundInDb, so the found-in-database log
                        // line appears only on public lookups, not on refreshes.
                        cacheCrl(dnsUrisSaml, certificate, database, entry);
                    }
                    catch (Exception e)
                    {
                        SYSTEM_LOG.error("CRL_DATABASE_RETRIEVE", e);
                    }
                }
            }
        }
        else 
        {
            if(SYSTEM_LOG.isInfoEnabled())
            {
                String issuerDn = CertificateUtils.principalToString(certificate.getSubjectX500Principal());
                SYSTEM_LOG.info("CRL_FOUND_IN_CACHE", new String[]{issuerDn, dnsUrisSaml});
            }
        }
        return entry;
    }

    /**
     * Null-tolerant front for cacheCrl: a null entry, meaning the database had nothing, is
     * ignored.
     */
    private void cacheCrl(String dnsUrisSaml, X509Certificate certificate, boolean foundInDb, CrlCacheEntry entry) throws LowMemoryException
    {
        if (entry != null)
        {
            if (foundInDb)
            {
                if(SYSTEM_LOG.isInfoEnabled())
                {
                    String issuerDn = CertificateUtils.principalToString(certificate.getSubjectX500Principal());
                    SYSTEM_LOG.info("CRL_FOUND_IN_DATABASE", new String[]{issuerDn, dnsUrisSaml});
                }
            }
            cacheCrl(dnsUrisSaml, entry);
        }
    }

    /**
     * Puts the entry into the cache with an expiry in seconds. With expiration on, the expiry is
     * the time left until the earliest nextUpdate: a nextUpdate two hours away gives 7200 s. If no
     * CRL has nextUpdate, or the earliest one is past, cacheTime stays zero or goes negative and
     * nothing is cached. Without expiration the expiry is cache time times multiplier, for example
     * 300 × 1.
     */
    private void cacheCrl(final String dnsUrisSaml, final CrlCacheEntry entry) throws LowMemoryException
    {
        int cacheTime = 0;
        if(isUseExpiration())
        {
            Collection<? extends CRL> crls = entry.getCrls();
            long nextUpdateMillis = Long.MAX_VALUE;
            for(CRL crl : crls)
            {
                X509CRL x509Crl = (X509CRL)crl;

                Date nextUpdate = x509Crl.getNextUpdate();
                if(nextUpdate != null)
                {
                    nextUpdateMillis = Math.min(nextUpdateMillis, nextUpdate.getTime());
                }
            }
            if(nextUpdateMillis < Long.MAX_VALUE)
            {
                // The difference is truncated to whole seconds and narrowed to int.
                cacheTime = (int) TimeUnit.MILLISECONDS.toSeconds(nextUpdateMillis - System.currentTimeMillis());
            }
        }
        else
        {
            cacheTime = getLDAPCacheTime() * getMultiplier();
        }
        if (cacheTime > 0)
        {
            _cache.putWithExpiry(dnsUrisSaml, entry, cacheTime);
        }
    }

    /**
     * Returns the current store, building it only if none exists yet.
     */
    CertStore getCertStore()
            throws SecurityProcessingException
    {
        return getCertStore(false);
    }

    /**
     * Builds the store for the current type when none exists or refresh is true, then returns it.
     * The whole build runs under this object's lock, so concurrent callers wait, including during
     * a slow LDAP connect or URL download. Any type other than ldap, url, cdp and xkms is built as
     * local. A SecurityProcessingException from loading passes through and leaves the previous
     * store in place.
     */
    CertStore getCertStore(boolean refresh)
            throws SecurityProcessingException
    {
        synchronized(this)
        {
            if(_certStore == null || refresh)
            {
                try
                {
                    if (TYPE_LDAP.equals(_crlType))
                    {
                        if(SYSTEM_LOG.isDebugEnabled())
                        {
                            SYSTEM_LOG.debug("LDAP CRL Policy");
                        }
                        LDAPCertStoreParameters certStoreParams = new LDAPCertStoreParameters(_ldapServer, _ldapServerPort);
                        SYSTEM_LOG.debug("thread count:" + Thread.activeCount());
                        // Creating the JDK LDAP store is time-limited too, with the same
                        // cancel-and-clear handling as in createNewCRL.
                        InterruptScheduler.Ticket ticket = scheduleLdapInterrupt();
                        try
                        {
                            _certStore = CertStore.getInstance("LDAP", certStoreParams);
                        }
                        finally
                        {
                            ticket.cancel();
                            if (Thread.interrupted())
                            {
                            }
                            else
                            {
                                SYSTEM_LOG.debug("Failed to interrupt thread");
                            }
                        }
                    }
                    else if (TYPE_URL.equals(_crlType))
                    {
                        if(SYSTEM_LOG.isDebugEnabled())
                        {
                            SYSTEM_LOG.debug("URL CRL Policy");
                        }

                        // load CRLs from the URL
                        InterruptScheduler.Ticket ticket = scheduleLdapInterrupt();
                        // The download runs under the same timeout as LDAP queries, and the
                        // fetched CRLs become a fixed Collection store until the next rebuild.
                        try
                        {
                            Collection<? extends CRL> crlCollection = loadCRLsFromURL();
                            CollectionCertStoreParameters params = new CollectionCertStoreParameters(crlCollection);
                            _certStore = CertStore.getInstance("Collection", params);                           
                        }
                        finally
                        {
                            ticket.cancel();
                            if (Thread.interrupted())
                            {
                            }
                            else
                            {
                                SYSTEM_LOG.debug("Failed to interrupt thread");
                            }
                        }
                    }
                    else if(TYPE_CDP.equals(_crlType))
                    {
                        if(SYSTEM_LOG.isDebugEnabled())
                        {
                            SYSTEM_LOG.debug("CDP CRL Policy");
                        }
                        // The CDP store takes no settings from this policy, while the XKMS store
                        // below is given this policy so it can read the XKMS fields.
                        _certStore = new FsCertStore(new CdpCertStoreSpi(), new FsProvider(), "CdpCertStore", null);
                    }
                    else if(TYPE_XKMS.equals(_crlType))
                    {
                        if(SYSTEM_LOG.isDebugEnabled())
                        {
                            SYSTEM_LOG.debug("XKMS CRL Policy");
                        }
                        _certStore = new FsCertStore(new XkmsCertStoreSpi(this), new FsProvider(), "XkmsCertStore", null);
                    }
                    else
                    {
                        if(SYSTEM_LOG.isDebugEnabled())
                        {
                            SYSTEM_LOG.debug("LOCAL CRL Policy");
                        }
                        // load the CRL(s) from the uploaded file contents
                        Collection<? extends CRL> crlCollection = loadCRLsFromFileContents();
                        // With no uploaded bytes the collection is empty, which gives a store that
                        // returns no CRLs.
                        CollectionCertStoreParameters params = new CollectionCertStoreParameters(crlCollection);
                        _certStore = CertStore.getInstance("Collection", params);                        
                    }
                }
                catch (InvalidAlgorithmParameterException e)
                {
                    throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("CRL_COULD_NOT_ESTABLISH_CONNECTION_TO_CERTSTORE"), e);
                }
                catch (NoSuchAlgorithmException e)
                {
                    throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("CRL_COULD_NOT_ESTABLISH_CONNECTION_TO_CERTSTORE"), e);
                }
            }
            return _certStore;
        }

    }


    /**
     * Lists whatever the store returns for a null selector, without cache, database or date
     * checks. A CertStoreException is logged and yields an empty list; a failure to build the
     * store propagates.
     */
    public Collection<? extends CRL> getCRLsFromRepository()
            throws SecurityProcessingException
    {
        CertStore certStore = getCertStore();
        Collection<? extends CRL> crls = new ArrayList<CRL>();
        try
        {
            crls = certStore.getCRLs(null);
        }
        catch (CertStoreException e)
        {
            SYSTEM_LOG.error("CRL_COULD_NOT_RETRIEVE_CRLS_FROM_CERTSTORE", e);
        }
        return crls;
    }

    /**
     * Parse errors of any kind are wrapped, so getCertStore surfaces them as
     * SecurityProcessingException.
     */
    private Collection<? extends CRL> loadCRLsFromFileContents()
            throws SecurityProcessingException
    {
        try
        {          
            return getCrlCollection(_crlFileContents);         

        }
        catch (Exception e)
        {
            throw new SecurityProcessingException(e);
        }
    }

    /**
     * Returns a collection of CRL from crl byte information passed as argument
     * 
     * @param crlBytes
     * @return Collection of CRLs
     * @throws CertificateException
     * @throws CRLException
     */
    private Collection<? extends CRL> getCrlCollection(byte[] crlBytes) throws CertificateException, CRLException
    {
        Collection<? extends CRL> crlCollection;
        // Null or empty input yields an empty list instead of a parse error.
        if(crlBytes == null || crlBytes.length <= 0)
        {
            crlCollection = new ArrayList<CRL>();
        }
        else
        {
            crlCollection = CertificateUtils.parseCrlCollection(crlBytes); 
        }
        return crlCollection;
    }

    
    /**
     * Fetches raw bytes from _url and parses them as CRLs; nothing is cached here, so each call
     * downloads again.
     */
    private Collection<? extends CRL> loadCRLsFromURL()
            throws SecurityProcessingException
    {
        try
        {
            byte[] crlBytes;
            URI uri = new URI(_url);
            String scheme = uri.getScheme();
            // Any scheme starting with "ldap" goes to LdapCrlLoader and everything else to
            // WebUtils. Any failure, including a URL without a scheme, is wrapped in
            // SecurityProcessingException.
            if(scheme.toLowerCase().startsWith("ldap"))
            {
                crlBytes = LdapCrlLoader.loadCrlBytes(_url);
            }
            else
            {
                crlBytes = WebUtils.getBytesFromURL(_url, null, null, null);
            }
           
            return  getCrlCollection(crlBytes);
           
        }
        catch (Exception e)
        {
            throw new SecurityProcessingException(e);
        }
    }

    /**
     * Accepts only the five type strings, compared case-sensitively. Once the current type is cdp
     * the policy cannot be switched to another type, though switching into cdp from another type
     * is allowed.
     */
    private void validateCRLPolicyType(String crlPolicyType)
            throws ValidationException
    {
        if (StringUtils.isBlank(crlPolicyType))
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CRL_TYPE_EMPTY"));
        }
        if (!TYPE_LOCAL.equals(crlPolicyType) && !TYPE_LDAP.equals(crlPolicyType) && !TYPE_URL.equals(crlPolicyType) && !TYPE_CDP.equals(crlPolicyType) && !TYPE_XKMS.equals(crlPolicyType))
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CRL_TYPE_INVALID", crlPolicyType));
        }
        if(TYPE_CDP.equals(_crlType) && !TYPE_CDP.equals(crlPolicyType))
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CRL_ATTEMPT_TO_CHANGE_DEFAULT_TYPE"));
        }
    }

    /**
     * The setter trims to null first, so whitespace-only input is reported as an empty host.
     */
    private static void validateLdapServer(String ldapServer)
            throws ValidationException
    {
        if (StringUtils.isBlank(ldapServer))
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CRL_LDAP_HOSTNAME_EMPTY"));
        }

        if (!AddressValidator.isHostOrAddress(ldapServer))
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CRL_INVALID_HOSTNAME", ldapServer));
        }
    }

    private static void validateLdapServerPort(int ldapServerPort)
            throws ValidationException
    {
        if (!AddressValidator.isValidPort(ldapServerPort))
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CRL_INVALID_PORT", ldapServerPort));
        }
    }

    /**
     * The protocol check is a prefix test, so http, https and ftp all pass. Other schemes, and
     * strings that java.net.URL cannot parse, are rejected.
     */
    private static void validateUrl(String url)
            throws ValidationException
    {
        if (StringUtils.isBlank(url))
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CRL_URL_EMPTY"));
        }
        try
        {
            URL crlLoc = new URL(url);
            String protocol = crlLoc.getProtocol();
            if (!protocol.startsWith("http") && !protocol.startsWith("ftp"))
            {
                throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CRL_UNKNOWN_PROTOCOL", protocol));
            }
        }
        catch (MalformedURLException e)
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CRL_INVALID_URL", url));
        }
    }

    /**
     * The range is 0 to 86400 inclusive. A value of 0 makes cacheCrl skip caching when expiration
     * is off, since the product is then zero.
     */
    private static void validateLdapCacheTime(int ldapCacheTime)
            throws ValidationException
    {
        if (ldapCacheTime < 0 || ldapCacheTime > MAX_CACHE_TIMEOUT_SECONDS)
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CRL_INVALID_CACHE_TIMEOUT"));
        }
    }

    /**
     * The multiplier is a unit in seconds: 1, 60, 3600 or 86400. Any other value, including 0, is
     * rejected. The check is shared by the cache, stale and future settings.
     */
    private static void validateMultiplier(int multiplier)
            throws ValidationException
    {
        int minute = (int) TimeUnit.MINUTES.toSeconds(1);
        int hour = (int) TimeUnit.HOURS.toSeconds(1);
        int day = (int) TimeUnit.DAYS.toSeconds(1);
        if(multiplier != 1 && multiplier != minute && multiplier != hour && multiplier != day)
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CRL_INVALID_MULTIPLIER"));
        }
    }

    /**
     * The bound is 0 to 7,776,000. The multiplier is applied later in checkIssuerDate, so this
     * caps only the limit itself.
     */
    private static void validateStaleLimit(int staleLimit)
    throws ValidationException
    {
        if (staleLimit < 0 || staleLimit > MAX_STALE_LIMIT_SECONDS)
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CRL_INVALID_STALE_LIMIT"));
        }
    }

    private static void validateFutureLimit(int futureLimit)
    throws ValidationException
    {
        if (futureLimit < 0 || futureLimit > MAX_FUTURE_LIMIT_SECONDS)
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CRL_INVALID_FUTURE_LIMIT"));
        }
    }

    /**
     * Rejects null or empty bytes, then parses them. In FIPS mode every X.509 CRL found is also
     * checked by PKIKeyStoreUtils.validateCrl.
     */
    private static void validateCRLFileContents(byte[] CRLFileContents)
            throws ValidationException
    {
        if (CRLFileContents == null || CRLFileContents.length == 0)
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CRL_NULL_FILE"));
        }
        try
        {
            Collection<? extends CRL> crls = CertificateUtils.parseCrlCollection(CRLFileContents);
            // in FIPS mode every X509 CRL must pass the PKI check
            if (FipsManager.getInstance().isFipsMode())
            {
                try
                {
                    for(CRL crl : crls)
                    {
                        if(crl instanceof X509CRL)
                        {
                            X509CRL x509Crl = (X509CRL)crl;
                            PKIKeyStoreUtils.validateCrl(x509Crl);
                        }
                    }
                }
                catch (CertificateException e)
                {
                    CertificateException e1 = new CertificateException(
                            ResourceBundleWrapper.LOGGING.getString("CRL_ERROR_IMPORT", e.getMessage()));
                    throw new ValidationException(e1.getMessage(), e1);
                }
            }
        }
        catch (ValidationException e)
        {
            // Rethrown as is so the FIPS import message is not replaced by the generic format
            // error below.
            throw e;
        }
        catch (Exception e)
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CRL_INVALID_CRL_FILE_FORMAT"), e);
        }

    }

    public String getCRLPolicyType()
    {
        return _crlType;
    }

    public String getLDAPServer()
    {
        return _ldapServer;
    }

    public int getLDAPServerPort()
    {
        return _ldapServerPort;
    }

    public String getUrl()
    {
        return _url;
    }

    public int getLDAPCacheTime()
    {
        return _ldapCacheTime;
    }

    public int getMultiplier()
    {
        return _multiplier;
    }

    public boolean isUseExpiration()
    {
        return _useExpiration;
    }

    public boolean isCacheRefresh()
    {
        return _cacheRefresh;
    }

    public boolean isUseDatabase()
    {
        return _useDatabase;
    }

    public boolean isAllowStaleCrls()
    {
        return _allowStaleCrls;
    }

    public int getStaleLimit()
    {
        return _staleLimitSeconds;
    }

    public int getStaleMultiplier()
    {
        return _staleMultiplier;
    }

    public boolean isAllowFutureCrls()
    {
        return _allowFutureCrls;
    }

    public int getFutureLimit()
    {
        return _futureLimitSeconds;
    }

    public int getFutureMultiplier()
    {
        return _futureMultiplier;
    }

    public byte[] getCRLFileContents()
    {
        return _crlFileContents;
    }

    @DependsOn(type=AbstractNetworkPolicy.class, methodName="isXkmsType")
    public String getXkmsRemotePolicy()
    {
        return _xkmsRemotePolicy;
    }

    public String getXkmsRemotePath()
    {
        return _xkmsRemotePath;
    }

    public boolean isXkmsSignatureRequired()
    {
        return _xkmsSignatureRequired;
    }

    @DependsOn(type=VerificationPolicy.class, methodName="isXkmsVerificationPolicyRequired")
    public String getXkmsVerificationPolicy()
    {
        return _xkmsVerificationPolicy;
    }

    public boolean isXkmsSign()
    {
        return _xkmsSign;
    }

    @DependsOn(type=SignaturePolicy.class, methodName="isXkmsSignaturePolicyRequired")
    public String getXkmsSignaturePolicy()
    {
        return _xkmsSignaturePolicy;
    }

    @DependsOn(type=DatabasePolicy.class, methodName="isUseRemoteDatabase")
    public String getDatabasePolicy()
    {
        return _databasePolicy;
    }

    /**
     * Validation runs before the assignment, so a rejected type leaves the old type, store and
     * cache untouched.
     */
    public void setCRLPolicyType(String crlPolicyType)
            throws ValidationException
    {
        validateCRLPolicyType(crlPolicyType);
        _crlType = crlPolicyType;
        resetCertStore();
    }

    public void setLDAPServer(String ldapServer)
            throws ValidationException
    {
        // Trimmed first so surrounding spaces are not stored and whitespace-only input fails as
        // empty.
        ldapServer = StringUtils.trimToNull(ldapServer);
        validateLdapServer(ldapServer);
        _ldapServer = ldapServer;
        resetCertStore();
    }

    public void setLDAPServerPort(int ldapServerPort)
            throws ValidationException
    {
        validateLdapServerPort(ldapServerPort);
        _ldapServerPort = ldapServerPort;
        resetCertStore();
    }

    public void setUrl(String url)
            throws ValidationException
    {
        url = StringUtils.trimToNull(url);
        validateUrl(url);
        _url = url;
        resetCertStore();
    }

    public void setLDAPCacheTime(int ldapCacheTime)
            throws ValidationException
    {
        validateLdapCacheTime(ldapCacheTime);
        _ldapCacheTime = ldapCacheTime;
        updateCache();
    }

    public void setMultiplier(int multiplier)
            throws ValidationException
    {
        validateMultiplier(multiplier);
        _multiplier = multiplier;
        updateCache();
    }

    public void setUseExpiration(boolean useExpiration)
    {
        _useExpiration = useExpiration;
        updateCache();
    }

    /**
     * Pushes the default expiry into the policy's own cache, then drops the store and cached CRLs.
     * With expiration on, the default is a fixed 300 s, because per-entry expiry comes from
     * nextUpdate in cacheCrl. Otherwise it is cache time times multiplier, for example 10 × 60 =
     * 600 s.
     */
    private void updateCache()
    {
        if(isUseExpiration())
        {
            ownCache().setCacheTime(DEFAULT_LDAP_CACHE_TIME_SECONDS);
        }
        else
        {
            ownCache().setCacheTime(getLDAPCacheTime() * getMultiplier());
        }
        resetCertStore();
    }

    /**
     * Updates only the flag; cached entries and the store stay in place.
     */
    public void setCacheRefresh(boolean cacheRefresh)
    {
        _cacheRefresh = cacheRefresh;
        ownCache().setCacheRefresh(cacheRefresh);
    }

    /**
     * Neither this nor setDatabasePolicy resets the store or cache; new database settings take
     * effect at the next lookup that reaches the database.
     */
    public void setUseDatabase(boolean useDatabase)
    {
        _useDatabase = useDatabase;
    }

    /**
     * The stale and future settings are read only in checkIssuerDate, yet changing them still
     * empties the cache and store.
     */
    public void setAllowStaleCrls(boolean allowStaleCrls)
    {
        _allowStaleCrls = allowStaleCrls;
        resetCertStore();
    }

    public void setStaleLimit(int limit)
            throws ValidationException
    {
        validateStaleLimit(limit);
        _staleLimitSeconds = limit;
        resetCertStore();
    }

    public void setStaleMultiplier(int multiplier)
            throws ValidationException
    {
        validateMultiplier(multiplier);
        _staleMultiplier = multiplier;
        resetCertStore();
    }

    public void setAllowFutureCrls(boolean allowFutureCrls)
    {
        _allowFutureCrls = allowFutureCrls;
        resetCertStore();
    }

    public void setFutureLimit(int limit)
            throws ValidationException
    {
        validateFutureLimit(limit);
        _futureLimitSeconds = limit;
        resetCertStore();
    }

    public void setFutureMultiplier(int multiplier)
            throws ValidationException
    {
        validateMultiplier(multiplier);
        _futureMultiplier = multiplier;
        resetCertStore();
    }

    /**
     * Validation parses the bytes once, and getCertStore parses them again when the store is
     * rebuilt. The array is kept by reference.
     */
    public void setCRLFileContents(byte[] CRLFileContents)
            throws ValidationException
    {
        validateCRLFileContents(CRLFileContents);
        _crlFileContents = CRLFileContents;
        resetCertStore();
    }

    /**
     * Since the CRL file byte array can be fairly large, and is not typically displayed, we only
     * display the MD5 checksum of the file instead of the actual file byte
     * contents.
     * 
     * @return the hex encoded MD5 checksum, or an empty string if there are no contents
     */
    public String getCRLFileContentsMD5Sum()
    {
        String md5Sum = "";
        if (_crlFileContents != null && _crlFileContents.length > 0)
        {
            try
            {
                // Every Java platform must provide MD5, so the catch below is not expected to run;
                // if it did, the empty string would be returned.
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] md5 = md.digest(_crlFileContents);
                md5Sum = HexCodec.encode(md5);
            }
            catch (NoSuchAlgorithmException e)
            {
                // ignore
            }
        }
        return md5Sum;
    }

    /**
     * Each XKMS setter resets the store so that getCertStore builds a new XKMS store with the
     * current settings on next use.
     */
    public void setXkmsRemotePolicy(String xkmsRemotePolicy)
    {
        _xkmsRemotePolicy = xkmsRemotePolicy;
        resetCertStore();
    }

    public void setXkmsRemotePath(String xkmsRemotePath)
    {
        _xkmsRemotePath = xkmsRemotePath;
        resetCertStore();
    }

    public void setXkmsSignatureRequired(boolean xkmsSignatureRequired)
    {
        _xkmsSignatureRequired = xkmsSignatureRequired;
        resetCertStore();
    }

    public void setXkmsVerificationPolicy(String xkmsVerificationPolicy)
    {
        _xkmsVerificationPolicy = xkmsVerificationPolicy;
        resetCertStore();
    }

    public void setXkmsSign(boolean xkmsSign)
    {
        _xkmsSign = xkmsSign;
        resetCertStore();
    }

    public void setXkmsSignaturePolicy(String xkmsSignaturePolicy)
    {
        _xkmsSignaturePolicy = xkmsSignaturePolicy;
        resetCertStore();
    }

    public void setDatabasePolicy(String databasePolicy)
    {
        _databasePolicy = databasePolicy;
    }

    /**
     * Schedules an interrupt of the calling thread after LDAP_QUERY_TIMEOUT_SECONDS. Every caller
     * cancels the ticket in a finally block and then clears the interrupt flag.
     */
    private static InterruptScheduler.Ticket scheduleLdapInterrupt()
    {
        return InterruptScheduler.schedule(Thread.currentThread(), LDAP_QUERY_TIMEOUT_SECONDS);
    }

    public int getType()
    {
        return 0;
    }

    /**
     * Overridden only to add XmlTransient, which keeps the names out of XML binding of this
     * object.
     */
    @XmlTransient
    @Override
    public String getReferenceName()
    {
        return super.getReferenceName();
    }

    @XmlTransient
    @Override
    public String getDisplayName()
    {
        return super.getDisplayName();
    }

    /**
     * Picks a message by type. A local policy with no uploaded bytes and the cdp type both fall
     * through to the message used for a null type.
     */
    @Override
    public String toString()
    {
        String output;
        if (_crlType == null)
        {
            output = ResourceBundleWrapper.LOGGING.getString("CRL_NULL_TOSTRING");
        }
        else if (TYPE_LOCAL.equals(_crlType) && _crlFileContents != null)
        {
            output = ResourceBundleWrapper.LOGGING.getString("CRL_LOCAL_TOSTRING", new Object[] {getReferenceName(),
                    _crlType, getCRLFileContentsMD5Sum()});
        }
        else if (TYPE_LDAP.equals(_crlType))
        {
            output = ResourceBundleWrapper.LOGGING.getString("CRL_LDAP_TOSTRING", new Object[] {getReferenceName(),
                    _crlType, _ldapServer, _ldapServerPort, getLdapCacheTimeDisplay()});
        }
        else if (TYPE_URL.equals(_crlType))
        {
            output = ResourceBundleWrapper.LOGGING.getString("CRL_URL_TOSTRING", new Object[] {getReferenceName(),
                    _crlType, _url, getLdapCacheTimeDisplay()});
        }
        else if (TYPE_XKMS.equals(_crlType))
        {
            output = ResourceBundleWrapper.LOGGING.getString("CRL_XKMS_TOSTRING", new Object[] {getReferenceName(),
                    _crlType, _xkmsRemotePolicy, _xkmsRemotePath, _xkmsSign, _xkmsSignaturePolicy,
                    _xkmsSignatureRequired, _xkmsVerificationPolicy, getLdapCacheTimeDisplay()});
        }
        else
        {
            output = ResourceBundleWrapper.LOGGING.getString("CRL_NULL_TOSTRING");
        }
        return output;
    }

    /**
     * Shows the raw cache time without the multiplier, and shows zero as disabled.
     */
    private String getLdapCacheTimeDisplay()
    {
        String display;
        if (_ldapCacheTime > 0)
        {
            display = ResourceBundleWrapper.LOGGING.getString("CRL_TIME_IN_SECONDS", Integer.valueOf(_ldapCacheTime));
        }
        else
        {
            display = ResourceBundleWrapper.LOGGING.getString("CRL_CACHE_DISABLED");
        }
        return display;
    }

    /**
     * Adds the type and the settings of that type, then for non-local types the cache and database
     * settings, then the stale and future allowances. Keys and values come from the logging
     * resource bundle.
     */
    @Override
    public Map<String, String> getDisplayParameterMap()
    {
        Map<String, String> map = super.getDisplayParameterMap();
        int type;
        // Any type not listed, including xkms, maps to the XKMS choice index.
        switch(_crlType)
        {
            case CRLPolicy.TYPE_LDAP:
                type = CRL_TYPE_CHOICE_LDAP;
                break;
            case CRLPolicy.TYPE_URL:
                type = CRL_TYPE_CHOICE_URL;
                break;
            case CRLPolicy.TYPE_LOCAL:
                type = CRL_TYPE_CHOICE_LOCAL;
                break;
            case CRLPolicy.TYPE_CDP:
                type = CRL_TYPE_CHOICE_CDP;
                break;
            default:
                type = CRL_TYPE_CHOICE_XKMS;
                break;
        }
        map.put(ResourceBundleWrapper.LOGGING.getString("CRL_TYPE"),
                 ResourceBundleWrapper.LOGGING.getString("CRL_TYPE_CHOICE",Integer.valueOf(type)));
        switch(_crlType)
        {
            case CRLPolicy.TYPE_LDAP:
                map.put(ResourceBundleWrapper.LOGGING.getString("CRL_LDAP_SERVER"), _ldapServer);
                map.put(ResourceBundleWrapper.LOGGING.getString("CRL_LDAP_SERVER_PORT"), Integer.toString(_ldapServerPort));
                break;
            case CRLPolicy.TYPE_URL:
                map.put(ResourceBundleWrapper.LOGGING.getString("CRL_URL"), _url);
                break;
            case CRLPolicy.TYPE_LOCAL:
                map.put(ResourceBundleWrapper.LOGGING.getString("CRL_FILE_MD5_SUM"), getCRLFileContentsMD5Sum());
                break;
            // The XKMS case has no break and falls into default, which adds nothing more.
            case CRLPolicy.TYPE_XKMS:
                getXkmsDisplayParameterMap(map);
            default:
                break;
        }
        if(!TYPE_LOCAL.equals(_crlType))
        {
            map.put(ResourceBundleWrapper.LOGGING.getString("CRL_USE_EXPIRATION"), LogUtils.yesNo(_useExpiration));
            String cacheTime = ResourceBundleWrapper.LOGGING.getString("CRL_CACHE_TIMEOUT_VALUE", new Object[] {_ldapCacheTime,_multiplier});
            map.put(ResourceBundleWrapper.LOGGING.getString("CRL_CACHE_TIMEOUT"), cacheTime);
            map.put(ResourceBundleWrapper.LOGGING.getString("CRL_CACHE_REFRESH"), LogUtils.yesNo(_cacheRefresh));

            map.put(ResourceBundleWrapper.LOGGING.getString("CRL_USE_DATABASE"), LogUtils.yesNo(_useDatabase));
            // Shows the database policy's display name when the manager knows the policy,
            // otherwise the stored reference name; a null name is shown as empty.
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            String databasePolicyName = getDatabasePolicy();
            DatabasePolicy databasePolicy = databaseManager.getDatabasePolicy(databasePolicyName);
            if(databasePolicy != null)
            {
                databasePolicyName = databasePolicy.getDisplayName();
            }
            if(_useDatabase)
            {
                if(databasePolicyName == null)
                {
                    databasePolicyName = "";
                }
                map.put(ResourceBundleWrapper.LOGGING.getString("CRL_DATABASE_POLICY"), databasePolicyName);
            }
        }
        map.put(ResourceBundleWrapper.LOGGING.getString("CRL_ALLOW_STALE_CRLS"), LogUtils.yesNo(_allowStaleCrls));
        if(_allowStaleCrls)
        {
            String staleLimit = ResourceBundleWrapper.LOGGING.getString("CRL_STALE_LIMIT_VALUE", new Object[] {_staleLimitSeconds,_staleMultiplier});
            map.put(ResourceBundleWrapper.LOGGING.getString("CRL_STALE_LIMIT"), staleLimit);
        }
        map.put(ResourceBundleWrapper.LOGGING.getString("CRL_ALLOW_FUTURE_CRLS"), LogUtils.yesNo(_allowFutureCrls));
        if(_allowFutureCrls)
        {
            String futureLimit = ResourceBundleWrapper.LOGGING.getString("CRL_FUTURE_LIMIT_VALUE", new Object[] {_futureLimitSeconds,_futureMultiplier});
            map.put(ResourceBundleWrapper.LOGGING.getString("CRL_FUTURE_LIMIT"), futureLimit);
        }
        return map;
    }

    private void getXkmsDisplayParameterMap(Map<String, String> map)
    {
        map.put(ResourceBundleWrapper.LOGGING.getString("CRL_XKMS_REMOTE_POLICY"), _xkmsRemotePolicy);
        map.put(ResourceBundleWrapper.LOGGING.getString("CRL_XKMS_REMOTE_PATH"), _xkmsRemotePath);
        map.put(ResourceBundleWrapper.LOGGING.getString("CRL_XKMS_SIGN"), LogUtils.yesNo(_xkmsSign));        
        if(_xkmsSign)
        {
            map.put(ResourceBundleWrapper.LOGGING.getString("CRL_XKMS_SIG_POLICY"), _xkmsSignaturePolicy);
        }
        map.put(ResourceBundleWrapper.LOGGING.getString("CRL_XKMS_SIG_REQUIRED"), LogUtils.yesNo(_xkmsSignatureRequired));
        if(_xkmsSignatureRequired)
        {
            map.put(ResourceBundleWrapper.LOGGING.getString("CRL_XKMS_VER_POLICY"), _xkmsVerificationPolicy);
        }
    }

    /**
     * True only for the xkms type with a signature required on responses.
     */
    public boolean isXkmsVerificationPolicyRequired()
    {
        return isXkmsType() && isXkmsSignatureRequired();
    }

    public boolean isXkmsSignaturePolicyRequired()
    {
        return isXkmsType() && isXkmsSign();
    }

    /**
     * The local type never uses the remote database, whatever _useDatabase says.
     */
    public boolean isUseRemoteDatabase()
    {
        return _useDatabase && !TYPE_LOCAL.equals(_crlType);
    }

    public boolean isXkmsType()
    {
        return TYPE_XKMS.equals(_crlType);
    }

    /**
     * The uploaded bytes are copied so the clone cannot alter the original's array. The cache
     * reference stays shared until ownCache gives the clone its own.
     */
    @Override
    public CRLPolicy clone()
    {
        CRLPolicy newP = (CRLPolicy)super.clone();
        if (_crlFileContents != null)
        {
            newP._crlFileContents = _crlFileContents.clone();
        }

        return newP;
    }

    /**
     * Expiring cache of CRL entries keyed by dnsUrisSaml. As a non-static inner class it is bound
     * to the policy that created it, which isOwnedBy compares against. Its cacheTime is the
     * default expiry and also the one reused when refreshed entries are put back.
     */
    private final class CrlCache extends ExpiringCache<String, CrlCacheEntry>
    {
        private boolean cacheRefresh;
        private int cacheTime = DEFAULT_LDAP_CACHE_TIME_SECONDS;

        private CrlCache()
        {
            super("crl", CRL_SIZE);
            setExpirationSeconds(cacheTime);
        }

        /**
         * Overrides eviction. With refresh on and a policy of this name registered in CRLManager,
         * it reloads the entry's CRLs through that policy's lookup with database false, which
         * bypasses the memory cache and forces a new fetch. The old entry is put back if the cache
         * still holds that same object afterwards or if the reload threw, which keeps revocation
         * data available while the source is unreachable. Otherwise the entry is evicted through
         * the base class.
         */
        @Override
        protected void evictEntry(ExpiringCache.CacheEntry<String, CrlCacheEntry> entry)
        {
            String dnsUrisSaml = entry.getKey();
            CrlCacheEntry crailCacheEntry = entry.getValue();

            X509Certificate certificate = crailCacheEntry.getSubjectCertificate();
            X509Certificate issuer = crailCacheEntry.getIssuerCertificate();
            String distributionPoint = crailCacheEntry.getDistributionPoint();

            CRLManager cm = CRLManager.getInstance();
            // The policy is found by name, so the reload uses whichever instance CRLManager
            // currently holds, which may not be the one that owns this cache.
            CRLPolicy cp = cm.findCRLPolicy(CRLPolicy.this.getReferenceName());

            String[] args = null;
            boolean logging = SYSTEM_LOG.isInfoEnabled();
            if (logging)
            {
                String subjectDn = CertificateUtils.principalToString(issuer.getSubjectX500Principal());
                args = new String[]{subjectDn, dnsUrisSaml};
            }

            // with refresh enabled, an expiring entry is reloaded instead of dropped
            if (cp != null && cacheRefresh)
            {
                if (logging)
                {
                    SYSTEM_LOG.info("CRL_CACHE_REFRESHING", args);
                }

                try
                {
                    // A new Date makes the reload date-check against the current time, and a
                    // successful fetch replaces the cache entry through storeCrls.
                    cp.getCRLs(certificate, issuer, dnsUrisSaml, distributionPoint, new Date(), false, ProcessState.DEFAULT);

                    CrlCacheEntry currentEntry = get(dnsUrisSaml);
                    // Identity comparison: the same object still being present means the reload
                    // stored nothing new, for example because the fetch failed or every CRL was
                    // filtered out.
                    if (currentEntry == crailCacheEntry)
                    {
                        putWithExpiry(dnsUrisSaml, crailCacheEntry, cacheTime);
                    }
                }
                catch (Exception e)
                {
                    if (logging)
                    {
                        SYSTEM_LOG.info("CRL_ERROR_REFRESHING", args, e);
                    }
                    try
                    {
                        // Any reload error keeps the old entry; a LowMemoryException while putting
                        // it back is ignored.
                        putWithExpiry(dnsUrisSaml, crailCacheEntry, cacheTime);
                    }
                    catch (LowMemoryException lme)
                    {

                    }
                }
            }
            else
            {
                if (logging)
                {
                    SYSTEM_LOG.info("CRL_CACHE_EXPIRING", args);
                }

                super.evictEntry(entry);
            }
        }

        @Override
        public boolean shouldEvictExpired()
        {
            return !cacheRefresh;
        }

        public void setCacheRefresh(boolean cacheRefresh)
        {
            this.cacheRefresh = cacheRefresh;
        }

        private boolean isOwnedBy(CRLPolicy policy)
        {
            return CRLPolicy.this == policy;
        }

        /**
         * Stores the time used for refresh re-puts and applies it as the base cache's default
         * expiry.
         */
        public void setCacheTime(int cacheTime)
        {
            this.cacheTime = cacheTime;
            setExpirationSeconds(this.cacheTime);
        }
    }

}
