/*
 * Keeps the server's custom error templates in memory by name and persists them through the
 * ManagerBase machinery. Adds and edits go through storeTemplate, which checks admin permissions,
 * rejects name clashes, writes audit entries, registers dependencies and saves the whole set.
 * Reads hand out clones and only show templates that are system defaults or that the session may
 * read. On startup and after a configuration import, advance() migrates older templates to the
 * three-format layout, merges in the shipped defaults and recompiles every template. All mutating
 * paths synchronize on the single instance.
 */
package com.ralreza.server.listener.error;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.process.task.ProcessDisplay;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.rbac.AccessException;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.SessionContext;
import com.ralreza.util.Stage;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.menus.MenuId;
import com.ralreza.web.menus.MenuManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Manager of the custom error templates.
 */
@ManagedOperation(enabled = false)
@ManagedBy(value = Template.class)
public final class ErrorManager extends ManagerBase
{
    /**
     * Created lazily by the synchronized getInstance(), so every caller shares the same template
     * map.
     */
    private static ErrorManager instance;

    private static final String TEMPLATES_LABEL = "Templates";
    private static final String SOAP_FAULT_DETAIL_NAME = "SOAP Fault Detail";
    private static final String SOAP_HEADER_FAULT_DETAIL_NAME = "SOAP 1.1 Header Fault Detail";

    /**
     * Keyed by template name; the insertion order is the order used for listing and persisting.
     * Stored entries are never handed out directly, because getTemplate returns clones.
     */
    private final Map<String, Template> templates = new LinkedHashMap<String, Template>();

    private ErrorManager()
    {
        super("PSC_ERROR_MANAGER_NAME", 3);
    }

    @ManagedOperation
    public static synchronized ErrorManager getInstance()
    {
        if (instance == null)
        {
            instance = new ErrorManager();
        }
        return instance;
    }

    public boolean containsTemplate(String name)
    {
        return templates.containsKey(name);
    }

    /**
     * Add a template
     *
     * @param template the template instance
     * @throws DuplicateTemplateException if a template of a conflicting name exists
     * @throws ValidationException        if a general validation error occurs
     */
    @ManagedOperation
    public final void addTemplate(Template template)
            throws DuplicateTemplateException, ValidationException
    {
        // Behaves exactly like modifyTemplate: store() decides between add and update from the
        // template's old name.
        store(template);

    }

    /**
     * Update a template
     *
     * @param template a template instance
     * @throws DuplicateTemplateException if a template of a conflicting name exists
     * @throws ValidationException        if a general validation error occurs
     */
    @ManagedOperation
    public final void modifyTemplate(Template template)
            throws DuplicateTemplateException, ValidationException
    {
        store(template);
    }

    public synchronized void store(Template change)
            throws DuplicateTemplateException, ValidationException
    {
        // User edits always count as modified and never as a revert, so they go through the
        // permission check in updateTemplate or auditAdd.
        storeTemplate(change, change.getOldName(), true, false);
    }

    private synchronized void storeTemplate(Template change,
                                            String oldName,
                                            boolean modified,
                                            boolean revert)
            throws DuplicateTemplateException, ValidationException
    {
        Template copy = change.clone();
        copy.setModified(modified);

        // getTemplate applies the read-permission filter, so an old name the session cannot see
        // takes the add path. If the name still exists, auditAdd then throws
        // DuplicateTemplateException.
        Template original = getTemplate(oldName);
        String name = copy.getName();

        DependencyManager dm = DependencyManager.getInstance();
        AccessManager am = AccessManager.getInstance();
        SessionContext session = am.getCurrentSession();

        boolean renamed = false;
        // An existing entry under the old name means an update, possibly a rename; otherwise the
        // copy is treated as a new template.
        if (original != null)
        {
            renamed = updateTemplate(revert, original, session, oldName, copy, modified);
        }
        else
        {
            auditAdd(modified, copy, am, session);
        }
        // Runs only after the permission and name checks, so a rejected change has not yet reached
        // the map. Compile errors surface as ValidationException before the put.
        copy.setOldName();
        copy.compile();
        // Dependencies are registered before the copy enters the map, and the full map is saved
        // after every single change.
        dm.registerDependencies(copy);
        templates.put(name, copy);
        persistTemplates();

        if (renamed)
        {
            // Dependents of the old object are repointed only after the renamed copy is stored and
            // persisted.
            ManagedObjectSupport.updateDependents(original, copy);
        }
    }

