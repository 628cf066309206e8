/*
 * Builds the key list page by gathering PKI entries, PGP key policy maps and SSH keys into one
 * list of form rows. Each row is kept only if it matches the search text and the label scope. The
 * whole list is then sorted and the requested page is sliced out. Before listing, the action can
 * delete the selected rows, which it identifies by their serialized descriptors. Alternatively it
 * streams an export of all PGP key rings and skips the listing. KeyTableDecorator renders each
 * row's cells for displaytag and marks expired and expiring rows.
 */
package com.ralreza.web.actions;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.PgpKeyPolicyMap;
import com.ralreza.server.security.pgp.PgpKeyExpiry;
import com.ralreza.server.security.pgp.PgpException;
import com.ralreza.server.security.pgp.PgpManager;
import com.ralreza.server.security.pki.FSTrusted;
import com.ralreza.server.security.pki.FSTrustedCertificate;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.FSTrustedX509Certificate;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.security.ssh.SshKey;
import com.ralreza.server.security.ssh.SshKeyManager;
import com.ralreza.util.AccessRecord;
import com.ralreza.util.CollectionUtils;
import com.ralreza.util.DateUtils;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.LexicographicComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.KeyListForm;
import com.ralreza.web.forms.KeyListForm.Key;
import com.ralreza.web.taglib.DependenciesTag;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.ResponseUtils;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.displaytag.properties.SortOrderEnum;

/** 
 * Generates a list of all the keys in the system. 
 */ 
public final class KeyListAction extends Action 
{ 
    // Supports the keys full view option of the key list page.
    private static final String KEY_LIST_FULL_VIEW_ATTR = "keyListFullView";

    /**
     * Cookie names handed to the form, which saves and restores the search text and label scope
     * under them between visits.
     */
    private static final String COOKIE_SEARCH_NAME = "KeyListSearch";

    private final static String COOKIE_SCOPE_NAME = "KeyListScope";

    /**
     * All logging in this class is at finer level and traces the progress of list building and
     * export.
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    /**
     * Serves as both the upper bound and the fallback page size: a form value of 0, a negative
     * value or anything above 1000 becomes 1000.
     */
    private final static int DEFAULT_ITEMS_PER_PAGE = 1000;

    /** 
     * Generate a list of all the keys in the system.
     */
    @Override
    public final ActionForward execute(
        ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response)
    {
        // The cast requires the mapping to be configured with a KeyListForm.
        KeyListForm lForm = (KeyListForm)form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);

        // The mapping parameter selects the operation. "delete" removes the selected keys and then
        // lists. "exportAllPgpKeys" streams a file and returns without listing. Any other value
        // only lists.
        String action = mapping.getParameter() ;
        if ("delete".equals(action)) 
        {
            // Deleting before populateList means the rebuilt list no longer shows removed keys.
            // Per-key failures go into errors and the list is still shown.
            delete(lForm, errors);
        }
        // Gets and sets search filter and scope from cookie before populating the list.
        lForm.setSearchCookies(request, response, COOKIE_SEARCH_NAME, COOKIE_SCOPE_NAME);
        if("exportAllPgpKeys".equals(action))
        {
            // The export writes the response body itself, so the list is not built for this
            // request.
            exportAllPgpKeys(response, errors);
            return WebUtils.findForward(request, mapping, errors) ;
        }

        // A request parameter overrides the stored choice. When it is absent, the value kept in
        // the session is reused, so the full-view toggle persists across requests.
        String keyListFullView = request.getParameter(KEY_LIST_FULL_VIEW_ATTR);
        HttpSession session = request.getSession();
        if (keyListFullView == null)
        {
            Object sessionAttrValue = session.getAttribute(KEY_LIST_FULL_VIEW_ATTR);
            if (sessionAttrValue != null)
            {
                // The session holds a Boolean, whose toString gives "true" or "false", so it
                // compares correctly with the check below.
                keyListFullView = sessionAttrValue.toString();
            }
        }

        //If itemsPerPage is out of bounds, reset it to default.
        int itemsPerPage = lForm.getItemsPerPage();
        if (itemsPerPage <= 0 || itemsPerPage > DEFAULT_ITEMS_PER_PAGE)
            lForm.setItemsPerPage(DEFAULT_ITEMS_PER_PAGE);

