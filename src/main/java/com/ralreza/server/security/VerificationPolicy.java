/*
 * Holds the settings used to verify a signature: the allowed signature and digest algorithms,
 * where the verifying certificate comes from, key-usage requirements, validity enforcement and an
 * optional shared secret key. setAlgorithms checks each name against SecurityPolicyManager's
 * signature algorithms, then derives two fields from the chosen set: the signature URIs, and the
 * symmetric-key algorithm name when the set holds exactly one MAC algorithm. clone runs the
 * algorithm setters again on the copy so those derived values are rebuilt from the copied names.
 * equals, hashCode and getDisplayParameterMap work only from the stored settings, and the display
 * map never shows the shared key itself.
 */
package com.ralreza.server.security;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.security.pki.CAGroup;
import com.ralreza.server.security.pki.FSTrustedX509Certificate;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Security policy for a validation operation.
 */

@TaskLink(url = "/showXmlVerificationPolicy.do?name=%s")
@ListLink(url = "/showXmlVerificationList.do")
@ObjectType(displayKey = "VER_POLICY_TYPE")
@TaskIcon(file = "verification.png")
public class VerificationPolicy extends AbstractManagedObject
{
   /**
    * Link for the given policy name
    */
   public static final String LINK_URL = "/showXmlVerificationPolicy.do?name=%s";
   public static final String LIST_LINK_URL = "/showXmlVerificationList.do";

   /**
    * Both allow-any flags start true, so a new policy accepts any algorithm until a caller clears
    * them; while _allowAnyAlgorithm is true, isSymmetricKey returns false whatever algorithms are
    * chosen.
    */
   private boolean _allowAnyAlgorithm = true;
   private boolean _allowAnyDigestAlgorithm = true;
   /**
    * The certificate alias is shown in the display map only when the source is PRESTORED; the CA
    * group alias is shown whenever it is non-empty.
    */
   private String _certificateAlias, _caGroupAlias;
   private boolean _nonRepudiation;
   private boolean _digitalSignature;
   private Set<String> _algorithms;
   private boolean _enforceValidity = true;
   private CertificateSource _certificateSource;
   private String _certificateAttribute;

   /**
    * Derived by setAlgorithms as one signature URI per chosen algorithm name; equals and hashCode
    * leave it out because it follows from _algorithms.
    */
   private transient Set<String> _algorithmIds;
   /**
    * Starts as an immutable one-element set; setDigestAlgorithms replaces it with a read-only view
    * of the caller's set.
    */
   private Set<String> _digestAlgorithms = Collections.singleton("SHA-1");

   /** Shared secret key. */
   private String _symmetricKey;
   /**
    * Set only by setAlgorithms, and non-null only when the chosen set has exactly one entry and
    * that entry is a MAC algorithm.
    */
   private transient String _symmetricKeyAlgorithm;

   /**
    * Starts as an empty array rather than null; setCertificates can still store null, which
    * Arrays.equals and Arrays.hashCode in equals and hashCode accept.
    */
   private X509Certificate[] _certificates = new X509Certificate[0];

   private boolean _internalUse;

   public VerificationPolicy()
   {
      super();
      // The default algorithm set is {"RSA"}; if "RSA" were not a known signature algorithm,
      // setAlgorithms would throw before assigning anything, and _algorithms and _algorithmIds
      // would stay null.
      Set<String> algorithms = new HashSet<String>();
      algorithms.add("RSA");
      try
      {
         setAlgorithms(algorithms);
      }
      catch (ValidationException ex)
      {
         // Assume this never happens
      }
   }

   @DependsOn(type = CAGroup.class, methodName = "isUseCaGroup")
   public String getCAGroupAlias()
   {
      return _caGroupAlias;
   }

   public void setCAGroupAlias(String caGroupId)
   {
      _caGroupAlias = caGroupId;
   }

   @DependsOn(type = FSTrustedX509Certificate.class, methodName = "isPreStored")
   public final String getCertificateAlias()
   {
      return _certificateAlias;
   }