    private boolean updateTemplate(boolean revert,
                                   Template original,
                                   SessionContext session,
                                   String oldName,
                                   Template copy,
                                   boolean modified)
            throws ValidationException, DuplicateTemplateException
    {
        boolean renamed = false;
        // A revert (a shipped default being loaded with the modify flag) skips the permission
        // check. Every other update needs admin permission level 2 on the existing template.
        if (revert || AccessSessionUtil.hasAdminPermission(original, 2))
        {
            // The copy keeps the original's admin domain, whatever the caller set.
            copy.setAdminDomain(original.getAdminDomain());
            String name = copy.getName();
            if (oldName.equals(name))
            {
                Template current = templates.get(name);
                // An identical copy under the same name is only logged as skipped. The old entry
                // is not removed and no audit is written, but the caller still stores the copy.
                // The return value is revert, so during a revert storeTemplate also runs
                // updateDependents.
                if (current != null && current.equals(copy))
                {
                    logSkipped(name, modified);
                    return revert;
                }
            }
            else
            {
                // The clash check reads the raw map, so a rename onto a name the session cannot
                // see still fails.
                if (containsTemplate(name))
                {
                    throw new DuplicateTemplateException(name);
                }
                else
                {
                    renamed = true;
                }
            }

            // The old key is removed and its dependencies unregistered before storeTemplate
            // registers the new copy. Without this, a rename would leave the entry under its old
            // name as well.
            templates.remove(oldName);
            DependencyManager.getInstance().unregisterDependencies(original);

            List<Object> objects = new ArrayList<Object>(
                    Arrays.asList(name, copy.getErrorCode(),
                            copy.getContentType(),
                            ProcessDisplay.getProcessDisplay(copy.getProcessName(), copy.getProcessType()),
                            copy.readDefaultFormat(),
                            LogUtils.yesNo(copy.isSuppressFaultHandling()),
                            LogUtils.yesNo(copy.isUseRequestFilter()),
                            copy.readSoapFaultDetailFormat(), copy.readSoapHeaderFaultDetailFormat()));
            if (modified)
            {
                // Modify messages carry the old name as an extra first argument, shifting the
                // other fields by one. Upgrade messages do not carry it.
                objects.add(0, oldName);
                auditLogger.info("ERROR_MANAGER_MODIFY_TEMPLATE", objects.toArray());
            }
            else
            {
                auditLogger.info("ERROR_MANAGER_UPGRADE_TEMPLATE", objects.toArray());
            }
        }
        else
        {
            AccessUser currentUser = session.getUser();
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("RBAC_MODIFY_FAILED_NO_PERMISSION",
                    new Object[]{currentUser.getUsername(), oldName}));
        }
        return renamed;
    }

    /**
     * Used for templates with no readable original. It needs the session to be able to manage,
     * refuses any name already in the map, and stamps the current admin domain.
     */
    private void auditAdd(boolean modified,
                          Template copy,
                          AccessManager am,
                          SessionContext session)
            throws ValidationException, DuplicateTemplateException
    {
        String name = copy.getName();
        if (am.canManageCurrentSession())
        {
            if (containsTemplate(name))
            {
                throw new DuplicateTemplateException(name);
            }
            else
            {
                copy.setAdminDomain(AccessSessionUtil.getCurrentDomainName());

                if (auditLogger.isInfoEnabled())
                {
                    Object[] objects = new Object[]{name, copy.getErrorCode(),
                            copy.getContentType(),
                            ProcessDisplay.getProcessDisplay(copy.getProcessName(), copy.getProcessType()),
                            copy.readDefaultFormat(),
                            LogUtils.yesNo(copy.isSuppressFaultHandling()),
                            LogUtils.yesNo(copy.isUseRequestFilter()),
                            copy.readSoapFaultDetailFormat(), copy.readSoapHeaderFaultDetailFormat()};
                    // modified is true for user adds (ADD message) and false for shipped defaults
                    // loaded by loadTemplates (UPGRADE message).
                    if (modified)
                    {
                        auditLogger.info("ERROR_MANAGER_ADD_TEMPLATE", objects);
                    }
                    else
                    {
                        auditLogger.info("ERROR_MANAGER_UPGRADE_TEMPLATE", objects);
                    }
                }
            }
        }
        else
        {
            AccessUser currentUser = session.getUser();
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("RBAC_ADD_FAILED_NO_PERMISSIONS",
                    new Object[]{currentUser.getUsername(), name}));
        }
    }

    /**
     * User edits that change nothing go to the audit log; skipped default loads go only to the
     * system log at config level.
     */
    private void logSkipped(String name, boolean modified)
    {
        if (modified)
        {
            auditLogger.info("ERROR_MANAGER_MODIFY_SKIPPED", name);
        }
        else
        {
            systemLog.config("ERROR_MANAGER_UPDATE_SKIPPED", name);
        }
    }

    /**
     * Physically removes the template from the storage.
     *
     * @param name name of the template instance
     * @throws UnableToRemoveTemplateException if unable to remove the template, because it is still
     *                                         referenced or the user lacks permission
     */
    @ManagedOperation
    public synchronized void removeTemplate(String name)
            throws UnableToRemoveTemplateException
    {
        // The attempt is audited before any check, so failed and refused removals are recorded
        // too.
        auditLogger.info("ERROR_MANAGER_REMOVE_TEMPLATE", name);

        final Template template = getTemplate(name);
        // A missing name and a template without level 2 permission both end in the same
        // no-permission exception.
        if (template != null && AccessSessionUtil.hasAdminPermission(template, 2))
        {
            DependencyManager dm = DependencyManager.getInstance();
            if (dm.hasDependents(template))
            {
                // A template that is still referenced is never removed; the message lists its
                // dependents.
                throw new UnableToRemoveTemplateException(ResourceBundleWrapper.LOGGING.getString("ERROR_MANAGER_REMOVE_REFERRED_TEMPLATE",
                        new Object[]{name, dm.describeDependents(template)}));
            }
            else
            {
                // Dependencies are unregistered, then the entry is dropped and the remaining set
                // saved.
                dm.unregisterDependencies(template);
                templates.remove(name);
                persistTemplates();
            }
        }
        else
        {
            AccessManager am = AccessManager.getInstance();
            // Falls back to N/A when there is no current session or the session has no user.
            String userName = "N/A";
            SessionContext session = am.getCurrentSession();
            if (Objects.nonNull(session))
            {
                AccessUser currentUser = session.getUser();
                if (Objects.nonNull(currentUser))
                {
                    userName = currentUser.getUsername();
                }
            }

            throw new UnableToRemoveTemplateException(ResourceBundleWrapper.LOGGING.getString("RBAC_REMOVE_FAILED_NO_PERMISSIONS",
                    new Object[]{userName, name}));
        }
    }

    /**
     * Physically removes the template from the storage.
     *
     * @param template an instance of template to be removed
     * @throws UnableToRemoveTemplateException if unable to remove the template, because it is still
     *                                         referenced or the user lacks permission
     */
    @ManagedOperation
    public synchronized void removeTemplate(Template template)
            throws UnableToRemoveTemplateException
    {
        // A null template is ignored instead of raising an exception.
        if (template != null)
        {
            removeTemplate(template.getName());
        }
    }

    public synchronized void persistTemplates()
    {
        // Saves the whole current set under the Templates label, not just the changed entry.
        replaceAll(templates.values(), TEMPLATES_LABEL);
    }

    @ManagedOperation
    public Template getTemplate(String name)
    {
        Template t = templates.get(name);
        if (t == null)
        {
            return null;
        }
        // System defaults are visible to everyone; other templates need admin permission level 1.
        // Callers always get a clone, never the stored instance.
        if (t.isSystemDefault() || AccessSessionUtil.hasAdminPermission(t, 1))
        {
            return t.clone();
        }
        return null;
    }

    public Template getDefaultTemplate()
    {
        // Prefers the XML Template. Only when that is not visible does it lock, make sure the
        // backup exists, and return the Default Template.
        Template t = getTemplate("XML Template");
        if (t == null)
        {
            synchronized (this)
            {
                createBackupTemplate();
                t = getTemplate("Default Template");
            }
        }
        return t;
    }

    public List<String> listTemplateNames()
    {
        List<String> names = new ArrayList<String>();
        for (Template t : templates.values())
        {
            // Applies the same visibility rule as getTemplate, so the names returned can all be
            // resolved by it.
            if (t.isSystemDefault() || AccessSessionUtil.hasAdminPermission(t, 1))
            {
                names.add(t.getName());
            }
        }
        return names;
    }

    @ManagedOperation
    public Template[] getTemplates()
    {
        List<Template> list = new ArrayList<Template>();
        for (String name : listTemplateNames())
        {
            Template t = getTemplate(name);
            list.add(t);
        }
        return list.toArray(new Template[0]);
    }

    /**
     * For internal use only. Templates with duplicate names are ignored. Unless forced, existing user
     * templates and modified system templates are not overwritten.
     */
    synchronized void loadTemplates(final List<Template> list, boolean force, boolean modify)
    {
        for (Template template : list)
        {
            try
            {
                // A duplicate-name failure skips that entry silently; a validation failure is
                // logged and the loop goes on.
                loadTemplate(force, modify, template.getName(), template);
            }
            catch (DuplicateTemplateException e)
            {
                // ignore
            }
            catch (ValidationException e)
            {
                systemLog.error("ERROR_MANAGER_LOAD_ERR", e);
            }
        }
        createBackupTemplate();
    }

    private void loadTemplate(boolean force, boolean modify, String name, Template template)
            throws DuplicateTemplateException, ValidationException
    {
        // With force set, every listed template overwrites the existing one of the same name,
        // including user templates and edited system defaults.
        if (!force)
        {
            Template existingTemplate = templates.get(name);
            if (existingTemplate != null)
            {
                // For example, a user template named like a shipped default blocks the shipped
                // version, as does a system default whose modified flag is set.
                if (!existingTemplate.isSystemDefault())
                {
                    systemLog.fine("ERROR_MANAGER_USER_TEMPL_BLOCKS_UPGRADE", name);
                    return;
                }
                else if (existingTemplate.isModified())
                {
                    return;
                }
            }
        }
        // Defaults are stored as unmodified, and the modify flag is passed on as the revert flag.
        storeTemplate(template, name, false, modify);
    }

    private void clearOldNames()
    {
        for (Template template : templates.values())
        {
            // Applied to every stored entry after advance() has finished its loads.
            template.setOldName();
        }
    }

    /**
     * Ensures that the Default Template exists.
     */
    private synchronized void createBackupTemplate()
    {
        // Creates the backup only when no visible Default Template exists.
        Template t = getTemplate("Default Template");
        if (t == null)
        {
            systemLog.warning("ERROR_MANAGER_CREATE_BACKUP");
            int code = HttpURLConnection.HTTP_INTERNAL_ERROR;
            String content = "An error occurred";
            String contentType = "text/plain";
            try
            {
                // The backup returns HTTP 500 with a short plain-text message in all three formats
                // and is marked as a system default.
                Template template = new Template.TemplateBuilder().withName("Default Template")
                        .withDefaultFormat(content)
                        .withSoapFaultDetailFormat(content)
                        .withSoapHeaderFaultDetailFormat(content)
                        .withErrorCode(code)
                        .withContentType(contentType)
                        .withProcessType(ProcessType.TASK_LIST_GROUP)
                        .withSystemDefault(true).build();
                template.setOldName();
                template.compile();
                // The backup is put straight into the map, bypassing storeTemplate: no dependency
                // registration, no audit entry and no save. A ValidationException from build or
                // compile leaves the map without it.
                templates.put("Default Template", template);
            }
            catch (ValidationException e)
            {
                // ignore
            }
        }
    }

    /**
     * Reloads the default templates, overwriting existing templates of the same name.
     *
     * @throws AccessException if the user doesn't have permission to do this
     */
    public synchronized void resetDefaultTemplates()
            throws AccessException
    {
        AccessManager accessManager = AccessManager.getInstance();
        // Needs level 2 permission on the Templates menu rather than on any single template.
        if (!accessManager.hasMenuPermission(MenuManager.getInstance().getMenu(MenuId.TEMPLATES), 2))
        {
            AccessUser user = accessManager.getCurrentSession().getUser();
            throw new AccessException(user,
                    ResourceBundleWrapper.LOGGING.getString("ERROR_MANAGER_RESET_FAILED", new Object[]{user.getUsername()}));
        }

        auditLogger.config("ERROR_MANAGER_RESET_DEFAULT_TEMPLATES");
        // Forced load with modify off: same-named templates are replaced, but each update still
        // passes the level 2 permission check in updateTemplate.
        loadTemplates(DefaultTemplates.load(), true, false);
    }

    @Override
    protected void onDirectoryLoading(String preparationLabel)
    {
    }

    @Override
    protected void onObjectsLoaded(String directoryLabel, ManagedObject[] items)
    {
    }

    @Override
    protected synchronized void onReset()
    {
    }

    @Override
    public void execute() throws Exception
    {
        // Starts from an empty map so the ManagerBase load does not mix with entries left from an
        // earlier run.
        templates.clear();
        super.execute();
    }

    @Override
    public Stage advance() throws Exception
    {
        auditLogger.config("ERROR_MANAGER_LOADING_TEMPLATES");
        // The steps below run in order: migrate, merge the shipped defaults, collect save flags,
        // prune, persist, then compile.
        applyPoliciesTo(templates, TEMPLATES_LABEL);

        boolean save = false;
        boolean pruneOldSoapTemplates = false;
        // A copy is walked, because an upgrade may add the backup default template to the map.
        for (Template t : new java.util.ArrayList<Template>(templates.values()))
        {
            // Any template upgraded here forces a save and the later removal of the old standalone
            // SOAP templates.
            if (needsTripletUpgrade(t))
            {
                save = true;
                pruneOldSoapTemplates = true;
            }
        }
        auditLogger.config("ERROR_MANAGER_UPDATING_SYSTEM_TEMPLATES");
        // Not forced, so user templates and modified defaults are kept, and the revert flag lets
        // defaults update without a permission check.
        loadTemplates(DefaultTemplates.load(), false, true);
        for (Template t : templates.values())
        {
            registerAccess(t);
            // Entries flagged for saving have the flag cleared and trigger one save of the whole
            // set.
            if (t.isMarkedToBeSaved())
            {
                t.setMarkedToBeSaved(false);
                save = true;
            }
        }
        // Pruning runs after every upgrade has copied the SOAP formats, so their contents are
        // already in place. It goes through removeTemplate, so permission and dependent checks
        // still apply.
        if (pruneOldSoapTemplates)
        {
            try
            {
                systemLog.info("Pruning old SOAP Fault templates");
                if (getTemplate(SOAP_FAULT_DETAIL_NAME) != null)
                {
                    removeTemplate(SOAP_FAULT_DETAIL_NAME);
                }
                if (getTemplate(SOAP_HEADER_FAULT_DETAIL_NAME) != null)
                {
                    removeTemplate(SOAP_HEADER_FAULT_DETAIL_NAME);
                }
            }
            catch (UnableToRemoveTemplateException e)
            {
                // A refusal from removeTemplate is only logged; startup goes on with the old
                // templates still present.
                systemLog.info("Failed to prune old SOAP Fault templates");
            }
        }
        if (save)
        {
            persistTemplates();
        }
        clearOldNames();
        for (Template t : templates.values())
        {
            // Every template is compiled again after the merge, including entries that were not
            // reloaded.
            t.compile();
        }
        super.advance();
        return this;
    }

    /**
     * Returns true whenever the template carries the upgrade flag, even when both SOAP sources are
     * empty and nothing is copied.
     */
    private boolean needsTripletUpgrade(Template t)
    {
        if (t.isNeedsTripletUpgrade())
        {
            systemLog.info("Upgrading error template '" + t.getName() + "' to triplet");
            Template def = getDefaultTemplate();
            Template soapFault = getTemplate(SOAP_FAULT_DETAIL_NAME);
            String topLevelTemplate;
            // The format comes from the standalone SOAP Fault Detail template when it is visible,
            // otherwise from the default template's own SOAP fault format.
            if (soapFault == null)
            {
                topLevelTemplate = def.readSoapFaultDetailFormat();
            }
            else
            {
                topLevelTemplate = soapFault.readDefaultFormat();
            }
            if (StringUtils.isEmpty(topLevelTemplate))
            {
                systemLog.info("Missing SOAP Fault Detail Template");
            }
            else
            {
                t.writeSoapFaultDetailFormat(topLevelTemplate);
                // An edited standalone SOAP template marks the upgraded template as modified, so
                // later default loads in loadTemplate leave it alone.
                if (soapFault != null && soapFault.isModified())
                {
                    t.setModified(true);
                }
            }
            Template soapHeader = getTemplate(SOAP_HEADER_FAULT_DETAIL_NAME);
            String headerTemplate;
            if (soapHeader == null)
            {
                headerTemplate = def.readSoapHeaderFaultDetailFormat();
            }
            else
            {
                headerTemplate = soapHeader.readDefaultFormat();
            }
            // An empty source leaves the header format unchanged and is only logged.
            if (StringUtils.isEmpty(headerTemplate))
            {
                systemLog.info("Missing SOAP Header Fault Detail Template");
            }
            else
            {
                t.writeSoapHeaderFaultDetailFormat(headerTemplate);
                if (soapHeader != null && soapHeader.isModified())
                {
                    t.setModified(true);
                }
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    protected String[] getDirectoryNames()
    {
        // No directory names are returned, so ManagerBase is given no directories to read here.
        return new String[0];
    }

    @Override
    public void configurationImported(ImportEvent event)
    {
        // The in-memory set is dropped and rebuilt by advance(); a failure there is logged and
        // whatever was loaded is kept.
        templates.clear();
        try
        {
            advance();
        }
        catch (Exception e)
        {
            systemLog.error("ERROR_MANAGER_RELOAD_ERROR", e);
        }
        logConfigurationTemplates();
    }

    private void logConfigurationTemplates()
    {
        // Generate an audit entry for every template that was imported.
        for (Template t : templates.values())
        {
            auditLogger.info("ERROR_MANAGER_ADD_TEMPLATE",
                    new Object[]{t.getName(), t.getErrorCode(),
                            t.getContentType(),
                            ProcessDisplay.getProcessDisplay(t.getProcessName(), t.getProcessType()),
                            t.readDefaultFormat(),
                            LogUtils.yesNo(t.isSuppressFaultHandling()),
                            LogUtils.yesNo(t.isUseRequestFilter()),
                            t.readSoapFaultDetailFormat(), t.readSoapHeaderFaultDetailFormat()});
        }
    }

    @Override
    public final Set<ConfigurationParameter<?>> getDependencies()
    {
        Set<ConfigurationParameter<?>> deps = new LinkedHashSet<>();
        // Registers ErrorTemplateManager as the store through which Template objects are read,
        // saved and removed.
        deps.add(new ConfigurationParameter<>(Template.class, new ErrorTemplateManager()));
        return deps;
    }

}