        // In full view sortDefault stays null and populateList takes the sort column from the
        // request. Otherwise sorting is fixed to name.
        String sortDefault = null;
        if ("true".equals(keyListFullView))
        {
            session.setAttribute(KEY_LIST_FULL_VIEW_ATTR, Boolean.TRUE);
        }
        else
        {
            session.setAttribute(KEY_LIST_FULL_VIEW_ATTR, Boolean.FALSE);
            sortDefault = "name";
        }

        populateList(request, lForm, sortDefault);

        return WebUtils.findForward(request, mapping, errors) ;
    } 

    /**
     * Collects rows from three sources with the same filter rule. Labels from every entry,
     * matching or not, are gathered into allLabels for the label tag list. The full list is sorted
     * before the current page is cut from it, so paging follows one order across all sources.
     */
    private final void populateList(HttpServletRequest request, KeyListForm lForm, 
        String sortCriterion)
    {
        List<Key> keyList = new LinkedList<Key>();
        PKIManager pm = PKIManager.getInstance();
        logger.finer("Getting FSTrusted aliases");
        String[] aliases = pm.getFSTrustedNames();
        logger.finer("Got FSTrusted aliases");

        logger.finer("Building key list");

        String searchText = lForm.getSearch();
        String searchScope = lForm.getSearchScope();
        // A scope of "a,b" becomes ["a","b"]. A null scope would throw here, so the form must
        // supply a non-null value.
        List searchScopeList = Arrays.asList(searchScope.split(","));
        // One shared instant, so every row's expired and expiring flags are judged against the
        // same time.
        Date now = new Date();
        // The set collapses a label shared by several keys into one entry.
        Set<String> allLabels = new HashSet<String>();
        for (String alias : aliases)
        {
            FSTrusted trusted = pm.getFSTrusted(alias);

            // A null label list is replaced by an empty one, so containsAny and createKey always
            // receive a list.
            List<String> labels = trusted.getLabels() == null ? new ArrayList<String>() : trusted.getLabels();
            if (!CollectionUtils.isNullOrEmpty(labels))
            {
                allLabels.addAll(labels);
            }

            // An entry is listed when the text filter accepts it and it either shares at least one
            // label with the scope or the scope is empty.
            if (ManagedObjectUtil.matchesFilter(searchText, trusted) &&
                (CollectionUtils.containsAny(searchScopeList, labels) || 
                StringUtils.isEmpty(searchScope)))
            {
                Key key = createKey(labels, alias, trusted, now);
                keyList.add(key);
            }
        }
        logger.finer("Built key list");

        // Don't include PGP keys in FIPS mode or without the FTP PGP feature
        LicenseManager manger = LicenseManagerFactory.getLicenseManagerInstance();
        FipsManager fipsManager = FipsManager.getInstance();
        PgpKeyPolicyMap[] policyMaps = null;
        // policyMaps stays null when the feature is missing or FIPS mode is on, which leads to the
        // log-only else branch below.
        if (manger.supportsFeature(Feature.FTP_PGP) && !fipsManager.isFipsMode())
        {
            policyMaps = PgpManager.getInstance().getPgpKeyPolicyMaps();
        }

        if (policyMaps != null)
        {
            for (final PgpKeyPolicyMap policyMap : policyMaps)
            {
                Key key;
                final List<String> labels = policyMap.getLabels() == null ? new ArrayList<String>() : policyMap.getLabels();
                if (!CollectionUtils.isNullOrEmpty(policyMap.getLabels()))
                {
                    allLabels.addAll(policyMap.getLabels());
                }
                if (ManagedObjectUtil.matchesFilter(searchText, policyMap) &&
                    (CollectionUtils.containsAny(searchScopeList, labels) || 
                    StringUtils.isEmpty(searchScope)))
                {
                    key = createPgpKey(now, policyMap); 
                    keyList.add(key);
                }
            }
        }
        else
            logger.finer("0 pgp keys found");

        // Don't include SSH keys in FIPS mode or without the SFTP feature
        if (manger.supportsFeature(Feature.SFTP) && !fipsManager.isFipsMode())
        {
            SshKey[] sshKeys = SshKeyManager.getInstance().getSshKeys();
            for (SshKey sshKey : sshKeys)
            {
                // SSH keys follow the same null-label handling and inclusion rule as PKI entries.
                // The raw, possibly null, label list is what createSshKey stores on the row.
                final List<String> labels = sshKey.getLabels() == null ? new ArrayList<String>() : sshKey.getLabels();
                if (!CollectionUtils.isNullOrEmpty(sshKey.getLabels()))
                {
                    allLabels.addAll(sshKey.getLabels());
                }
                if (ManagedObjectUtil.matchesFilter(searchText, sshKey) &&
                    (CollectionUtils.containsAny(searchScopeList, labels) || 
                    StringUtils.isEmpty(searchScope)))
                {
                    keyList.add(createSshKey(sshKey));
                } 
            }
        }

        // The form gets every matched row. The paginated list set below carries only the current
        // page.
        lForm.setList(keyList);

        logger.finer("Setting sublist");

        // Get pagination attribute by using PaginationAttribute object 
        PaginationAttributes paginationAttributes = new PaginationAttributes(request);
        int startPage = paginationAttributes.getPageNumber();

        // Only "expiration" from the request is honoured; any other requested column falls back to
        // "name". This applies only when the caller passed no sortCriterion, that is, in full
        // view.
        String defaultCriterion = "expiration".equals(
            paginationAttributes.getSortCriterion()) ? "expiration" : "name";
        String sortCriterionToUse = sortCriterion == null ? defaultCriterion : sortCriterion;
        SortOrderEnum sortDirection = paginationAttributes.getSortDirection();

        //Use items per page from the form.
        int pageSize = lForm.getItemsPerPage();

        // A page past the last one shows the last page.
        startPage = Math.min(startPage, Math.max(1, (keyList.size() + pageSize - 1) / pageSize));
        // With 2500 keys, 1000 per page and page 5 requested, the clamp above gives page 3,
        // startIndex 2000 and endIndex 2500. An empty list clamps to page 1, with both indices 0
        // and an empty page.
        int startIndex = (startPage - 1) * pageSize;
        int endIndex = Math.min(keyList.size(), startIndex + pageSize); // end index of the current page

        // Any direction other than ASCENDING, including null, sorts descending.
        boolean ascending = SortOrderEnum.ASCENDING == sortDirection;
        WebUtils.sortByProperty(keyList, Key.class, sortCriterionToUse, ascending, 
            LexicographicComparator.INSTANCE);

        // subList is a view backed by keyList, so keyList must not be structurally changed while
        // the page is in use.
        List subList = keyList.subList(startIndex, endIndex);

        // The total size is passed alongside the page so the pager can compute the page count.
        lForm.setPaginatedList(new PaginatedListImpl<Object>(subList, keyList.size(), pageSize, startPage,
            sortCriterionToUse, sortDirection));

        if (!CollectionUtils.isNullOrEmpty(allLabels))
        {
            // The joined label set supplies the tag choices. It is left unset when no key has
            // labels.
            lForm.setLabelTags(StringUtils.join(allLabels));
        }

        logger.finer("Set sublist");
    }

    /**
     * SSH keys have no expiry, so the expiration is fixed to NEVER_EXPIRES with both flags false
     * and an empty email. The status is always active, and the type depends only on whether a
     * private part exists.
     */
    private Key createSshKey(SshKey sshKey)
    {
        Key key = new Key();
        key.setDescriptor(ManagedObjectDescriptor.create(sshKey).toSerializedString());
        key.setLink(sshKey.getLink());
        key.setSsh(true);
        key.setName(sshKey.getDisplayName());
        key.setLabels(sshKey.getLabels());
        if (sshKey.isPrivate())
        {
            key.setTypeMessageKey("keyList.sshKeyPair");
        }
        else
        {
            key.setTypeMessageKey("keyList.sshPublicKey");
        }
        key.setSize(Integer.toString(sshKey.getKeySize()));
        key.setStatusMessageKey("keyList.active");
        setCreationDate(key, sshKey.getAccessRecords());
        long lastUsed = sshKey.getLastUsed();
        // A lastUsed of 0 means the key has never been used and shows a localized message. Other
        // values are epoch milliseconds shown in Date's default text format.
        if (lastUsed == 0)
        {
            key.setLastUsed(WebUtils.lookupMessage("pgpkpm.never.been.used"));   
        } 
        else
        {
            key.setLastUsed((new Date(lastUsed)).toString());
        }
        key.setExpiration(PgpKeyExpiry.NEVER_EXPIRES);
        key.setExpired(false);
        key.setExpiring(false);
        key.setEmail("");
        key.setSystemDefault(sshKey.isSystemDefault());
        return key;
    }

    /**
     * A key pair is recognised by getIsKeyPair() == 1. The creation date is preferred and the
     * import date is the fallback. The expired and expiring flags are set only when the map has an
     * expiry date.
     */
    private Key createPgpKey(Date now, PgpKeyPolicyMap policyMap)
    {
        Key key = new Key();
        try
        {
            key.setDescriptor(ManagedObjectDescriptor.create(policyMap).toSerializedString());
            key.setLink(policyMap.getLink());
            key.setPgp(true);
            key.setName(policyMap.getKeyAlias());
            key.setLabels(policyMap.getLabels());
            if (policyMap.getIsKeyPair() == 1)
            {
                key.setTypeMessageKey("keyList.pgpKeyPair");
            }
            else
            {
                key.setTypeMessageKey("keyList.pgpPublicKey");
            }  
            // A 2048-bit master key with a 1024-bit subkey gives the size text "2048/1024";
            // without a subkey it stays "2048".
            String masterSubLength = String.valueOf(policyMap.getMasterKeyLength());
            if (policyMap.getHasSubKey() == true)
            {
                masterSubLength += "/" + policyMap.getSubKeyLength();
            }
            key.setSize(masterSubLength);
            key.setStatusMessageKey("keyList.active");
            if (policyMap.getMasterKeyCreateDate() != null)
            {
                key.setCreatedImported(policyMap.getMasterKeyCreateDate());
            }
            else
            {
                key.setCreatedImported(policyMap.getMasterKeyImportDate());
            }  

            key.setLastUsed(policyMap.getKeyLastUsedDate());
            String expirationDateString = policyMap.getExpiryDateStr();
            key.setExpiration(expirationDateString);
            Date expiryDate = policyMap.getExpiryDate();
            if (expiryDate != null)
            {
                key.setExpired(now.after(expiryDate));
                key.setExpiring(isExpiring(expiryDate, now));
            }  
            key.setEmail(policyMap.getMasterKeyEmail());
            key.setSystemDefault(policyMap.isSystemDefault());
        }
        catch (Throwable t)
        {
            // swallow unexpected exceptions, the key keeps the values set so far
        }
        return key;
    }

    /**
     * Used for PKI entries. The type message comes from the runtime class, and an FSTrusted of any
     * other class gets no type key. getStatusMessage throws for an unrecognised status and nothing
     * here catches it. Expiry comes from the entry's certificate, or the head of its chain for key
     * pairs.
     */
    private Key createKey(List<String> labels, String alias, FSTrusted trusted, Date now)
    { 
        Key key = new Key();
        key.setDescriptor(ManagedObjectDescriptor.create(trusted).toSerializedString());
        key.setLink(trusted.getLink());
        key.setName(alias);
        key.setLabels(labels);
        key.setSize(String.valueOf(trusted.getKeySize()));
        if (trusted instanceof FSTrustedX509Certificate)
        {
            key.setTypeMessageKey("keyList.certificate");
        }
        else if (trusted instanceof FSTrustedCertificate)
        {
            key.setTypeMessageKey("keyList.certificate");
        }
        else if (trusted instanceof FSTrustedKeyPair)
        {
            key.setTypeMessageKey("keyList.keyPair");
        }

        key.setStatusMessageKey(getStatusMessage(trusted));

        X509Certificate x509Certificate = getX509Certificate(trusted);
        setExpiration(now, key, x509Certificate);

        setCreationDate(key, trusted.getAccessRecords());
        key.setSystemDefault(trusted.isSystemDefault());
        return key;
    }

    /**
     * Without a certificate, the expiration shows a single space and both flags keep their
     * defaults. Otherwise the certificate's notAfter date drives the text and both flags.
     */
    private void setExpiration(Date now, Key key, X509Certificate x509Certificate)
    {
        if (x509Certificate == null)
        {
            key.setExpiration(" ");
        }
        else
        {
            Date expiration = x509Certificate.getNotAfter();
            key.setExpiration(DateUtils.formatDate(expiration));
            key.setExpired(expiration.before(now));
            key.setExpiring(isExpiring(expiration, now));
        }
    }

    /**
     * A key pair yields the first element of its certificate chain. Any other FSTrusted type, an
     * empty chain, or an IllegalStateException from the getters yields null.
     */
    private X509Certificate getX509Certificate(FSTrusted trusted)
    {
        X509Certificate x509Certificate = null;
        try
        {
            if (trusted instanceof FSTrustedX509Certificate)
            {
                x509Certificate = ((FSTrustedX509Certificate)trusted).getX509Certificate();
            }
            else if (trusted instanceof FSTrustedKeyPair)
            {
                Certificate[] certificates = ((FSTrustedKeyPair)trusted).getCertificateChain();
                if (certificates != null && certificates.length > 0)
                {
                    // get first certificate, it should be chain head
                    x509Certificate = (X509Certificate)certificates[0]; 
                }
            }
        }
        catch (IllegalStateException ex)
        {
            // swallow this exception because we can proceed with some value missing
        }
        return x509Certificate; 
    }

    private String getStatusMessage(FSTrusted trusted)
    {
        // Status codes 0, 1 and 2 map to active, inactive and awaiting certificate. Any other code
        // reaches the throw below.
        switch (trusted.getStatus())
        {
            case 0 : return "keyList.active";
            case 1 : return "keyList.inactive";
            case 2 : return "keyList.awaitingCertificate";
        }

        // unknown status
        throw new IllegalArgumentException("Invalid key status");
    }

    /**
     * Past dates return false because they count as expired instead. toDays truncates, so an
     * expiry 30 days and 23 hours ahead counts as 30 and is expiring, while 31 days ahead is not.
     */
    private boolean isExpiring(Date date, Date now)
    {
        if (date.before(now)) return false;
        long days = TimeUnit.MILLISECONDS.toDays(date.getTime() - now.getTime());
        return days <= 30;
    }

    /**
     * Each selected value is the serialized descriptor that getSelect put in the row's checkbox.
     * The descriptor's class picks the manager, and anything that is neither PGP nor SSH is handed
     * to the PKI manager. A failure adds a global message and the loop continues with the next
     * key.
     */
    private void delete(KeyListForm lForm, ActionErrors errors)
    {
        String[] selected = lForm.getSelected();
        PgpManager pgpManager = PgpManager.getInstance();
        PKIManager pkiManager = PKIManager.getInstance();
        SshKeyManager sshKeyManager = SshKeyManager.getInstance();
        for (String selectedName : selected)
        {
            ManagedObjectDescriptor mod = ManagedObjectDescriptor.fromSerializedString(selectedName);
            Class clazz = mod.getManagedObjectClass();
            boolean isPgp = PgpKeyPolicyMap.class.isAssignableFrom(clazz);
            boolean isSsh = SshKey.class.isAssignableFrom(clazz);
            String name = mod.getManagedObjectReferenceName();
            try
            {
                if (isPgp)
                {
                    pgpManager.removePgpKeyPolicyMap(name);
                }
                else if (isSsh)
                {
                    sshKeyManager.removeSshKey(name);
                }
                else
                {
                    pkiManager.removeFSTrusted(name);
                }
            }
            catch (ValidationException e)
            {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
            catch (ManagerException e)
            {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
            catch (DependencyException e)
            {
                // Dependency failures report getDependencyMessage instead of getMessage, so the
                // user sees what still uses the key.
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", 
                    e.getDependencyMessage()));
            }
        }
    }

    /**
     * Writes every PGP key ring to the response as a download named "All OpenPGP Keys.asc". The
     * stream is closed in finally even after a failure, and a failed close also counts as a
     * failure. The outcome is logged, and any errors go to the request's error list.
     */
    private final void exportAllPgpKeys(HttpServletResponse response, ActionErrors errors)
    {
        final String ALL_PGPKEYS_FILENAME="All OpenPGP Keys.asc";
        boolean success = true;
        PgpManager manager=PgpManager.getInstance();

        OutputStream out=null;
        try
        {
            out = WebUtils.getResponseOutputStream(ALL_PGPKEYS_FILENAME,response);
            manager.exportAllKeyRings(out);
        }
        catch(PgpException pe)
        {
            success = false;
            ActionMessage actionMessage=new ActionMessage("pgpKey.error.exportException",pe.getMessage());
            errors.add(ActionErrors.GLOBAL_MESSAGE,actionMessage);
        }
        catch(IOException ioe)
        {
            success = false;
            ActionMessage actionMessage=new ActionMessage("pgpKey.error.exportIOException",ioe.getMessage());
            errors.add(ActionErrors.GLOBAL_MESSAGE,actionMessage);
        }
        finally
        {
            try
            {
                if(out!=null)
                {
                    out.close();
                }
            }
            catch(Exception e)
            {
                success = false;
                ActionMessage actionMessage=new ActionMessage("pgpKey.error.exportIOException",e.getMessage());
                errors.add(ActionErrors.GLOBAL_MESSAGE,actionMessage);
            }
        }

        if( success )
        {
            logger.finer("Exported all openpgp keys successfully");
        }
        else
        {
            logger.finer("failure when exported all openpgp keys");
        }
    }

    /**
     * Takes the date of the first access record whose type is 0 and shows an empty string when
     * there is none. accessRecords must not be null, or the loop throws.
     */
    private final void setCreationDate(Key key,AccessRecord[] accessRecords)
    {
        Date creationDate = null;
        for(AccessRecord ar:accessRecords)
        {
            if(ar.getAccessType()==0)
            {
                creationDate = ar.getAccessDate();
                break;
            }
        }
        if(creationDate==null)
            key.setCreatedImported("");
        else
            key.setCreatedImported(DateUtils.formatDate(creationDate));
    }

    /**
     * displaytag calls these getters once per cell for the current row. Text taken from keys is
     * passed through ResponseUtils.filter before it is placed into HTML.
     */
    public static class KeyTableDecorator extends TableDecorator
    {
        @Override
        public void init(PageContext pageContext, Object decorated, TableModel tableModel)
        {
            super.init(pageContext, decorated, tableModel);
        }

        /**
         * Wraps the escaped name in a link to the key's page, then lets DependenciesTag append
         * markup for the row's descriptor.
         */
        public String getName()
        { 
            Key key = getCurrentKey();

            StringBuilder nameTableBuffer = new StringBuilder();
            nameTableBuffer.append("<a href=\"").append(ResponseUtils.filter(key.getLink())).append("\">").
                append(ResponseUtils.filter(key.getName())).append("</a>");
            DependenciesTag.createDependencyTag(nameTableBuffer, key.getDescriptor(), true);   
            return nameTableBuffer.toString();
        }

        public String getLabels()
        { 
            Key key = getCurrentKey();
            List<String> labels = key.getLabels();
            // PGP and SSH rows may carry a null label list because their raw lists are stored;
            // that case renders as an empty cell.
            return labels == null ? "" : ResponseUtils.filter(StringUtils.join((Collection) labels));
        }


        public String getType()
        { 
            return getMessage(getCurrentKey().getTypeMessageKey());
        }

        private Key getCurrentKey()
        {
            return (Key)getCurrentRowObject();
        }

        public String getStatus()
        {
            return getMessage(getCurrentKey().getStatusMessageKey());
        }

        /**
         * This getter and the ones below show a single space in place of null, so the cell is
         * never empty.
         */
        public String getCreatedImported()
        {
            String createdImported = getCurrentKey().getCreatedImported();
            if (createdImported == null)
            {
                createdImported = " ";
            }  
            return createdImported;
        }

        public String getLastUsed()
        { 
            String lastUsed = getCurrentKey().getLastUsed();
            if (lastUsed == null)
            {
                lastUsed = " ";
            }
            return lastUsed;
        }

        /**
         * Returns the expiration text, not the expired flag.
         */
        public String getExpired()
        {
            String expiration = getCurrentKey().getExpiration();
            if (expiration == null)
            {
                expiration = " ";
            }
            return expiration;
        }

        public String getEmail()
        {
            String email = getCurrentKey().getEmail();
            if (email == null)
            {
                email = " ";
            }
            return ResponseUtils.filter(email);
        }

        /**
         * The checkbox value is the serialized descriptor that delete later parses. System-default
         * keys get a disabled box, which browsers do not submit, so those keys cannot be selected
         * for deletion.
         */
        public String getSelect()
        { 
            Key key = getCurrentKey();
            StringBuilder result = new StringBuilder();
            result.append("<input type='checkbox' name='selected' value='");
            result.append(ResponseUtils.filter(key.getDescriptor())).append("' onclick='toggleCheckbox(this, false)'");
            if (key.isSystemDefault())
            {
                result.append(" disabled='disabled'");
            }
            result.append(">");
            return result.toString();
        }

        private static String getMessage(String key)
        {
            return WebUtils.lookupMessage(key);
        }

        @Override
        public String addRowClass()
        {
            Key key = (Key)getCurrentRowObject();
            if (key.isExpired())
            {
                return "error";
            }
            else if (key.isExpiring())
            {
                return "warning";
            }
            else
            {
                return super.addRowClass();
            }
        }
    }
}
