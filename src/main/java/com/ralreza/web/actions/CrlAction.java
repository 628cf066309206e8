/*
 * Serves the web pages for creating, viewing and editing CRL policies, and picks the operation
 * from the action mapping's parameter. Most operations first turn the form into a CRLPolicy
 * through getCrlPolicy. That method finds the policy by old name, then by new name, or creates
 * one, and quietly applies whichever form values pass their range checks. The save steps then
 * apply the same fields again, recording a field error for each bad value. Only saveSource, and
 * saveCache for a system-default policy, store the policy through addOrModifyPolicy, which adds,
 * renames or modifies it and does nothing while any error is recorded. populateForm copies a
 * policy back into the form and fills the dropdowns; for local policies it also lists the stored
 * CRLs and their revoked serials.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.crl.CRLManager;
import com.ralreza.server.security.crl.CRLPolicy;
import com.ralreza.server.security.crl.CrlRevocationChecker;
import com.ralreza.server.security.crl.LdapCrlLoader;
import com.ralreza.server.security.crypto.CryptoManager;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.HexUtils;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.InterruptScheduler;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.CrlForm;
import com.ralreza.web.forms.XmlChooserForm;
import com.ralreza.web.uiobjects.UiAbstractNetworkPolicy;
import com.ralreza.web.uiobjects.UiFSTrustedKeyPair;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Struts action with no instance fields apart from the static logger. Every helper is static and
 * works only on the form, the request's error and message lists, and the manager singletons it
 * fetches.
 */
public final class CrlAction extends Action
{

    /**
     * Audit logger from LoggingManager. In this class it only records finer-level trace of policy
     * types, which save path was taken, and the outcome of the LDAP interrupt.
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    /**
     * This value is passed to InterruptScheduler.schedule to bound LDAP CRL queries.
     */
    private static final int LDAP_QUERY_TIMEOUT = 10;

    /**
     * Dispatches on mapping.getParameter(): each value names one page step, and an unknown or
     * absent parameter falls to the last branch, which rebuilds the policy from the form and
     * redisplays it. Errors and messages are taken from the request first so the helpers append to
     * the lists the page already holds. The final forward comes from WebUtils.findForward with
     * those errors, except for showSource and a missing policy on showName, which return their own
     * forwards.
     */
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
                    throws Exception
    {

        CrlForm crlForm = (CrlForm)form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);

        String parameter = mapping.getParameter();
        if ("new".equals(parameter))
        {
            // The new-policy flag stays with the form and later makes addOrModifyPolicy call
            // addCRLPolicy instead of renaming or modifying.
            crlForm.setNewPolicy(true);
            // A fresh CRLPolicy supplies the default values for the blank page. populateForm
            // copies its reference name into the form, so the name is blanked afterwards for the
            // user to fill in.
            CRLPolicy p = new CRLPolicy();
            populateForm(crlForm, p, errors);
            crlForm.setName("");
            populateDropdowns(crlForm);
        }
        else
        {
            // Every other step needs the manager, and looks the policy up by the form's old name,
            // the name under which it is stored.
            CRLManager crlManager = CRLManager.getInstance();

            if ("showName".equals(parameter))
            {
                CRLPolicy p = crlManager.getCRLPolicy(crlForm.getOldName());
                // An unknown old name ends the request on a message page that links back to
                // showCrlList.do and shows the missing name.
                if (p == null)
                {
                    return WebUtils.message(request, "crlList.title",
                            "showCrlList.do", "crl.title",
                            "crl.error.missingPolicy",
                            new Object[] { crlForm.getOldName() }, mapping);
                }
                populateName(crlForm, errors, p);
            }
            else if ("saveName".equals(parameter))
            {
                saveName(crlForm, errors, crlManager);
            }
            else if ("showCache".equals(parameter))
            {
                // getCrlPolicy overlays the form's in-range values before display, so a redisplay
                // keeps what the user entered wherever it passed the checks.
                CRLPolicy p = getCrlPolicy(crlForm, crlManager);
                populateForm(crlForm, p, errors);
            }
            else if ("saveCache".equals(parameter))
            {
                // getCrlPolicy first applies the in-range values silently; saveCache then applies
                // them again and records an error for each invalid field.
                saveCache(crlForm, getCrlPolicy(crlForm, crlManager), errors);
            }
            else if ("showSource".equals(parameter))
            {
                // Returns at once because the forward depends on the policy type, not only on the
                // errors.
                return showSource(crlForm, errors, mapping, request, crlManager);
            }
            else if ("saveSource".equals(parameter))
            {
                saveSource(crlForm, errors, crlManager);
            }
            else if ("clearCache".equals(parameter))
            {
                CRLPolicy crlPolicy =
                        crlManager.findCRLPolicy(crlForm.getOldName());
                // findCRLPolicy is used here and in the next branch instead of getCRLPolicy. The
                // result is used without a null check, so the old name has to belong to a stored
                // policy.
                crlPolicy.resetCertStore();

                // Tell them it was cleared.
                messages.add(ActionErrors.GLOBAL_MESSAGE,
                        new ActionMessage("crl.cacheCleared"));

                // Populate the form.
                populateForm(crlForm, crlPolicy, errors);

            }
            else if ("clearDatabase".equals(parameter))
            {
                CRLPolicy crlPolicy =
                        crlManager.findCRLPolicy(crlForm.getOldName());
                // The boolean result only chooses between the success and failure messages; no
                // error is added either way.
                boolean successful = crlPolicy.deleteFromDatabase();

                // Tell them the result.
                String msgProperty = successful ?
                        "crl.databaseClearSucceeded" : "crl.databaseClearFailed";
                messages.add(ActionErrors.GLOBAL_MESSAGE,
                        new ActionMessage(msgProperty));

                // Populate the form.
                populateForm(crlForm, crlPolicy, errors);

            }
            else
            {
                // Fallback for any other parameter: apply the form and redisplay, as showCache
                // does.
                CRLPolicy p = getCrlPolicy(crlForm, crlManager);
                populateForm(crlForm, p, errors);
            }
        }

