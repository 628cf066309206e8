package com.ralreza.web.actions;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.IndefiniteFieldValidationException;
import com.ralreza.server.security.pki.CertificateImporter;
import com.ralreza.server.security.pki.JksEntry;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.JksImportListForm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Imports the entries selected on the form from a Java key store whose bytes, password and entry
 * list are kept in the session.
 */
public class JksImportListAction extends Action
{
    /**
     * The logger.
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    /**
     * Session attribute names under which the entry list, the raw key store bytes and the store
     * password are read.
     */
    public static final String KEYS = "jksImportKeys";
    public static final String KEYSTORE = "javaKeyStore";
    public static final String STOREPASS = "storepass";

    /**
     * Executes the Struts Action. The keys, key store and store password are taken from the session, the keys selected
     * in the <code>JksImportListForm</code> are filled in with their request values and imported. If validation of
     * some keys fails, only the keys with errors are kept in the session.
     * @param mapping The <code>ActionMapping</code> used to select this instance.
     * @param form The optional <code>ActionForm</code> bean for this request (if any).
     * @param request The HTTP request we are processing.
     * @param response The HTTP response we are producing.
     * @return The <code>ActionForward</code> instance describing where and how control should be forwarded, or
     * <code>null</code> if the response has already been completed.
     */
    @Override
    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
                                 final HttpServletResponse response
    )
    {
        final CertificateImporter certificateImporter = PKIManager.getInstance().getCrlManager();
        final HttpSession session = request.getSession();
        final JksImportListForm jksImportListForm = (JksImportListForm) form;
        final ActionErrors errors = WebUtils.getOrCreateErrors(request);
        List<JksEntry> keys = null;

        try
        {
            // If the attribute is missing, keys stays null and filterKeys fails on it; that
            // failure is logged and shown as a global error.
            keys = (List<JksEntry>) session.getAttribute(KEYS);
            final byte[] keyStore = (byte[]) session.getAttribute(KEYSTORE);
            final String storepass = (String) session.getAttribute(STOREPASS);
            final List<JksEntry> importKeys = filterKeys(keys, jksImportListForm.getSelected());

            // Aliases and passphrases must be set on the entries before importJks receives them.
            getFormValues(request, importKeys);
            certificateImporter.importJks(keyStore, storepass, importKeys);
        }
        catch (final IndefiniteFieldValidationException ifve)
        {
            WebUtils.handleIndefiniteFieldValidationException(ifve, errors);
            // After validation errors, the session keeps only the entries whose fingerprints
            // appear in error property names, so the next page lists just those.
            session.setAttribute(KEYS, filterKeys(keys, getErrorFingerprints(errors)));
        }
        catch (final Exception e)
        {
            logger.severe(e.toString(), e);
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
        }

        return WebUtils.findForward(request, mapping, "success", errors);
    }

    /**
     * Returns an array of fingerprints that have errors associated with them.
     * @param errors The <code>ActionErrors</code>.
     * @return The fingerprints, empty if there are none.
     */
    private String[] getErrorFingerprints(final ActionErrors errors)
    {
        // A set collapses several errors on one entry, such as both the alias and passphrase
        // fields, into one fingerprint.
        final Set<String> fingerprints = new HashSet<String>();
        final Iterator properties = errors.properties();

        while (properties.hasNext())
        {
            final String property = (String) properties.next();

            if (property != null)
            {
                final int index = property.indexOf("_");

                if (index >= 0)
                {
                    // Error properties have the form "field_fingerprint", and everything after the
                    // first underscore is taken. For example, "passphrase_AB:CD" gives "AB:CD".
                    fingerprints.add(property.substring(index + 1, property.length()));
                }
            }
        }

        return fingerprints.toArray(new String[fingerprints.size()]);
    }

    /**
     * Filters out the list of keys based on fingerprints.  This allows one to filter out keys that are not
     * selected for import or keys that have errors associated with them.
     * @param keys The keys.
     * @param fingerprints The fingerprints.
     * @return The filtered list of keys.
     */
    private List<JksEntry> filterKeys(final List<JksEntry> keys, final String[] fingerprints)
    {
        final List<JksEntry> filteredList = new ArrayList<JksEntry>();

        // Output follows the order of keys, not of fingerprints. An entry is added once for each
        // matching fingerprint.
        for (JksEntry entry : keys)
        {
            final String fingerprint = StringUtils.trimToNull(entry.getFingerprint());

            for (String key : fingerprints)
            {
                // Both sides are trimmed before comparing.
                if (fingerprint.equals(StringUtils.trimToNull(key)))
                {
                    filteredList.add(entry);
                }
            }
        }

        return filteredList;
    }

    /**
     * Goes through the request and finds the policy alias or passphrase for any selected keys.
     * @param request The <code>HttpServletRequest</code>.
     * @param keys The key list.
     */
    private void getFormValues(final HttpServletRequest request, final List<JksEntry> keys)
    {
        for (JksEntry entry : keys)
        {
            final String fingerprint = entry.getFingerprint();

            // Parameter names use the untrimmed fingerprint, the same pattern getErrorFingerprints
            // parses back. A missing parameter sets null.
            entry.setPolicyAlias(request.getParameter("policyAlias_" + fingerprint));
            entry.setPassphrase(request.getParameter("passphrase_" + fingerprint));
        }
    }
}
