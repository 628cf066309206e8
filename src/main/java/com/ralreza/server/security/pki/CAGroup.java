/*
 * Holds the configuration of a group of trusted CA certificates, referenced by name, together with
 * CRL policy references and OCSP settings: caching, an override URI, request signing, response
 * verification and an HTTP proxy. Each group owns its own OCSP response cache. Per-certificate CDP
 * or OCSP override URIs are resolved through a list of the group's certificates that have an
 * override; the list is built lazily, guarded by a lock, and reset whenever the certificate
 * references are replaced. getDisplayParameterMap turns the settings into localized label and
 * value pairs. clone copies the collections and gives the copy its own lock.
 */
package com.ralreza.server.security.pki;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.server.listener.ProxyPolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyOperation;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.crl.CRLManager;
import com.ralreza.server.security.crl.CRLPolicy;
import com.ralreza.util.ArrayUtils;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.bouncycastle.cert.ocsp.OCSPResp;

@TaskLink(url=CAGroup.LINK_URL)
@ListLink(url=CAGroup.LIST_LINK_URL)
@ObjectType(displayKey = "CAG_TYPE")
@TaskIcon(file = "caGroup.png")
@XmlRootElement(name = "signerGroup")
@XmlType(name="")
@PolicyAccess(resourceName = "signerGroups",	operations = {
	PolicyOperation.GET_POLICY_LIST,
	PolicyOperation.REMOVE_POLICY})
@XmlAccessorType(XmlAccessType.NONE)
public final class CAGroup extends AbstractManagedObject {
	
	// The %s placeholder is filled with the group name.
	public static final String LINK_URL = "/showSignerGroup.do?name=%s";
	public static final String LIST_LINK_URL = "/showSignerGroupList.do";
	
	private static final int DEFAULT_OCSP_CACHE_TIME_MINUTES = 5;
	// One day, 86400 seconds, applied by the constructor as the cache expiration.
	public static final long MAX_OCSP_CACHE_TIMEOUT_SECONDS = TimeUnit.DAYS.toSeconds(1);
	// Upper bound on the number of entries in the OCSP response cache.
	private static final int MAX_OCSP_CACHE_SIZE = 100000;
	
	// Shared empty array returned when no references are set, so getters never return null.
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	/** Mapping references */
	private Set<String> _certificateReferenceNames = new LinkedHashSet<String>();
	// Setters and getters copy this array, so callers cannot change the stored references through
	// an array they hold.
	private String[] _crlPolicyReferenceNames = EMPTY_STRING_ARRAY;	

	/** OCSP Attributes */
	private boolean _ocspEnabled;
	private boolean _useOcspTimeout;
	private boolean _useOcspExpiration;
	
	// Default to DEFAULT_OCSP_CACHE_TIME_MINUTES minutes.
	private int _ocspCacheTimeout = DEFAULT_OCSP_CACHE_TIME_MINUTES;
	// Defaults to 60, the number of seconds in one minute; it is shown next to the cache timeout
	// in the display map.
	private int _ocspMultiplier = (int) TimeUnit.MINUTES.toSeconds(1);
	// One cache per group, named "ocsp" and holding at most 100000 responses keyed by string.
	private final ExpiringCache<String, OCSPResp> _ocspCache = 
			new ExpiringCache<String, OCSPResp>("ocsp", MAX_OCSP_CACHE_SIZE, 1L);
	
	// Override
	private boolean _ocspOverride;
	private String _ocspUri;
	
	// Message Signature
	private boolean _ocspSign;
	private String _ocspSignaturePolicy;
	
	// Message Verification
	private boolean _ocspVerify;
	private String _ocspVerificationPolicy;
	
	/** Whether the accepted issuers are sent. */
	private boolean _sendAcceptedIssuers = true;
	
	// HTTP Proxy policy
	private boolean _ocspHttpProxyEnabled;
	private String _ocspHttpProxyPolicy;

	// Lazily loaded certificates with an OCSP or CDP override, guarded by _lock
	private List<FSTrustedX509Certificate> _certList;
	// The lock guards only _certList; clone replaces it so that copies never share a lock.
	private Object _lock = new Object();

	// Sets the cache expiration to one day (86400 seconds).
	public CAGroup() {
		// set the default expiration ocsp cache timeout
		_ocspCache.setExpirationSeconds((int)MAX_OCSP_CACHE_TIMEOUT_SECONDS);
	}
	