        return WebUtils.findForward(request, mapping, errors);
    }

    private static void populateName(CrlForm crlForm, ActionErrors errors, CRLPolicy crlp)
    {
        // Trace only; the rest is the normal populateForm copy.
        logger.finer("policy type =  " + crlp.getCRLPolicyType());
        populateForm(crlForm, crlp, errors);
    }

    /**
     * Builds the working policy from the form without reporting problems. Each group of settings
     * is applied only if it parses and passes its range check; otherwise the policy keeps its
     * previous values. saveCache repeats the cache, stale and future checks and turns each failure
     * into a field error.
     */
    private static CRLPolicy getCrlPolicy(CrlForm crlForm, CRLManager crlManager)
    {
        CRLPolicy crlPolicy = findOrCreateCRLPolicy(crlForm, crlManager);

        // Local policies skip the whole expiration, cache-time and database block. The stale and
        // future settings further down apply to every type.
        if (!"local".equals(Objects.requireNonNull(crlPolicy).getCRLPolicyType()))
        {
            crlPolicy.setUseExpiration(crlForm.isUseExpiration());

            if (!crlPolicy.isUseExpiration())
            {
                //-----------------------------------------------------------------
                // if expiration is on, ignore the cache times

                try
                {
                    // The count and multiplier are stored separately, and only their product is
                    // range-checked against the _SECONDS limits. For example, 15 with multiplier
                    // 60 gives 900, which is kept if it is within MAX_CACHE_TIMEOUT_SECONDS and,
                    // when refresh is on, at least MIN_CACHE_REFRESH_SECONDS. A product that wraps
                    // negative fails the >= 0 test.
                    int secs = crlForm.getCacheTimeout();
                    int mult = crlForm.getMultiplier();
                    int cacheTimeout = secs * mult;
                    if (cacheTimeout <= CRLPolicy.MAX_CACHE_TIMEOUT_SECONDS
                            && cacheTimeout >= 0
                            && (!crlForm.isCacheRefresh()
                                    || cacheTimeout >= CRLPolicy.MIN_CACHE_REFRESH_SECONDS))
                    {
                        // The two values are set only after the product passed, so a rejected pair
                        // leaves the previous count and multiplier in place. A ValidationException
                        // from the first setter skips the second.
                        crlPolicy.setLDAPCacheTime(secs);
                        crlPolicy.setMultiplier(mult);
                    }
                }
                catch (ValidationException e)
                {
                    // invalid values are ignored here
                }
            }
            //-----------------------------------------------------------------

            // NOTE: cache refresh can be set regardless
            crlPolicy.setCacheRefresh(crlForm.isCacheRefresh());

            // NOTE: use database can be set regardless
            crlPolicy.setUseDatabase(crlForm.isUseDatabase());
            // The database policy changes only to a non-empty name that DatabaseManager knows;
            // otherwise the earlier choice stays even though useDatabase is now on.
            if (crlPolicy.isUseDatabase())
            {
                // try to set the database policy
                String databasePolicyName = crlForm.getDatabasePolicy();
                if (!StringUtils.isEmpty(databasePolicyName)
                        && DatabaseManager.getInstance().getDatabasePolicy(databasePolicyName) != null)
                {
                    crlPolicy.setDatabasePolicy(databasePolicyName);
                }
            }
        }
        //---------------------------------------------------------------------

        // NOTE: allow stale can be set regardless
        crlPolicy.setAllowStaleCrls(crlForm.isAllowStaleCrls());
        if (crlPolicy.isAllowStaleCrls())
        {
            try
            {
                // The stale limit arrives as text, unlike the cache timeout, so non-numeric input
                // raises NumberFormatException and is dropped like an out-of-range value. For
                // example, "2" with multiplier 3600 gives 7200; if that is within
                // MAX_STALE_LIMIT_SECONDS, the policy stores 2 and 3600.
                int secs = Integer.parseInt(crlForm.getStaleLimit());
                int mult = crlForm.getStaleMultiplier();
                int limit = secs * mult;
                if (limit <= CRLPolicy.MAX_STALE_LIMIT_SECONDS && limit >= 0)
                {
                    crlPolicy.setStaleLimit(secs);
                    crlPolicy.setStaleMultiplier(mult);
                }
            }
            catch (NumberFormatException ex)
            {
                // invalid values are ignored here
            }
            catch (ValidationException ex)
            {
                // invalid values are ignored here
            }
        }

        // NOTE: allow future can be set regardless
        crlPolicy.setAllowFutureCrls(crlForm.isAllowFutureCrls());
        if (crlPolicy.isAllowFutureCrls())
        {
            try
            {
                // Same pattern as the stale limit, checked against MAX_FUTURE_LIMIT_SECONDS. The
                // product is only compared; the policy stores the raw count and multiplier.
                int secs = Integer.parseInt(crlForm.getFutureLimit());
                int mult = crlForm.getFutureMultiplier();
                int limit = secs * mult;
                if (limit <= CRLPolicy.MAX_FUTURE_LIMIT_SECONDS && limit >= 0)
                {
                    crlPolicy.setFutureLimit(secs);
                    crlPolicy.setFutureMultiplier(mult);
                }
            }
            catch (NumberFormatException ex)
            {
                // invalid values are ignored here
            }
            catch (ValidationException ex)
            {
                // invalid values are ignored here
            }
        }
        return crlPolicy;
    }

    /**
     * Lookup order is the old name first, so a rename still edits the stored policy, then the new
     * name, then a fresh unsaved policy. The form's name and type are written onto whichever
     * object was found. A ValidationException stops at the failing setter, leaving the earlier
     * setters applied, and is not reported.
     */
    private static CRLPolicy findOrCreateCRLPolicy(CrlForm crlForm, CRLManager crlManager)
    {
        CRLPolicy crlPolicy = crlManager.getCRLPolicy(crlForm.getOldName());
        if (crlPolicy == null)
            crlPolicy = crlManager.getCRLPolicy(crlForm.getName());
        if (crlPolicy == null)
            crlPolicy = new CRLPolicy();

        try
        {
            String name = crlForm.getName();
            crlPolicy.setReferenceName(name);
            crlPolicy.setDisplayName(name);
            crlPolicy.setCRLPolicyType(crlForm.getType());
        }
        catch (ValidationException ve)
        {
            // ignored
        }
        return crlPolicy;
    }

    private static void populateForm(CrlForm form, CRLPolicy crlPolicy, ActionErrors errors)
    {
        String type = crlPolicy.getCRLPolicyType();

        form.setName(crlPolicy.getReferenceName());
        form.setType(type);
        form.setSystemDefault(crlPolicy.isSystemDefault());

        // Local policies default the source selector to upload; other types keep whatever
        // fileSourceType the form already had.
        if ("local".equals(type))
        {
            form.setFileSourceType("upload");
        }

        // LDAP, URL, cache and XKMS fields are copied whatever the policy type, so the form
        // mirrors every stored field. The port is shown as text.
        form.setLdapServer(crlPolicy.getLDAPServer());
        form.setLdapPort(String.valueOf(crlPolicy.getLDAPServerPort()));

        form.setUrl(crlPolicy.getUrl());

        form.setUseExpiration(crlPolicy.isUseExpiration());
        form.setCacheTimeout(crlPolicy.getLDAPCacheTime());
        form.setMultiplier(crlPolicy.getMultiplier());

        form.setCacheRefresh(crlPolicy.isCacheRefresh());

        form.setUseDatabase(crlPolicy.isUseDatabase());
        form.setDatabasePolicy(crlPolicy.getDatabasePolicy());

        form.setAllowStaleCrls(crlPolicy.isAllowStaleCrls());
        form.setStaleLimit(String.valueOf(crlPolicy.getStaleLimit()));
        form.setStaleMultiplier(crlPolicy.getStaleMultiplier());

        form.setAllowFutureCrls(crlPolicy.isAllowFutureCrls());
        form.setFutureLimit(String.valueOf(crlPolicy.getFutureLimit()));
        form.setFutureMultiplier(crlPolicy.getFutureMultiplier());

        form.setXkmsRemotePolicy(crlPolicy.getXkmsRemotePolicy());
        form.setXkmsRemotePath(crlPolicy.getXkmsRemotePath());
        form.setXkmsSignatureRequired(crlPolicy.isXkmsSignatureRequired());
        form.setXkmsVerPolicy(crlPolicy.getXkmsVerificationPolicy());
        form.setXkmsSign(crlPolicy.isXkmsSign());
        form.setXkmsSigPolicy(crlPolicy.getXkmsSignaturePolicy());

        // The dropdowns come from live manager state, not from the policy, so they are rebuilt on
        // each populate.
        populateDropdowns(form);

        if ("local".equals(type))
        {
            try
            {
                // A SecurityProcessingException from the checksum or the repository read skips the
                // rest of the listing, including the systemDefault reset, and becomes a page
                // error.
                form.setMd5sum(crlPolicy.getCRLFileContentsMD5Sum());

                Collection<? extends CRL> crls = crlPolicy.getCRLsFromRepository();
                List<CrlForm.Crl> list = new ArrayList<>(crls.size());

                for (CRL crl : crls)
                {
                    X509CRL x509Crl = (X509CRL)crl;

                    CrlForm.Crl nextCrl = new CrlForm.Crl();
                    nextCrl.setIssuer(CertificateUtils.principalToString(x509Crl.getIssuerX500Principal()));
                    try
                    {
                        // PEM line breaks become <br/> so the block shows as separate lines in
                        // HTML. A CRLException for one CRL records an error, but its issuer and
                        // entries are still listed.
                        nextCrl.setPem(PKIKeyStoreUtils.encodeCrlPem(x509Crl).replaceAll("\n", "<br/>"));
                    }
                    catch (CRLException ex)
                    {
                        WebUtils.addError(errors, ex);
                    }
                    // X509CRL.getRevokedCertificates returns null for a CRL with no entries; then
                    // the entries list is left unset.
                    Set<? extends X509CRLEntry> revokedCerts = x509Crl.getRevokedCertificates();
                    if (null != revokedCerts)
                    {
                        List<CrlForm.Entry> entries = new ArrayList<>(revokedCerts.size());
                        // Revocation dates use a medium date style with a full time style in the
                        // default locale and time zone. DateFormat is not thread-safe, and this
                        // instance stays local to one CRL's loop.
                        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL);
                        for (X509CRLEntry entry : revokedCerts)
                        {
                            String hex = HexUtils.toSignedHex(entry.getSerialNumber());
                            entries.add(new CrlForm.Entry(hex,
                                    format.format(entry.getRevocationDate()), entry.hasExtensions()));
                        }
                        nextCrl.setEntries(entries);
                    }
                    list.add(nextCrl);
                }
                form.setCrls(list);
                // A local policy is displayed as not system default, overriding the value set near
                // the top, but only once the listing has succeeded.
                form.setSystemDefault(false);
            }
            catch (SecurityProcessingException ex)
            {
                WebUtils.addError(errors, ex);
            }
        }
    }

    /**
     * Applies the form through getCrlPolicy, then sets the name again so a ValidationException
     * becomes an error on the name field instead of being ignored. The type is set again unless
     * the form chose cdp, and a failure there is only logged. Nothing here hands the policy to
     * CRLManager; with no errors, the form is repopulated from it.
     */
    private static void saveName(CrlForm form, ActionErrors errors, CRLManager crlManager)
    {
        String type = form.getType();
        CRLPolicy p = getCrlPolicy(form, crlManager);
        try
        {
            String name = form.getName();
            p.setReferenceName(name);
            p.setDisplayName(name);
        }
        catch (ValidationException ve)
        {
            WebUtils.addError(errors, "name", ve);
        }
        if (!"cdp".equals(type))
        {
            try
            {
                p.setCRLPolicyType(type);
            }
            catch (ValidationException e)
            {
                logger.finer("Can't set CRL type: " + e);
            }
        }

        if (errors.isEmpty())
        {
            populateForm(form, p, errors);
        }
    }

    /**
     * Reapplies the cache, stale and future settings with validation, adding a field error for
     * each rejected value instead of dropping it as getCrlPolicy does. Unlike getCrlPolicy,
     * turning expiration on here also skips the cache-refresh and database settings, because both
     * sit inside the same condition.
     */
    private static void saveCache(CrlForm form, CRLPolicy policy, ActionErrors errors)
    {
        policy.setUseExpiration(form.isUseExpiration());

        if (!"local".equals(policy.getCRLPolicyType()) && !policy.isUseExpiration())
        {
            //-----------------------------------------------------------------
            // if expiration is on, ignore the cache times

            try
            {
                int secs = form.getCacheTimeout();
                int mult = form.getMultiplier();
                int cacheTimeout = secs * mult;

                // For example, 30 with multiplier 60 is 1800. A product over the maximum or below
                // zero fails first; with refresh on, a product under MIN_CACHE_REFRESH_SECONDS
                // fails next. Throwing inside the try sends both cases through the catch that
                // attaches the message to cacheTimeout.
                if (cacheTimeout > CRLPolicy.MAX_CACHE_TIMEOUT_SECONDS || cacheTimeout < 0)
                {
                    throw new ValidationException(WebUtils.lookupMessage("crl.invalid.cache.timeout"));
                }
                else if (form.isCacheRefresh() && cacheTimeout < CRLPolicy.MIN_CACHE_REFRESH_SECONDS)
                {
                    throw new ValidationException(WebUtils.lookupMessage("crl.invalid.cache.refresh"));
                }
                else
                {
                    policy.setLDAPCacheTime(secs);
                    policy.setMultiplier(mult);
                }
            }
            catch (NumberFormatException ex)
            {
                errors.add("cacheTimeout", new ActionMessage("common.error.int"));
            }
            catch (ValidationException ex)
            {
                WebUtils.addError(errors, "cacheTimeout", ex);
            }

            // NOTE: cache refresh can be set regardless
            policy.setCacheRefresh(form.isCacheRefresh());

            // NOTE: use database can be set regardless
            policy.setUseDatabase(form.isUseDatabase());
            if (policy.isUseDatabase())
            {
                // try to set the database policy
                String databasePolicyName = form.getDatabasePolicy();
                // Empty and unknown database policy names both report common.error.required on
                // databasePolicy, and the previous name stays on the policy.
                if (StringUtils.isEmpty(databasePolicyName))
                {
                    errors.add("databasePolicy", new ActionMessage("common.error.required"));
                }
                else
                {
                    if (DatabaseManager.getInstance().getDatabasePolicy(databasePolicyName) == null)
                    {
                        errors.add("databasePolicy", new ActionMessage("common.error.required"));
                    }
                    else
                    {
                        policy.setDatabasePolicy(databasePolicyName);
                    }
                }
            }
        }
        //---------------------------------------------------------------------

        // NOTE: allow stale can be set regardless
        policy.setAllowStaleCrls(form.isAllowStaleCrls());
        if (policy.isAllowStaleCrls())
        {
            try
            {
                int secs = Integer.parseInt(form.getStaleLimit());
                int mult = form.getStaleMultiplier();
                int limit = secs * mult;

                // Same range pattern as the cache timeout, but the count is parsed from text, so
                // non-numeric input gives common.error.int on staleLimit.
                if (limit > CRLPolicy.MAX_STALE_LIMIT_SECONDS || limit < 0)
                {
                    throw new ValidationException(WebUtils.lookupMessage("crl.invalid.stale.limit"));
                }
                else
                {
                    policy.setStaleLimit(secs);
                    policy.setStaleMultiplier(mult);
                }
            }
            catch (NumberFormatException ex)
            {
                errors.add("staleLimit", new ActionMessage("common.error.int"));
            }
            catch (ValidationException ex)
            {
                WebUtils.addError(errors, "staleLimit", ex);
            }

        }

        // NOTE: allow future can be set regardless
        policy.setAllowFutureCrls(form.isAllowFutureCrls());
        if (policy.isAllowFutureCrls())
        {
            try
            {
                int secs = Integer.parseInt(form.getFutureLimit());
                int mult = form.getFutureMultiplier();
                int limit = secs * mult;

                // Mirrors the stale check against MAX_FUTURE_LIMIT_SECONDS, with errors attached
                // to futureLimit.
                if (limit > CRLPolicy.MAX_FUTURE_LIMIT_SECONDS || limit < 0)
                {
                    throw new ValidationException(WebUtils.lookupMessage("crl.invalid.future.limit"));
                }
                else
                {
                    policy.setFutureLimit(secs);
                    policy.setFutureMultiplier(mult);
                }
            }
            catch (NumberFormatException ex)
            {
                errors.add("futureLimit", new ActionMessage("common.error.int"));
            }
            catch (ValidationException ex)
            {
                WebUtils.addError(errors, "futureLimit", ex);
            }
        }

        // Only a system-default policy is saved from this step; any other policy is only
        // redisplayed here, and only when no error was recorded.
        if (policy.isSystemDefault())
        {
            // The stored policy, as it was before the form's name and settings were applied, is
            // what addOrModifyPolicy restores if a rename fails.
            CRLPolicy storedPolicy = CRLManager.getInstance().getCRLPolicy(form.getOldName());
            // When nothing is stored under the old name, a clone of the edited policy serves as
            // the restore copy.
            addOrModifyPolicy(form, errors, policy, storedPolicy == null ? policy.clone() : storedPolicy);
        }
        else
        {
            if (errors.isEmpty())
            {
                populateForm(form, policy, errors);
            }
        }
    }

    /**
     * Applies the form, refreshes the page fields, and passes the policy type to
     * WebUtils.findForward along with the errors, so the source page shown depends on the type.
     */
    private static ActionForward showSource(CrlForm crlForm, ActionErrors errors, ActionMapping mapping,
            HttpServletRequest request, CRLManager crlManager)
    {
        CRLPolicy policy = getCrlPolicy(crlForm, crlManager);
        String crlPolicyType = policy.getCRLPolicyType();

        populateForm(crlForm, policy, errors);
        return WebUtils.findForward(request, mapping, crlPolicyType, errors);
    }

    private static void saveSource(CrlForm form, ActionErrors errors, CRLManager crlManager)
    {
        // The clone is taken from the stored policy before getCrlPolicy applies the form's name,
        // type and cache settings. It is what addOrModifyPolicy restores if a rename fails.
        CRLPolicy storedPolicy = crlManager.getCRLPolicy(form.getOldName());
        CRLPolicy oldPolicy = storedPolicy == null ? null : storedPolicy.clone();
        CRLPolicy policy = getCrlPolicy(form, crlManager);
        // A new policy has nothing stored, so its own clone, taken after the form values were
        // applied, becomes the restore copy.
        if (oldPolicy == null)
        {
            oldPolicy = policy.clone();
        }

        String crlPolicyType = policy.getCRLPolicyType();
        // Each type saves only its own source fields, and cdp has none. Any type not listed,
        // including ldap, goes to saveLdap, which acts only when the type is ldap. Every branch
        // then reaches addOrModifyPolicy, which saves only if no error was recorded.
        switch (crlPolicyType)
        {
        case "url":
            saveURL(form, policy, errors);
            break;
        case "local":
            saveFile(form, policy, errors);
            break;
        case "xkms":
            saveXkms(form, policy, errors);
            break;
        case "cdp":
            break;
        default:
            saveLdap(form, policy, errors);
            break;
        }

        addOrModifyPolicy(form, errors, policy, oldPolicy);
    }

    /**
     * Stores the policy only when the request has no errors, so any earlier field error leaves
     * CRLManager untouched. A new form adds the policy; a changed name removes the old entry and
     * adds the renamed one; an unchanged name modifies it in place. For an existing policy the
     * form's old name must be set, since equals is called on it.
     */
    private static void addOrModifyPolicy(CrlForm form, ActionErrors errors, CRLPolicy policy,
            CRLPolicy oldPolicy)
    {
        if (errors.isEmpty())
        {
            CRLManager crlManager = CRLManager.getInstance();

            // Trace marker for reaching the save with an empty error list.
            logger.finer("size == 0");
            try
            {
                if (form.isNewPolicy())
                {
                    logger.finer("saving new policy");
                    crlManager.addCRLPolicy(policy);
                }
                else if (!form.getOldName().equals(form.getName()))
                {
                    //
                    // policy name changed, save with new name
                    //
                    logger.finer("saving policy with name change");

                    // The old policy is removed before the renamed one is added. If the add fails
                    // with ManagerException, oldPolicy is put back and the error shown. OldName is updated only after
                    // a successful add, so a failed rename keeps later requests pointed at the old
                    // name.
                    crlManager.removeCRLPolicy(form
                            .getOldName());
                    try
                    {
                        crlManager
                                .addCRLPolicy(policy);
                        form
                                .setOldName(policy
                                        .getReferenceName());
                    }
                    catch (ManagerException e)
                    {
                        // put back the old policy, and show why the rename failed
                        crlManager.addCRLPolicy(oldPolicy);
                        // This restore add sits outside the inner try; if it throws, the outer
                        // catch reports that failure instead.
                        WebUtils.addError(errors, ActionErrors.GLOBAL_MESSAGE, e);
                    }
                }
                else
                {
                    logger.finer("saving policy without name change");
                    // The name is unchanged, so the entry is updated in place and no restore copy
                    // is involved.
                    crlManager.modifyCRLPolicy(policy);
                }
            }
            catch (Exception e)
            {
                // Exceptions from add, remove, modify and a failed restore all end here as one
                // global error.
                WebUtils.addError(errors, ActionErrors.GLOBAL_MESSAGE, e);
            }
        }
    }

    /**
     * Reached for every type not handled by the switch; the ldap check means those other types
     * change nothing. Server and port are validated separately, so both fields can show errors in
     * one pass. A port of "389" parses to 389, "abc" gives common.error.port, and a number the
     * policy rejects gives the policy's own message.
     */
    private static void saveLdap(CrlForm form, CRLPolicy policy, ActionErrors errors)
    {
        String type = policy.getCRLPolicyType();
        if ("ldap".equals(type))
        {
            try
            {
                policy.setLDAPServer(form.getLdapServer());
            }
            catch (ValidationException ex)
            {
                WebUtils.addError(errors, "ldapServer", ex);
            }
            try
            {
                policy.setLDAPServerPort(Integer.parseInt(form.getLdapPort()));
            }
            catch (ValidationException ex)
            {
                WebUtils.addError(errors, "ldapPort", ex);
            }
            catch (NumberFormatException ex)
            {
                errors.add("ldapPort", new ActionMessage("common.error.port"));
            }
        }
    }

    private static void saveURL(CrlForm form, CRLPolicy policy, ActionErrors errors)
    {
        String type = policy.getCRLPolicyType();
        if ("url".equals(type))
        {
            try
            {
                String url = form.getUrl();

                // Checking the URL text is left to CRLPolicy.setUrl; its message is attached to
                // the url field.
                policy.setUrl(url);
            }
            catch (ValidationException ex)
            {
                WebUtils.addError(errors, "url", ex);
            }
        }
    }

    /**
     * Picks the CRL bytes from the chosen source, then stores them with one setCRLFileContents
     * call whose ValidationException is reported against that source's field. crlBytes stays null
     * when the source failed, was allowed to be empty, or fileSourceType matched none of the four
     * values. In each of those cases the policy's existing contents are untouched.
     */
    private static void saveFile(CrlForm form, CRLPolicy policy, ActionErrors errors)
    {
        String type = policy.getCRLPolicyType();
        if ("local".equals(type))
        {
            String errorProperty = null;
            byte[] crlBytes = null;

            if ("upload".equals(form.getFileSourceType()))
            {
                errorProperty = "crlFile";
                try
                {
                    boolean prevExists = policy.getCRLFileContents() != null;
                    crlBytes = form.getCrlFile().getFileData();

                    // Only if the file to be uploaded is zero length and the
                    // previously uploaded file exists, do we keep the
                    // previous file.
                    if (crlBytes.length <= 0 && prevExists)
                    {
                        // For example, editing a policy with a stored file and submitting no file
                        // gives a zero-length array, which becomes null and keeps the file. On a
                        // policy with no stored file, the empty array is still passed to
                        // setCRLFileContents.
                        crlBytes = null;
                    }
                }
                catch (IOException ex)
                {
                    crlBytes = null;
                    WebUtils.addError(errors, "crlFile", ex);
                }
            }
            else if ("paste".equals(form.getFileSourceType()))
            {
                errorProperty = "crlText";
                String text = form.getCrlText();
                if (StringUtils.isEmpty(text))
                {
                    errors.add(errorProperty, new ActionMessage("common.error.required"));
                }
                else
                {
                    // Pasted text is stored as its UTF-8 bytes.
                    crlBytes = text.getBytes(StandardCharsets.UTF_8);
                }
            }
            else if ("http".equals(form.getFileSourceType()))
            {
                errorProperty = "crlUrl";
                try
                {
                    // getBytesFromUrl can also return null after adding its own crlUrl error for
                    // an empty URL, which skips the store below.
                    crlBytes = getBytesFromUrl(form.getCrlUrl(), errors);
                }
                catch (Exception ex)
                {
                    WebUtils.addError(errors, "crlUrl", ex);
                }
            }
            else if ("generate".equals(form.getFileSourceType()))
            {
                try
                {
                    PKIManager pkiManager = PKIManager.getInstance();
                    // A bad serial number is reported on crlSerialNumbers; any other exception,
                    // from finding the key pair through signing, goes to crlSignerKeyPair.
                    // NumberFormatException has to be caught before Exception, which would
                    // otherwise absorb it.
                    FSTrustedKeyPair keyPair = pkiManager.getActiveFSTrustedKeyPair(form.getCrlSigningKeyPair());
                    crlBytes = generateNewCrlBytes(keyPair, form.getCrlSerialNumbers());
                }
                catch (NumberFormatException ex)
                {
                    WebUtils.addError(errors, "crlSerialNumbers", "crl.error.numberFormatException", ex);
                }
                catch (Exception ex)
                {
                    WebUtils.addError(errors, "crlSignerKeyPair", ex);
                }
            }

            if (crlBytes != null)
            {
                try
                {
                    policy.setCRLFileContents(crlBytes);
                }
                catch (ValidationException ex)
                {
                    WebUtils.addError(errors, errorProperty, ex);
                }
            }
        }
    }

    /**
     * XKMS fields are written without validation. The only checks add a notice when an option is
     * on but SecurityPolicyManager holds no verification or, in the second case, no signature
     * policies.
     */
    private static void saveXkms(CrlForm form, CRLPolicy crlPolicy, ActionErrors errors)
    {
        if ("xkms".equals(crlPolicy.getCRLPolicyType()))
        {
            crlPolicy.setXkmsRemotePolicy(form.getXkmsRemotePolicy());
            crlPolicy.setXkmsRemotePath(form.getXkmsRemotePath());
            crlPolicy.setXkmsSignatureRequired(form.isXkmsSignatureRequired());
            if (crlPolicy.isXkmsSignatureRequired())
            {
                crlPolicy.setXkmsVerificationPolicy(form.getXkmsVerPolicy());

                checkVerificationPolicies(errors);
            }

            crlPolicy.setXkmsSign(form.isXkmsSign());
            if (crlPolicy.isXkmsSign())
            {
                crlPolicy.setXkmsSignaturePolicy(form.getXkmsSigPolicy());

                checkSignaturePolicies(errors);
            }

        }
    }

    /**
     * Rebuilds four dropdowns from manager state: remote endpoints, verification policies,
     * signature policies and CRL signing key pairs. None depends on the policy being edited, so
     * new and existing policies get the same lists.
     */
    private static void populateDropdowns(CrlForm form)
    {
        //-----------------------------------------------------------------
        // set up xkms remote tab dropdowns

        CommunicationManager commManager = CommunicationManager.getInstance();
        ListenerEndpoint[] listenerEndpoints = commManager.getRemoteInfos();
        List<CrlForm.Remote> list = new ArrayList<>(listenerEndpoints.length);
        SecurityPolicyManager securityManager = SecurityPolicyManager.getInstance();
        List<XmlChooserForm.Policy> verList = TaskVerifyAction.getDropdown(securityManager.getVerificationPolicies());
        List<XmlChooserForm.Policy> sigList = TaskSignAction.getDropdown(securityManager.getSignaturePolicies());
        for (ListenerEndpoint listenerEndpoint : listenerEndpoints)
        {
            String name = listenerEndpoint.getName();
            UiAbstractNetworkPolicy uiPolicy;
            try
            {
                uiPolicy = (UiAbstractNetworkPolicy)UiManagedObjectFactory.createUiManagedObject(
                        commManager.getNetworkPolicy(name));
            }
            catch (PolicyNotFoundException ex)
            {
                // An endpoint whose network policy cannot be found is left out of the remote list
                // instead of failing the page.
                continue;
            }
            String endptUrl = listenerEndpoint.getRemoteUrl();
            // The endpoint name is both the value and the label; the link URL comes from the UI
            // wrapper of its network policy.
            list.add(new CrlForm.Remote(name, name, endptUrl, uiPolicy.getLinkUrl()));
        }
        WebUtils.sortByProperty(list, CrlForm.Remote.class, "name", true);
        form.setRemotePolicyDropdown(list);

        // Verification and signature choices are sorted by displayName; remotes above are sorted
        // by name.
        WebUtils.sortByProperty(verList, XmlChooserForm.Policy.class, "displayName", true);
        form.setVerPolicyDropdown(verList);
        WebUtils.sortByProperty(sigList, XmlChooserForm.Policy.class, "displayName", true);
        form.setSigPolicyDropdown(sigList);

        // Set up the dropdown list of key pairs, but only those that can be used
        // to generate a CRL.  Only CA certificates that can issue CRLs.
        PKIManager pkiManager = PKIManager.getInstance();
        FSTrustedKeyPair[] keyPairs = pkiManager.getActiveFSTrustedKeyPairs();
        // Keeps only key pairs whose first chain certificate is X.509, is a CA and is allowed to
        // sign CRLs, so the generate option lists only usable signers.
        keyPairs = ManagedObjectUtil.filterObjects(keyPairs,
            (FSTrustedKeyPair object) -> {
                Certificate cert = Objects.requireNonNull(object.getCertificateChain())[0];
                if (cert instanceof X509Certificate)
                {
                    X509Certificate x509Cert = (X509Certificate) cert;

                    return PKIKeyStoreUtils.isCa(x509Cert)
                            && CrlRevocationChecker.canSignCrl(x509Cert);
                }
                return false;
            }
        );
        // The array passed in is sized to the filtered key pairs, and the resulting wrappers
        // become the signing dropdown.
        UiFSTrustedKeyPair[] uiKeyPairs = (UiFSTrustedKeyPair[])UiManagedObjectFactory.createUiManagedObjects(keyPairs,
                null, null, new UiFSTrustedKeyPair[keyPairs.length]);
        form.setCrlSigningKeyPairDropdown(Arrays.asList(uiKeyPairs));
    }

    /**
     * Generate a new CRL byte array, given a key pair and a list of serial numbers.
     *
     * @param keyPair  the key pair from which to generate the CRL.
     * @param serialNumbers  the list of serial numbers to include in the CRL.
     * @return bytes for the newly generated CRL.
     *
     * @throws OperatorCreationException if there is a problem initializing the content signer.
     * @throws IOException if there is a problem encoding the CRL.
     * @throws NumberFormatException if there are improperly formatted serial
     *      numbers in the serial number list.
     */
    private static byte[] generateNewCrlBytes(FSTrustedKeyPair keyPair, String serialNumbers)
            throws OperatorCreationException, IOException
    {
        // Splits the text on the "\r\n" delimiter argument, with backslash as the escape
        // character; each token is then parsed as one serial number.
        String serialNumberTokens[] = StringUtils.splitWithEscape(serialNumbers,
                "\r\n", false, '\\', new char[0], false, true, true);
        List<BigInteger> serialNumbersList = new ArrayList<BigInteger>();
        for (String serialNumber : serialNumberTokens)
        {
            BigInteger bigInt;
            // A lowercase 0x prefix selects hexadecimal, so "0x1F" and "31" both give 31. An
            // uppercase 0X, or any non-digit, makes the BigInteger constructor throw
            // NumberFormatException, which saveFile reports on crlSerialNumbers.
            if (serialNumber.startsWith("0x"))
            {
                bigInt = new BigInteger(serialNumber.substring(2), 16);
            }
            else
            {
                bigInt = new BigInteger(serialNumber, 10);
            }
            serialNumbersList.add(bigInt);
        }

        // The CRL issuer is the subject of the key pair's first certificate, which matches the key
        // that signs it.
        X509Certificate cert = (X509Certificate)Objects.requireNonNull(keyPair.getCertificateChain())[0];

        // One timestamp serves as the CRL's this-update time and as every entry's revocation date,
        // and each entry gets reason unspecified. No next-update time is set on this builder.
        Date timestamp = new Date();
        JcaX509v2CRLBuilder crlBuilder = new JcaX509v2CRLBuilder(cert.getSubjectX500Principal(), timestamp);
        for (BigInteger serialNumber : serialNumbersList)
        {
            crlBuilder.addCRLEntry(serialNumber, timestamp, CRLReason.unspecified);
        }
        // CryptoManager picks a SHA-384 signature algorithm name suited to the private key, and
        // getContentSigner then uses it with the same key.
        String sigAlg = CryptoManager.getSignatureAlgorithm("SHA-384", keyPair.getPrivateKey());
        ContentSigner contentSigner = getContentSigner(keyPair.getPrivateKey(), sigAlg);

        // build signs the assembled CRL; getEncoded yields its ASN.1 encoding, which saveFile
        // stores just as it would uploaded bytes.
        X509CRLHolder crlHolder = crlBuilder.build(contentSigner);
        return crlHolder.getEncoded();
    }

    /**
     * Get a content signer to use for signing the CRL.
     *
     * @param key  the private key to use for signing.
     * @param sigAlg The signature algorithm to use for signing.
     * @return the content signer.
     * @throws OperatorCreationException if there is a problem creating the
     *     content signer.
     *
     */
    private static ContentSigner getContentSigner(PrivateKey key, String sigAlg)
        throws OperatorCreationException
    {
        JcaContentSignerBuilder builder =
                new JcaContentSignerBuilder(sigAlg);
        // The signer takes its randomness from CryptoManager's SecureRandom instead of the
        // builder's default source.
        builder.setSecureRandom(CryptoManager.getSecureRandom());
        return builder.build(key);
    }

    private static byte[] getBytesFromUrl(String url, ActionErrors errors) throws Exception
    {
        //---------------------------------------------------------------------
        // Go and get the CRL with the indicated URL.

        byte[] crlBytes = null;
        // An empty URL adds a required error and returns null without fetching anything.
        if (StringUtils.isEmpty(url))
        {
            errors.add("crlUrl", new ActionMessage("common.error.required"));
        }
        else
        {
            URI uri = new URI(url);
            // The scheme is lowercased, so ldap and ldaps in any letter case take the LDAP path.
            String scheme = uri.getScheme().toLowerCase();
            if (scheme.startsWith("ldap"))
            {
                // Schedules an interrupt of this request thread, so an LDAP read that outlasts
                // LDAP_QUERY_TIMEOUT is interrupted.
                InterruptScheduler.Ticket interruptHandle;
                interruptHandle = InterruptScheduler.schedule
                            (Thread.currentThread(),
                             LDAP_QUERY_TIMEOUT);
                try
                {
                    crlBytes = LdapCrlLoader.loadCrlBytes(url);
                }
                finally
                {
                    // Interrupt the thread whether or not the query succeeded.
                    interruptHandle.interruptNow();
                    // Thread.interrupted() both tests and clears the flag, so the request thread
                    // leaves this method with no pending interrupt. A false result only means no
                    // interrupt was seen, and it is just logged.
                    if (!Thread.interrupted())
                    {
                        logger.finer("Failed to interrupt thread");
                    }
                }
            }
            else
            {    // not an LDAP URL; assume it
                // to be another kind of URL
                crlBytes = WebUtils.getBytesFromURL(url, errors);
            }
        }
        return crlBytes;
    }

    /**
     * Adds the crl.noVerifyPolicies notice to the given list when SecurityPolicyManager holds no
     * verification policies at all; the policy chosen in the form is not examined.
     */
    private static void checkVerificationPolicies(ActionErrors errorList)
    {
        SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();
        if (securityPolicyManager.getVerificationPolicies().length == 0)
        {
            WebUtils.addMessage(errorList, "crl.noVerifyPolicies");
        }
    }

    /**
     * Same check for signature policies, adding crl.noSignPolicies when none exist.
     */
    private static void checkSignaturePolicies(ActionErrors errorList)
    {
        SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();
        if (securityPolicyManager.getSignaturePolicies().length == 0)
        {
            WebUtils.addMessage(errorList, "crl.noSignPolicies");
        }
    }
}