   public final void setCertificateAlias(String certId)
   {
      this._certificateAlias = certId;
   }

   /**
    * getDisplayParameterMap uses this to decide whether the CA group and key-usage entries appear;
    * a null alias and an empty one both count as absent.
    */
   public boolean hasCAGroup()
   {
      return !StringUtils.isEmpty(getCAGroupAlias());
   }

   /**
    * @deprecated sets a prestored certificate by its alias
    */
   @Deprecated
   public void setCertLabel(String label)
   {
      // Switches the source to PRESTORED before recording the alias, so isPreStored returns true
      // afterwards, and flags the object for saving.
      setCertificateSource(CertificateSource.PRESTORED);
      setCertificateAlias(label);
      setMarkedToBeSaved(true);
   }

   /**
    * Indicates whether the validation policy allows any algorithm. If this is set to <code>true</code>, the algorithms
    * field is ignored.
    * 
    * @return <code>true</code>, if any algorithm is allowed,
    *         <code>false
    *         </code> otherwise.
    */
   public boolean isAllowAnyAlgorithm()
   {
      return _allowAnyAlgorithm;
   }

   /**
    * Indicates whether the validation policy allows any algorithm. If this is set to <code>true</code>, the algorithms
    * field is ignored.
    * 
    * @param on
    *           <code>true</code>, if any algorithm is allowed, <code>false
    *           </code> otherwise.
    */
   public void setAllowAnyAlgorithm(boolean on)
   {
      this._allowAnyAlgorithm = on;
   }

   /**
    * Indicates whether the validation policy allows any digest algorithm. If this is set to <code>true</code>, the
    * allowed digest algorithms field is ignored.
    * 
    * @return <code>true</code>, if any digest algorithm is allowed,
    *         <code>false
    *         </code> otherwise.
    */
   public boolean isAllowAnyDigestAlgorithm()
   {
      return _allowAnyDigestAlgorithm;
   }

   /**
    * Indicates whether the validation policy allows any digest algorithm. If this is set to <code>true</code>, the
    * allowed digest algorithms field is ignored.
    * 
    * @param on
    *           <code>true</code>, if any digest algorithm is allowed,
    *           <code>false
    *           </code> otherwise.
    */
   public void setAllowAnyDigestAlgorithm(boolean on)
   {
      this._allowAnyDigestAlgorithm = on;
   }