	// Uses the name as both the reference name and the display name and marks the object for
	// saving; a ValidationException is rethrown unchecked.
	@Deprecated
	public void setAlias(String name) {
		try {
			setReferenceName(name);
			setDisplayName(name);
			setMarkedToBeSaved(true);
		} catch (ValidationException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	
	/* ---------------------------*
	 *    Certificate groups      *
	 *--------------------------- */

    @DependsOn(type=FSTrustedX509Certificate.class, dependencyType=DependencyType.STRONG)
    public String[] getFSTrustedX509CertificateReferenceNames() {
		if (_certificateReferenceNames == null) {
			return EMPTY_STRING_ARRAY;
		}
		// Returns a new array in insertion order, because the backing set is a LinkedHashSet.
		return _certificateReferenceNames.toArray(new String[0]);
	}

	// Replacing the references drops the cached override list, so the next URI lookup rebuilds it
	// from the new names.
	public void setFSTrustedX509CertificateReferenceNames(String[] certificateNames) {
		_certificateReferenceNames = ArrayUtils.toSet(certificateNames);
		synchronized (_lock) {
			_certList = null;
		}
	}

	// Unlike the plain setter, this also marks the object to be saved.
	@Deprecated
	public void setFSTrustedX509CertificateAliases(String[] certificateNames) {
		setFSTrustedX509CertificateReferenceNames(certificateNames);
		setMarkedToBeSaved(true);
	}
	
	/* -------------------*
	 *     CRL Policy     *
	 *------------------- */
	
	@DependsOn(type=CRLPolicy.class)
	public String[] getCRLPolicyReferenceNames() {
		if (_crlPolicyReferenceNames == null) {
			return EMPTY_STRING_ARRAY;
		}
		return _crlPolicyReferenceNames.clone();
	}
	
	public void setCRLPolicyReferenceNames(String[] CRLPolicyReferenceNames) {
		// A null argument throws NullPointerException from clone().
		_crlPolicyReferenceNames = CRLPolicyReferenceNames.clone();
	}
	
	@Deprecated
	public void setCRLPolicyAliases(String[] policyNames) {
		setCRLPolicyReferenceNames(policyNames);
		setMarkedToBeSaved(true);
	}
	
	/* ----------------------------*
	 *      OCSP and AIA OCSP      *
	 *---------------------------- */
	
	public boolean isOcspEnabled() {
		return _ocspEnabled;
	}
	
	public void setOcspEnabled(boolean ocspEnabled) {
		this._ocspEnabled = ocspEnabled;
	}
	
	public boolean isUseOcspTimeout() {
		return _useOcspTimeout;
	}
	
	public void setUseOcspTimeout(boolean useOcspTimeout) {
		_useOcspTimeout = useOcspTimeout;
	}
	
	public int getOcspCacheTimeout() {
		return _ocspCacheTimeout;
	}
	
	public void setOcspCacheTimeout(int ocspCacheTimeout) {
		this._ocspCacheTimeout = ocspCacheTimeout;
	}

	public int getOcspMultiplier() {
		return _ocspMultiplier;
	}
	
	public void setOcspMultiplier(int ocspMultiplier) {
		_ocspMultiplier = ocspMultiplier;
	}
	
	public boolean isUseOcspExpiration() {
		return _useOcspExpiration;
	}

	public void setUseOcspExpiration(boolean useOcspExpiration) {
		_useOcspExpiration = useOcspExpiration;
	}

	public boolean isOcspOverride() {
		return _ocspOverride;
	}
	
	public void setOcspOverride(boolean ocspOverride) {
		this._ocspOverride = ocspOverride;
	}
	
	public String getOcspUri()
	{
		return _ocspUri;
	}
	
	public void setOcspUri(String ocspUri) {
		this._ocspUri = ocspUri;
	}
	
	public boolean isOcspHttpProxyEnabled() {
		return _ocspHttpProxyEnabled;
	}
	
	public void setOcspHttpProxyEnabled(boolean ocspHttpProxyEnabled) {
		this._ocspHttpProxyEnabled = ocspHttpProxyEnabled;
	}

	@DependsOn(type=ProxyPolicy.class, methodName="isOcspHttpProxyEnabled")
	public String getOcspHttpProxyPolicy() {
		return _ocspHttpProxyPolicy;
	}

	public void setOcspHttpProxyPolicy(String ocspHttpProxyPolicy) {
		this._ocspHttpProxyPolicy = ocspHttpProxyPolicy;
	}
	
	public boolean isOcspSign() {
		return _ocspSign;
	}

	public void setOcspSign(boolean ocspSign) {
		this._ocspSign = ocspSign;
	}
	
	@DependsOn(type=SignaturePolicy.class, methodName="isOcspSign")
	public String getOcspSignaturePolicy() {
		return _ocspSignaturePolicy;
	}

	public void setOcspSignaturePolicy(String ocspSignaturePolicy) {
		this._ocspSignaturePolicy = ocspSignaturePolicy;
	}
	
	public boolean isOcspVerify() {
		return _ocspVerify;
	}

	public void setOcspVerify(boolean ocspVerify) {
		this._ocspVerify = ocspVerify;
	}

	@DependsOn(type=VerificationPolicy.class, methodName="isOcspVerify")
	public String getOcspVerificationPolicy() {
		return _ocspVerificationPolicy;
	}

	public void setOcspVerificationPolicy(String ocspVerificationPolicy) {
		this._ocspVerificationPolicy = ocspVerificationPolicy;
	}
	
	// Exact match on a reference name; display names are not checked.
	public boolean contains(String fsTrustedX509ReferenceName) {
		return _certificateReferenceNames.contains(fsTrustedX509ReferenceName);
	}

	public boolean isSendAcceptedIssuers() {
		return _sendAcceptedIssuers;
	}

	public void setSendAcceptedIssuers(boolean sendAcceptedIssuers) {
		this._sendAcceptedIssuers = sendAcceptedIssuers;
	}

	// Excluded from XML binding here, though the value still comes from the superclass.
	@Override
	@XmlTransient
	public String getReferenceName() {
		return super.getReferenceName();
	}
	
	@Override
	@XmlTransient
	public String getDisplayName() {
		return super.getDisplayName();
	}
	
	// Certificate and CRL policy names are shown by display name when their managers can resolve
	// them, and raw otherwise.
	@Override
	public Map<String, String> getDisplayParameterMap() {
		Map<String, String> map = super.getDisplayParameterMap();
		PKIManager piMan = PKIManager.getInstance();
		String[] trusteds = getFSTrustedX509CertificateReferenceNames();
		List<String> names = new ArrayList<String>(trusteds.length);
		// The OCSP URL is shown only when the override is on; otherwise it is an empty string.
		String ocspUrl = "";
		if (_ocspOverride) {
			ocspUrl = _ocspUri;
		}
		for (String name : trusteds) {
			FSTrustedX509Certificate ca = piMan.getFSTrustedX509Certificate(name);
			if (ca == null) {
				names.add(name);
			} else {
				names.add(ca.getDisplayName());
			}
		}

		map.put(ResourceBundleWrapper.LOGGING.getString("CAG_SEND_ACCEPTED_ISSUERS"), LogUtils.yesNo(isSendAcceptedIssuers()));
		map.put(ResourceBundleWrapper.LOGGING.getString("CAG_CERTIFICATE_PARAMS"), StringUtils.join(names.toArray()));
		
		// And CRLs
		CRLManager mgr = CRLManager.getInstance();
		String[] crlPolicies = getCRLPolicyReferenceNames();
		List<String> policyNames = new ArrayList<String>(crlPolicies.length);
		for (String name : crlPolicies) {
			CRLPolicy policy = mgr.getCRLPolicy(name);
			if (policy == null) {
				policyNames.add(name);
			} else {
				policyNames.add(policy.getDisplayName());
			}
		}
		map.put(ResourceBundleWrapper.LOGGING.getString("CAG_CRL_PARAMS"), StringUtils.join(policyNames.toArray()));
		
		// And OCSP
		map.put(ResourceBundleWrapper.LOGGING.getString("CAG_OCSP"), LogUtils.enabledText(isOcspEnabled()));
		map.put(ResourceBundleWrapper.LOGGING.getString("CAG_OCSP_USE_TIMEOUT"), LogUtils.enabledText(isUseOcspTimeout()));
		// The timeout and the multiplier are passed as two format arguments to one localized
		// value, for example 5 and 60 with the defaults.
		map.put(ResourceBundleWrapper.LOGGING.getString("CAG_OCSP_TIMEOUT"), ResourceBundleWrapper.LOGGING.getString("CAG_OCSP_TIMEOUT_VALUE", new Object[] { _ocspCacheTimeout, _ocspMultiplier }));
		map.put(ResourceBundleWrapper.LOGGING.getString("CAG_OCSP_USE_EXPIRATION"), LogUtils.enabledText(isUseOcspExpiration()));
		map.put(ResourceBundleWrapper.LOGGING.getString("CAG_OCSP_OVERRIDE"), LogUtils.enabledText(isOcspOverride()));
		map.put(ResourceBundleWrapper.LOGGING.getString("CAG_OCSP_URL"), ocspUrl);
		map.put(ResourceBundleWrapper.LOGGING.getString("CAG_OCSP_HTTP_PROXY_POLICY_ENABLED"), LogUtils.enabledText(isOcspHttpProxyEnabled()));
		ManagedObjectRegistry reg = ManagedObjectRegistry.getInstance();
		map.put(ResourceBundleWrapper.LOGGING.getString("CAG_OCSP_HTTP_PROXY_POLICY"), reg.toReferenceName(ProxyPolicy.class, getOcspHttpProxyPolicy()));
		map.put(ResourceBundleWrapper.LOGGING.getString("CAG_OCSP_SIGN"), LogUtils.enabledText(isOcspSign()));
		map.put(ResourceBundleWrapper.LOGGING.getString("CAG_OCSP_SIG_POLICY"), reg.toReferenceName(SignaturePolicy.class, getOcspSignaturePolicy()));
		map.put(ResourceBundleWrapper.LOGGING.getString("CAG_OCSP_VERIFY"), LogUtils.enabledText(isOcspVerify()));
		map.put(ResourceBundleWrapper.LOGGING.getString("CAG_OCSP_VER_POLICY"), reg.toReferenceName(VerificationPolicy.class, getOcspVerificationPolicy()));
		
		return map;
	}
	
	// super.clone copies the fields shallowly, so each mutable collection is copied again here,
	// and the copy gets a fresh lock so it does not synchronize with the original.
	@Override
	public CAGroup clone() {
		CAGroup that = (CAGroup)super.clone();
		if (this._certificateReferenceNames != null) {
			that._certificateReferenceNames = new LinkedHashSet<String>(_certificateReferenceNames);
		}
		if (this._crlPolicyReferenceNames != null) {
			that._crlPolicyReferenceNames = _crlPolicyReferenceNames.clone();
		}
		if (this._certList != null) {
			that._certList = new ArrayList<FSTrustedX509Certificate>(_certList);
		}
		if (this._lock != null) {
			that._lock = new Object();
		}
		return that;
	}
	
	// Returns null unless the certificate is one of the group's entries and that entry has its CDP
	// override on.
	public String getCdpUri(X509Certificate cert) {
		FSTrustedX509Certificate trusted = getFSTrustedX509Certificate(cert);
		String cdpUri = null;
		if (trusted != null && trusted.isCdpOverride()) {
			cdpUri = trusted.getCdpUri();
		}
		return cdpUri;
	}
	
	// Returns null unless the certificate is one of the group's entries and that entry has its
	// OCSP override on.
	public String getOcspUri(X509Certificate cert) {
		FSTrustedX509Certificate trusted = getFSTrustedX509Certificate(cert);
		String ocspUri = null;
		if (trusted != null && trusted.isOcspOverride()) {
			ocspUri = trusted.getOcspUri();
		}
		return ocspUri;
	}
	
	// Finds the trusted entry whose certificate is this exact object. Only entries with an OCSP or
	// CDP override are kept in the list, so any other certificate yields null.
	private FSTrustedX509Certificate getFSTrustedX509Certificate(X509Certificate cert) {
		List<FSTrustedX509Certificate> certList;
		FSTrustedX509Certificate trusted = null;
		// Only the read and the store are done under the lock; the manager lookups run outside it.
		synchronized (_lock) {
			certList = _certList;
		}
		if (certList == null) {
			PKIManager piMan = PKIManager.getInstance();
			String[] references = getFSTrustedX509CertificateReferenceNames();
			List<FSTrustedX509Certificate> list = new ArrayList<FSTrustedX509Certificate>();
			for (String ref : references) {
				FSTrustedX509Certificate caCert = piMan.getFSTrustedX509Certificate(ref);
				// A reference name that PKIManager cannot resolve is skipped.
				if (caCert != null && (caCert.isOcspOverride() || caCert.isCdpOverride())) {
					list.add(caCert);
				}
			}
			synchronized (_lock) {
				// If two threads both build a list, the first one stored wins and the other is
				// discarded. Once set, the list is rebuilt only after the references are set again.
				if (_certList == null) {
					_certList = list;
				}
				certList = _certList;
			}
		}
		for (FSTrustedX509Certificate certTrusted : certList) {
			// This is an identity comparison, so only the same X509Certificate instance the
			// trusted entry holds will match; an equal copy will not.
			if (certTrusted.getX509Certificate() == cert) {
				trusted = certTrusted;
				break;
			}
		}
		return trusted;
	}

	// Returns the live cache, so callers add to and read from this group's entries directly.
	public ExpiringCache<String, OCSPResp> getOcspCache() {
		return _ocspCache;
	}

	public void clearCache() {
		_ocspCache.clear();
	}
}
