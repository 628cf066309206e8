/*
 * Struts action behind the SSL policy editor, covering initiation policies, which configure client
 * socket factories, and termination policies, which configure server socket factories. The mapping
 * parameter picks the step: resetting the type chooser, preparing a new policy from defaults,
 * creating one, or showing or saving an existing one found by reference id. Saving copies form
 * fields onto the policy, filters the chosen protocols and cipher suites through a socket factory
 * built from that policy, and checks the TLSv1.3 rules, persisting only when no error was
 * recorded. Each request that reaches the end rebuilds the dropdowns and cipher lists for the
 * form's current type through populateLists.
 */
package com.ralreza.web.actions;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.AbstractSslPolicy;
import com.ralreza.server.security.SslUtils;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.security.protocol.FSServerSocketFactory;
import com.ralreza.server.security.protocol.FSSocketFactory;
import com.ralreza.server.security.protocol.ProtocolDefaults;
import com.ralreza.util.JavaSecurityConfig;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.SslForm;
import com.ralreza.web.uiobjects.UiFSTrustedKeyPair;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class SslAction extends Action
{
    /**
     * Audit logger, used here only to note a termination save that lacks a key pair.
     */
    private static final TypedLogger logger =
            LoggingManager.getInstance().getAuditLogger();

    @Override
    public ActionForward execute(ActionMapping actionMapping, ActionForm actionForm,
                                 HttpServletRequest request, HttpServletResponse response)
    {
        SslForm form = (SslForm) actionForm;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);

        String type = form.getSslPolicyType();
        // A type other than these two leaves both flags false, and each branch below handles that
        // case differently.
        final boolean isInitiationPolicy = "initiation".equals(type);
        final boolean isTerminationPolicy = "termination".equals(type);

        SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();

        // Forward name used at the end unless the "new" branch picks a type-specific page.
        String forward = "success";

        final String parameter = actionMapping.getParameter();
        if ("newSslPolicyType".equals(parameter))
        {
            // reset the type
            form.setSslPolicyType("termination");
        }
        else if ("new".equals(parameter))
        {
            // Marks the form so that a later save adds the policy instead of modifying an existing
            // one.
            form.setNewPolicy(true);
            String[] defaultSslProtocols = ProtocolDefaults.DEFAULT_ENABLED_PROTOCOLS;

            if (isInitiationPolicy)
            {
                SslInitiationPolicy newSslPolicy = securityPolicyManager.createSslInitiationPolicy();
                // A new policy starts with the default enabled protocols, and the forward then
                // selects the page for its type.
                newSslPolicy.setEnabledProtocols(defaultSslProtocols);

                populateForm(form, newSslPolicy);
                forward = "initiation";
            }
            else if (isTerminationPolicy)
            {
                SslTerminationPolicy newSslPolicy =
                        securityPolicyManager.createSslTerminationPolicy();
                newSslPolicy.setEnabledProtocols(defaultSslProtocols);

                populateForm(form, newSslPolicy);
                forward = "termination";
            }
            else
            {
                // An unrecognised type falls back to the generic page without creating a policy.
                forward = "success";
            }
        }
        else if ("create".equals(parameter))
        {
            // A created policy takes its display name as its reference id.
            form.setReferenceId(form.getDisplayName());

            // Any type other than initiation, including an empty one, creates a termination
            // policy.
            AbstractSslPolicy sslPolicy = isInitiationPolicy ?
                    (AbstractSslPolicy) new SslInitiationPolicy() : new SslTerminationPolicy();
            save(form, sslPolicy, errors);
        }
        else
        {
            // For everything else, we're showing or saving a particular policy
            AbstractSslPolicy sslPolicy = null;
            final String policyReferenceId = form.getReferenceId();

            // Explicit show parameters win over the form type. Otherwise an initiation type loads
            // the initiation policy for any parameter, so parameter "save" with type "initiation"
            // loads and then saves that policy, and a termination type loads the termination one.
            if ("showInitiation".equals(parameter) ||
                    (isInitiationPolicy && !"showTermination".equals(parameter)))
            {
                form.setSslPolicyType("initiation");
                sslPolicy = securityPolicyManager.getSslInitiationPolicy(policyReferenceId);
            }
            else if ("showTermination".equals(parameter) || isTerminationPolicy)
            {
                form.setSslPolicyType("termination");
                sslPolicy = securityPolicyManager.getSslTerminationPolicy(policyReferenceId);
            }

            // An unknown reference id, or a type that is neither kind, yields no policy, and the
            // request ends on a message page naming the missing policy instead of the editor.
            if (sslPolicy == null)
            {
                return WebUtils.message(request, "sslList.title", "showSslList.do",
                        "ssl.title", "ssl.error.missingPolicy", new Object[] {form.getDisplayName()}, actionMapping);
            }
            if ("showInitiation".equals(parameter) ||
                    "showTermination".equals(parameter))
            {
                populateForm(form, sslPolicy);
            }
            else if ("save".equals(parameter))
            {
                save(form, sslPolicy, errors);
            }
        }

        // Lists are built for the type set above; for "newSslPolicyType" that is termination, so
        // the key pair dropdown checked below holds the termination candidates.
        populateLists(form, form.getSslPolicyType());

        if ("newSslPolicyType".equals(parameter))
        {
            // default to initiation policy if there aren't any key pairs available
            if (form.getKeyPairDropdown().isEmpty())
            {
                // With no termination key pairs the chooser defaults to initiation; the lists
                // already built are not rebuilt for that type.
                form.setSslPolicyType("initiation");
            }
            else
            {
                form.setSslPolicyType("termination");
            }
        }

        return WebUtils.findForward(request, actionMapping, forward, errors);
    }

    /**
     * Fills the form's key pair, signer group, protocol and cipher choices for one policy type; an
     * empty type leaves the form untouched.
     */
    private void populateLists(SslForm form, String sslPolicyType)
    {
        SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();

        List<String> protocolList;
        String[] supportedCiphers;

        if (!StringUtils.isEmpty(sslPolicyType))
        {
            List<FSTrustedKeyPair> keyPairArray;
            PKIManager pkiManager = PKIManager.getInstance();
            if ("initiation".equals(sslPolicyType))
            {
                // Supported protocols and suites come from a factory built on the factory default
                // initiation policy, not on the policy being edited.
                final FSSocketFactory factory =
                        SslUtils.createClientSocketFactory(securityPolicyManager.getFactorySslInitiationPolicy());

                keyPairArray = pkiManager.getStatusOneKeyPairs();
                // Copied into an ArrayList because a list from Arrays.asList cannot shrink;
                // SSLv2Hello is removed from the choices for initiation only.
                protocolList = new ArrayList<>(Arrays.asList(factory.computeSupportedProtocols()));
                protocolList.remove("SSLv2Hello");
                supportedCiphers = factory.getSupportedCipherSuites();
            }
            else if ("termination".equals(sslPolicyType))
            {
                final FSServerSocketFactory factory =
                        SslUtils.createServerSocketFactory(securityPolicyManager.getFactorySslTerminationPolicy());

                keyPairArray = pkiManager.getStatusTwoKeyPairs();
                protocolList = Arrays.asList(factory.computeSupportedProtocols());
                supportedCiphers = factory.getSupportedCipherSuites();
                // Only termination policies offer an ACL policy choice.
                form.setAclDropdown(WebUtils.getDropdown(AccessManager.getInstance().getAclPolicies()));
            }
            else
            {
                // An unrecognised non-empty type gets empty key pair, protocol and cipher choices,
                // while the signer groups below are still filled.
                keyPairArray = Collections.emptyList();
                protocolList = Collections.emptyList();
                supportedCiphers = new String[0];
            }

            GlobalVariables.addTrustedKeyPairs(keyPairArray);
            // The UI array is sized to the key pair count so the factory can fill it element for
            // element.
            form.setKeyPairDropdown(Arrays.asList(
                    UiManagedObjectFactory.createUiManagedObjects(keyPairArray.toArray(new FSTrustedKeyPair[0]), null, null, new UiFSTrustedKeyPair[keyPairArray.size()])));

            List<String> caGroupNames = Arrays.asList(pkiManager.getCAGroupNames());
            // Sorting the Arrays.asList view works because it only replaces elements; natural
            // order puts a name like group2 before group10.
            caGroupNames.sort(NaturalOrderComparator.NATURAL);
            form.setSignerGroupDropdown(caGroupNames);

            form.setSupportedProtocols(protocolList.toArray(new String[0]));

            // Must run after the form's enabled suites are set, because the ordering depends on
            // which suites the form marks as enabled.
            setSupportedCipherSuites(form, supportedCiphers);
        }
    }

    /**
     * Splits the supported suites into strong and weak groups using the form's weak list, putting
     * enabled suites first in each group in the form's order and then the rest in supported order.
     * For example, supported A, B, C, D with weak C and enabled B, C gives strong B, A, D and weak
     * C. Enabled suites that are not supported do not appear.
     */
    private void setSupportedCipherSuites(final SslForm form, String[] supportedCiphers)
    {
        List<String> strongCiphers = new ArrayList<>();
        List<String> weakCiphers = new ArrayList<>();

        final String[] enabledCiphers = form.getEnabledCipherSuites();

        final ArrayList<Pair<String, String>> strongCipherList = new ArrayList<>();
        final ArrayList<Pair<String, String>> weakCipherList = new ArrayList<>();

        // A set gives constant-time membership checks while partitioning.
        final Set<String> weakCipherSuites = new HashSet<String>(form.getWeakCipherSuites());
        for (String supportedCipher : supportedCiphers)
        {
            if (!weakCipherSuites.contains(supportedCipher))
            {
                strongCiphers.add(supportedCipher);
            }
            else
            {
                weakCiphers.add(supportedCipher);
            }
        }
        final List<String> enabledCipherSuites = Arrays.asList(enabledCiphers);
        final ArrayList<String> enabledStrongCipherSuites = new ArrayList<String>(enabledCipherSuites);
        final ArrayList<String> enabledWeakCipherSuites = new ArrayList<String>(enabledCipherSuites);
        // retainAll keeps the enabled order, and the removeAll calls leave only the supported
        // suites that are not selected.
        enabledStrongCipherSuites.retainAll(strongCiphers);
        enabledWeakCipherSuites.retainAll(weakCiphers);
        strongCiphers.removeAll(enabledCipherSuites);
        weakCiphers.removeAll(enabledCipherSuites);
        addCipherSuitePairList(strongCipherList, enabledStrongCipherSuites);
        addCipherSuitePairList(strongCipherList, strongCiphers);
        addCipherSuitePairList(weakCipherList, enabledWeakCipherSuites);
        addCipherSuitePairList(weakCipherList, weakCiphers);

        form.setStrongCipherSuitePairList(strongCipherList);
        form.setWeakCipherSuitePairList(weakCipherList);
    }

    private void addCipherSuitePairList(List<Pair<String, String>> cipherList, List<String> supportedCiphers)
    {
        for (String jse : supportedCiphers)
        {
            // Each pair holds the Java suite name and its OpenSSL name for display.
            String openSSL = ProtocolDefaults.toOpenSslName(jse);

            cipherList.add(new Pair<String, String>(jse, openSSL));
        }
    }

    /**
     * Copies the common fields and then dispatches on the runtime type; the casts select the
     * type-specific overloads, and without them this method would call itself.
     */
    private void populateForm(SslForm form, AbstractSslPolicy sslPolicy)
    {
        form.setReferenceId(sslPolicy.getReferenceName());
        form.setDisplayName(sslPolicy.getDisplayName());
        form.setSystemDefault(sslPolicy.isSystemDefault());
        if (sslPolicy instanceof SslInitiationPolicy)
        {
            populateForm(form, (SslInitiationPolicy) sslPolicy);
        }
        else if (sslPolicy instanceof SslTerminationPolicy)
        {
            populateForm(form, (SslTerminationPolicy) sslPolicy);
        }
    }

    private void populateForm(SslForm form, SslInitiationPolicy sslPolicy)
    {
        form.setInitiationKeyPair(sslPolicy.getKeyPair());
        // The signer group is shown only while backend authentication is on, so a stored group
        // stays hidden when it is off.
        if (sslPolicy.isAuthenticateBackend())
        {
            form.setInitiationSignerGroup(sslPolicy.getSignerGroup());
        }
        form.setIgnoreServerHostnameVerification(sslPolicy.isIgnoreHostnameVerification());
        // Enabled protocols and suites are read back through a factory built from this policy, not
        // from the policy's own fields.
        FSSocketFactory factory = SslUtils.createClientSocketFactory(sslPolicy);
        form.setEnabledProtocols(factory.getEnabledProtocols());
        form.setEnabledCipherSuites(factory.getEnabledCipherSuites());
        // Initiation policies are never reported as used by the web admin listener.
        form.setUsedByWebAdminListener(false);
    }

    private void populateForm(SslForm form, SslTerminationPolicy sslPolicy)
    {
        form.setTerminationKeyPair(sslPolicy.getKeyPair());
        form.setAuthenticateClient(sslPolicy.isAuthenticateClient());
        form.setTerminationSignerGroup(sslPolicy.getSignerGroup());
        final FSServerSocketFactory factory = SslUtils.createServerSocketFactory(sslPolicy);
        form.setEnabledProtocols(factory.getEnabledProtocols());
        form.setEnabledCipherSuites(factory.getEnabledCipherSuites());
        form.setUseCipherSuitesOrder(sslPolicy.isUseCipherSuitesOrder());
        form.setJava8OrAbove(JavaSecurityConfig.isAtLeastJava8());
        form.setAclPolicy(sslPolicy.getAclPolicy());
        form.setMapUser(sslPolicy.isMapUser());
        form.setUseUserAttrOnly(sslPolicy.isUseUserAttrOnly());
        // Lets the page know whether the web admin listener uses this policy.
        form.setUsedByWebAdminListener(WebUtils.isUsedByWebAdminListener(sslPolicy));
    }

    /**
     * A naming error is recorded under the displayName field but does not stop the type-specific
     * save, so one submit reports every problem; the later errors.isEmpty check then prevents
     * persisting.
     */
    private void save(SslForm form, AbstractSslPolicy sslPolicy, ActionErrors errors)
    {
        // Set the common elements
        try
        {
            sslPolicy.setReferenceName(form.getReferenceId());
            sslPolicy.setDisplayName(form.getDisplayName());
        }
        catch (ValidationException e)
        {
            errors.add("displayName", new ActionMessage("common.msg", e.getMessage()));
        }
        // Set the specific elements
        if (sslPolicy instanceof SslInitiationPolicy)
        {
            save(form, (SslInitiationPolicy) sslPolicy, errors);
        }
        else if (sslPolicy instanceof SslTerminationPolicy)
        {
            save(form, (SslTerminationPolicy) sslPolicy, errors);
        }
    }

    private void save(SslForm form, SslInitiationPolicy sslPolicy, ActionErrors errors)
    {
        // An empty key pair means no client certificate is presented, and the key pair is stored
        // as an empty string.
        if (StringUtils.isEmpty(form.getInitiationKeyPair()))
        {
            sslPolicy.setPresentCertificateToBackend(false);
            sslPolicy.setKeyPair("");
        }
        else
        {
            sslPolicy.setPresentCertificateToBackend(true);
            sslPolicy.setKeyPair(form.getInitiationKeyPair());
        }

        // Without a signer group the backend is not authenticated and hostname verification is
        // ignored whatever the checkbox says.
        if (StringUtils.isEmpty(form.getInitiationSignerGroup()))
        {
            sslPolicy.setAuthenticateBackend(false);
            sslPolicy.setSignerGroup(null);
            sslPolicy.setIgnoreHostnameVerification(true);
        }
        else
        {
            sslPolicy.setAuthenticateBackend(true);
            sslPolicy.setSignerGroup(form.getInitiationSignerGroup());
            sslPolicy.setIgnoreHostnameVerification(form.isIgnoreServerHostnameVerification());
        }

        // The factory is built after the key pair and signer group are applied. It filters the
        // submitted protocols and suites, and an empty result leaves the policy's previous values
        // in place and records an error.
        FSSocketFactory factory = SslUtils.createClientSocketFactory(sslPolicy);
        String[] enabledProtocols = factory.filterProtocols(form.getEnabledProtocols());
        if (enabledProtocols.length == 0)
        {
            WebUtils.addMessage(errors, "ssl.error.noProtocolsSelected");
        }
        else
        {
            sslPolicy.setEnabledProtocols(enabledProtocols);
        }

        String[] enabledCiphers = factory.filterCipherSuites(form.getEnabledCipherSuites());
        if (enabledCiphers.length == 0)
        {
            WebUtils.addMessage(errors, "ssl.error.noCipherSuitesSelected");
        }
        else
        {
            sslPolicy.setEnabledCipherSuites(enabledCiphers);
        }

        // Runs even after an earlier failure; with no protocols left neither TLS rule fires.
        commonTls13Validation(errors, enabledProtocols, enabledCiphers);

        // Persists only when no error was recorded, adding new policies and modifying existing
        // ones.
        if (errors.isEmpty())
        {
            SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();

            try
            {
                if (form.isNewPolicy())
                {
                    securityPolicyManager.addSslInitiationPolicy(sslPolicy);
                }
                else
                {
                    securityPolicyManager.modifySslInitiationPolicy(sslPolicy);
                }
            }
            catch (ManagerException | ValidationException e)
            {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
        }
    }

    /**
     * When TLSv1.3 is enabled, at least one TLSv1.3 cipher must be enabled;
     * when any other protocol is enabled, at least one non-TLSv1.3 cipher must be enabled.
     *
     * @param errors
     * @param enabledProtocols
     * @param enabledCiphers
     */
    private void commonTls13Validation(ActionErrors errors, String[] enabledProtocols, String[] enabledCiphers)
    {
        // For example, TLSv1.2 and TLSv1.3 with only TLSv1.3 suites fails the second check, while
        // TLSv1.3 alone with only TLSv1.3 suites passes both, since no other protocol is enabled.
        if(isTls13Enabled(enabledProtocols) && !hasTls13Cipher(enabledCiphers))
        {
            WebUtils.addMessage(errors, "ssl.error.tls13.noCiphers");
        }
        if(isTlsEnabled(enabledProtocols) && !hasTlsCipher(enabledCiphers))
        {
            WebUtils.addMessage(errors, "ssl.error.tls.noCiphers");
        }
    }

    private boolean hasTls13Cipher(String[] enabledCiphers)
    {
        // True when at least one enabled suite is in the TLSv1.3 suite set; false for an empty
        // array.
        return Arrays.stream(enabledCiphers).anyMatch(ProtocolDefaults.TLS13_CIPHER_SUITES::contains);
    }

    private boolean isTls13Enabled(String[] enabledProtocols)
    {
        return Arrays.asList(enabledProtocols).contains("TLSv1.3");
    }

    private boolean isTlsEnabled(String[] enabledProtocols)
    {
        // True when any protocol other than TLSv1.3 is enabled.
        return Arrays.stream(enabledProtocols).anyMatch(protocol -> !"TLSv1.3".equals(protocol));
    }

    private boolean hasTlsCipher(String[] enabledCiphers)
    {
        // True when any enabled suite lies outside the TLSv1.3 set.
        return Arrays.stream(enabledCiphers).anyMatch(cipher -> !ProtocolDefaults.TLS13_CIPHER_SUITES.contains(cipher));
    }


    private void save(SslForm form, SslTerminationPolicy sslPolicy, ActionErrors errors)
    {
        // A missing key pair records an error, but the remaining fields are still applied so that
        // all problems are reported in one pass.
        if (!StringUtils.isEmpty(form.getTerminationKeyPair()))
        {
            sslPolicy.setKeyPair(form.getTerminationKeyPair());
        }
        else
        {
            logger.finer("Can't create a termination SSL policy without a key pair");
            WebUtils.addMessage(errors, "ssl.error.terminationRequiresKeyPair");
        }

        sslPolicy.setAuthenticateClient(form.isAuthenticateClient());
        // The signer group is kept only while client authentication is on and is cleared
        // otherwise.
        if (form.isAuthenticateClient())
        {
            sslPolicy.setSignerGroup(form.getTerminationSignerGroup());
        }
        else
        {
            sslPolicy.setSignerGroup(null);
        }

        FSServerSocketFactory factory = SslUtils.createServerSocketFactory(sslPolicy);
        String[] enabledProtocols = factory.filterProtocols(form.getEnabledProtocols());
        if (enabledProtocols.length == 0)
        {
            WebUtils.addMessage(errors, "ssl.error.noProtocolsSelected");
        }
        else
        {
            // Setting protocols may throw, and any exception becomes a page-level message instead
            // of ending the save.
            try
            {
                sslPolicy.setEnabledProtocols(enabledProtocols);
            }
            catch (Exception e)
            {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
        }

        String[] enabledCiphers = factory.filterCipherSuites(form.getEnabledCipherSuites());
        if (enabledCiphers.length == 0)
        {
            WebUtils.addMessage(errors, "ssl.error.noCipherSuitesSelected");
        }
        else
        {
            sslPolicy.setEnabledCipherSuites(enabledCiphers);
            // The cipher order preference is applied only together with a non-empty suite list.
            sslPolicy.setUseCipherSuitesOrder(form.isUseCipherSuitesOrder());
        }

        commonTls13Validation(errors, enabledProtocols, enabledCiphers);

        // User mapping and ACL settings are copied whether or not earlier checks failed.
        sslPolicy.setMapUser(form.isMapUser());
        sslPolicy.setUseUserAttrOnly(form.isUseUserAttrOnly());
        sslPolicy.setAclPolicy(form.getAclPolicy());

        // Adds or modifies the policy only when no error was recorded, following the same rule as
        // the initiation save.
        if (errors.isEmpty())
        {
            SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();

            try
            {
                if (form.isNewPolicy())
                {
                    securityPolicyManager.addSslTerminationPolicy(sslPolicy);
                }
                else
                {
                    securityPolicyManager.modifySslTerminationPolicy(sslPolicy);
                }
            }
            catch (ManagerException | ValidationException e)
            {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
        }
    }
}