   /**
    * Sets a single allowed signature algorithm.
    * 
    * @deprecated
    * @see #setAlgorithms(Set)
    */
   @Deprecated
   public void setAlgorithm(String algorithmId) throws ValidationException
   {
      // Validates the single name here, then setAlgorithms checks it again and derives the URIs; a
      // lone MAC name therefore makes the policy symmetric-key.
      Set<String> validAlgIds = SecurityPolicyManager.getAllSignatureAlgorithms();
      if (validAlgIds.contains(algorithmId))
      {
         Set<String> algorithms = new HashSet<String>();
         algorithms.add(algorithmId);
         setAlgorithms(algorithms);
      }
      else
      {
         throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("SP_INVALID_ALGORITHM", algorithmId));
      }
   }

   /**
    * @return allowed signature algorithms
    */
   public Set<String> getAlgorithms()
   {
      return _algorithms;
   }

   /**
    *
    * @param algorithmIds
    *           The algorithmIds to set.
    * @throws ValidationException
    */
   public void setAlgorithms(Set<String> algorithmIds) throws ValidationException
   {
      Set<String> signatureAlgIds = new HashSet<String>();
      // A null argument returns early and keeps the previous names and derived fields; an empty
      // set yields empty sets and a null symmetric-key algorithm.
      if (algorithmIds == null)
      {
         return;
      }
      String algName = null;
      int count = algorithmIds.size();

      // Every name is checked before any field is written, so one unknown name throws and leaves
      // the policy unchanged.
      Set<String> validAlgIds = SecurityPolicyManager.getAllSignatureAlgorithms();
      for (String id : algorithmIds)
      {
         if (!validAlgIds.contains(id))
         {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("SP_INVALID_ALGORITHM", id));
         }
         String algUri = SecurityPolicyManager.getSignatureUri(id);
         signatureAlgIds.add(algUri);
         // a single MAC algorithm marks the policy as symmetric-key
         if (count == 1 && SecurityPolicyManager.getMacAlgorithms().contains(id)) // this one alone
         {
            algName = id;
         }
      }
      this._symmetricKeyAlgorithm = algName;
      this._algorithmIds = Collections.unmodifiableSet(signatureAlgIds);
      // This is a read-only view, not a copy: later changes the caller makes to that set show
      // through _algorithms but not _algorithmIds, which was built above.
      this._algorithms = Collections.unmodifiableSet(algorithmIds);

   }

   public Set<String> getAlgorithmIds()
   {
      return _algorithmIds;
   }

   @Deprecated
   public void setDigestAlgorithm(String digestAlgorithm) throws ValidationException
   {
      // Wraps the single name in a one-element set and flags the object for saving.
      setDigestAlgorithms(Collections.singleton(digestAlgorithm));
      setMarkedToBeSaved(true);
   }

   public Set<String> getDigestAlgorithms()
   {
      return _digestAlgorithms;
   }

   public void setDigestAlgorithms(Set<String> digestAlgorithms) throws ValidationException
   {
      // Unlike setAlgorithms there is no null check, so a null set fails in the loop; each name
      // must be in SecurityPolicyManager.getDigestAlgorithms() or nothing is assigned.
      Set<String> validAlgorithmIds = SecurityPolicyManager.getDigestAlgorithms();
      for (String algId : digestAlgorithms)
      {
         if (!validAlgorithmIds.contains(algId))
         {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("SP_INVALID_ALGORITHM", algId));
         }

      }
      _digestAlgorithms = Collections.unmodifiableSet(digestAlgorithms);
   }

   public Set<String> getDigestAlgorithmIds()
   {
      // Builds a fresh set of URIs on every call from the stored names; with the default {"SHA-1"}
      // it returns the single URI getDigestUri gives for "SHA-1".
      Set<String> result = new HashSet<String>(_digestAlgorithms.size());
      for (String alg : _digestAlgorithms)
      {
         result.add(SecurityPolicyManager.getDigestUri(alg));
      }
      return result;
   }

   /**
    * Returns the shared secret key.
    * 
    * @return the shared secret key.
    */
   public String getSymmetricKey()
   {
      return _symmetricKey;
   }

   /**
    * Sets the shared secret key.
    * 
    * @param symmetricKey
    *           the shared secret key to set.
    */
   public void setSymmetricKey(String symmetricKey)
   {
      this._symmetricKey = symmetricKey;
   }

   public boolean isSymmetricKey()
   {
      // Symmetric-key verification needs both conditions: allow-any turned off and exactly one MAC
      // algorithm chosen through setAlgorithms.
      return !_allowAnyAlgorithm && _symmetricKeyAlgorithm != null;
   }

   public String getSymmetricKeyAlgorithm()
   {
      return _symmetricKeyAlgorithm;
   }

   public X509Certificate[] getCertificates()
   {
      return _certificates;
   }

   public void setCertificates(X509Certificate[] certificates)
   {
      _certificates = certificates;
   }

   public boolean isInternalUse()
   {
      return _internalUse;
   }

   public void setInternalUse(boolean internalUse)
   {
      _internalUse = internalUse;
   }


   /**
    * @return whether cert used for verification should have non-repudiation bit set
    */
   public boolean isRequireNonRepudiationCert()
   {
      return _nonRepudiation;
   }

   /**
    * @param required
    *           whether cert used for verification should have non-repudiation bit set
    */
   public void setRequireNonRepudiationCert(boolean required)
   {
      _nonRepudiation = required;
   }

   /**
    * @return whether cert used for verification should have digital signature bit set
    */
   public boolean isRequireDigitalSignatureCert()
   {
      return _digitalSignature;
   }

   /**
    * @param required
    *           whether cert used for verification should have digital signature bit set
    */
   public void setRequireDigitalSignatureCert(boolean required)
   {
      _digitalSignature = required;
   }

   public boolean isEnforceValidity()
   {
      return _enforceValidity;
   }

   public void setEnforceValidity(boolean enforceValidity)
   {
      this._enforceValidity = enforceValidity;
   }

   public final CertificateSource getCertificateSource()
   {
      return _certificateSource;
   }

   public final void setCertificateSource(CertificateSource source)
   {
      _certificateSource = source;
   }

   public final String getCertificateAttributeName()
   {
      return _certificateAttribute;
   }

   public final void setCertificateAttributeName(String attrName)
   {
      _certificateAttribute = attrName;
   }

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

   @Override
   public boolean equals(Object obj)
   {
      // Checks super.equals first, so the inherited state must also match; the transient derived
      // fields are left out because they follow from _algorithms.
      if (!super.equals(obj) || !(obj instanceof VerificationPolicy))
      {
         return false;
      }
      final VerificationPolicy other = (VerificationPolicy) obj;

      return DeepObjects.areEqual(other._allowAnyAlgorithm, this._allowAnyAlgorithm)
            && DeepObjects.areEqual(other._allowAnyDigestAlgorithm, _allowAnyDigestAlgorithm)
            && DeepObjects.deepEquals(other._digestAlgorithms, this._digestAlgorithms)
            && DeepObjects.deepEquals(other._symmetricKey, this._symmetricKey)
            && DeepObjects.deepEquals(other._certificateAlias, this._certificateAlias)
            && DeepObjects.deepEquals(other._caGroupAlias, this._caGroupAlias)
            && other._nonRepudiation == _nonRepudiation
            && other._digitalSignature == _digitalSignature
            && DeepObjects.deepEquals(other._algorithms, this._algorithms)
            && Arrays.equals(other._certificates, this._certificates)
            && other._internalUse == _internalUse
            && other._enforceValidity == _enforceValidity
            && other._certificateSource == _certificateSource
            && DeepObjects.deepEquals(other._certificateAttribute, this._certificateAttribute);
   }

   @Override
   public int hashCode()
   {
      // Covers the same fields as equals; the certificate array is hashed by content with
      // Arrays.hashCode and added after the factor of 31, matching the Arrays.equals comparison in
      // equals.
      int result = 31 * Objects.hash(super.hashCode(), _allowAnyAlgorithm, _allowAnyDigestAlgorithm, _certificateAlias,
            _caGroupAlias, _nonRepudiation, _digitalSignature,
            _algorithms, _enforceValidity, _certificateSource, _certificateAttribute,
            _digestAlgorithms, _symmetricKey, _internalUse );
      return result + Arrays.hashCode(_certificates);
   }

   @Override
   public Map<String, String> getDisplayParameterMap()
   {
      Map<String, String> map = super.getDisplayParameterMap();

      // Shows the localized "any" label when any algorithm is allowed; otherwise the stored names
      // joined with commas.
      String algorithms = isAllowAnyAlgorithm() ? ResourceBundleWrapper.LOGGING.getString("VER_POLICY_ALGORITHM_ANY") : StringUtils.join(_algorithms, ",");
      map.put(ResourceBundleWrapper.LOGGING.getString("VER_POLICY_ALGORITHM_PARAM"), algorithms);

      
      // Despite the local name, the value put here is the digest list, or the localized "any"
      // label when any digest is allowed.
      String symmetricKey = isAllowAnyDigestAlgorithm() ? ResourceBundleWrapper.LOGGING.getString("VER_POLICY_DIGEST_ALGORITHM_ANY") : StringUtils.join(getDigestAlgorithms());
      map.put(ResourceBundleWrapper.LOGGING.getString("VER_POLICY_DIGEST_ALGORITHM_PARAM"), symmetricKey);    

      // A null source is shown as an empty string; otherwise the source's message key is looked up
      // in the same bundle.
      String source = (_certificateSource == null) ? "" : ResourceBundleWrapper.LOGGING.getString(_certificateSource.getMessageKey());
      map.put(ResourceBundleWrapper.LOGGING.getString("CERT_SOURCE"), source);

      // Only ATTRIBUTE and PRESTORED add an extra entry, the attribute name or the alias; other
      // sources such as EMBEDDED add nothing more.
      if (_certificateSource != null)
         switch (_certificateSource)
         {
         case ATTRIBUTE:
            map.put(ResourceBundleWrapper.LOGGING.getString("VER_POLICY_CERTIFICATE_ATTRIBUTE_PARAM"), _certificateAttribute);
            break;

         case PRESTORED:
            String certAlias = getCertificateAlias();
            certAlias = certAlias == null ? "" : certAlias;
            map.put(ResourceBundleWrapper.LOGGING.getString("VER_POLICY_CERTIFICATE_PARAM"), certAlias);
            break;
         }

      // The CA group and both key-usage flags are listed only when a CA group alias is set.
      if (hasCAGroup())
      {
         String caGroupAlias = getCAGroupAlias();
         caGroupAlias = caGroupAlias == null ? "" : caGroupAlias;
         map.put(ResourceBundleWrapper.LOGGING.getString("VER_POLICY_CAGROUP_PARAM"), caGroupAlias);
         map.put(ResourceBundleWrapper.LOGGING.getString("VER_POLICY_KEYUSAGE_NONREPUDIATION_PARAM"), LogUtils.yesNo(isRequireNonRepudiationCert()));
         map.put(ResourceBundleWrapper.LOGGING.getString("VER_POLICY_KEYUSAGE_SIGNATURE_PARAM"), LogUtils.yesNo(isRequireDigitalSignatureCert()));
      }

      // The key is never shown; a fixed run of asterisks only tells whether one is set.
      String verificationKey = StringUtils.isEmpty(getSymmetricKey()) ? "" : "********";
      map.put(ResourceBundleWrapper.LOGGING.getString("SIG_POLICY_SYMMETRIC_KEY_PARAM"), verificationKey);

      return map;
   }

   public boolean isPreStored()
   {
      // Named by the @DependsOn annotation on getCertificateAlias; a null source returns false.
      return _certificateSource == CertificateSource.PRESTORED;
   }

   public boolean isUseCaGroup()
   {
      // Named by the @DependsOn annotation on getCAGroupAlias; true for ATTRIBUTE or EMBEDDED,
      // false for PRESTORED or null.
      return _certificateSource == CertificateSource.ATTRIBUTE || _certificateSource == CertificateSource.EMBEDDED;
   }

   @Override
   public VerificationPolicy clone()
   {
      // super.clone copies field references, so the certificate array is copied below to let the
      // clone change its own array without touching this one.
      VerificationPolicy clone = (VerificationPolicy) super.clone();
      if (_certificates != null)
      {
         clone._certificates = Arrays.copyOf(_certificates, _certificates.length);
      }
      try
      {
         // Running the setters on the copy rebuilds the derived URI set and symmetric-key name
         // from the copied names; a validation failure is ignored, leaving the references
         // super.clone copied.
         clone.setDigestAlgorithms(_digestAlgorithms);
      }
      catch (ValidationException e)
      {
         // ignore
      }

      try// to make sure algorithmIds is re-initialized
      {
         // If _algorithms is null, setAlgorithms returns at once and the clone keeps the values
         // super.clone copied.
         clone.setAlgorithms(_algorithms);
      }
      catch (ValidationException e)
      {
         // ignore
      }
      return clone;
   }
}
