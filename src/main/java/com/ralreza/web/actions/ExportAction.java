/*
 * Struts action behind the configuration export page: execute dispatches on the mapping parameter
 * to list stored configurations, choose or compare them, compare uploaded files, apply one
 * compared object to the running system, delete records, or stream a catalog or bootstrap
 * document, and with no matching parameter it exports the current configuration under a password
 * to a download, the configuration database, or both. Every comparison decodes bytes into a
 * descriptor-keyed map through getManagedObjectMap and pairs two such maps in comparePolicies,
 * which yields DiffEntry rows. State between requests lives in the ExportForm: the listed
 * configurations, the first side of a one-file comparison, the differences and the selected index.
 * So a listing must come before choose or compare, and a comparison must come before details or
 * apply. Problems are collected in the shared ActionErrors, and most steps stop as soon as it is
 * non-empty.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagerException;
import com.ralreza.server.SystemManager;
import com.ralreza.server.UserPreferences;
import com.ralreza.server.UserPreferencesManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.gdm.AgentGroup;
import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.server.gdm.EditableField;
import com.ralreza.server.gdm.GdmDatabaseAdapter;
import com.ralreza.server.gdm.GdmDatabaseAdapter.SortBy;
import com.ralreza.server.gdm.GdmDatabaseAdapter.SortOrder;
import com.ralreza.server.gdm.GdmManager;
import com.ralreza.server.gdm.MachinePolicyExporter;
import com.ralreza.server.gdm.ConfigurationRecord;
import com.ralreza.server.gdm.ManagedMachinePolicy;
import com.ralreza.server.gdm.ManagedObjectPackager;
import com.ralreza.server.gdm.bootstrap.BootstrapExporter;
import com.ralreza.server.gdm.bootstrap.BootstrapExportException;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ConfigurationManagerException;
import com.ralreza.server.process.NodeStore;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.ProcessCatalogWriter;
import com.ralreza.server.process.node.FSAggregateWsdlNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.repository.PreferencesWrapperException;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.PasswordValidator;
import com.ralreza.web.Pager;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.AgentGroupForm;
import com.ralreza.web.forms.AgentGroupForm.Agent;
import com.ralreza.web.forms.ExportForm;
import com.ralreza.web.forms.ExportForm.ConfigInfo;
import com.ralreza.web.forms.ExportForm.DiffEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;

import javax.crypto.BadPaddingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.upload.FormFile;
import org.jaxen.JaxenException;
import org.xml.sax.SAXException;

/**
 * Exports, lists, compares and deletes configurations.
 *
 */
@SuppressWarnings("resource")
public final class ExportAction
    extends Action
    {
    /**
     * Pattern for record creation times in the configuration list: day without padding,
     * abbreviated month name, four-digit year, then 24-hour time with seconds.
     */
    private static final String DATE_FORMAT = "d-MMM-yyyy HH:mm:ss";
    /**
     * Page size of the Pager that populateForm installs for the configuration list.
     */
    private static final int MAX_RESULTS = 100;
    /**
     * Keys for the policy type drop-down; each becomes a pair whose label is the message key
     * "export.policyType." plus the key and whose value is the key itself, kept in this declared
     * order.
     */
    private static final String[] GDM_POLICY_TYPES = {
        "wsdl",
        "xml",
        "html",
        "json",
        "rest",
        "sts",
        "oauth",
        "network",
    };
    /**
     * Type tag written with full exports to the database, returned by getFileType for ".fsx"
     * uploads, and used as the label type for database records whose type is empty.
     */
    private static final String FSX = "fsx";
    /**
     * Returned by getFileType for uploads ending in ".fsg"; a comparison of such files goes
     * through the package reader instead of the configuration loader.
     */
    public static final String FSG = "fsg";
    /**
     * getFileType result for any other extension; validateInput turns it into an invalid file type
     * error unless the file is empty.
     */
    private static final String INVALID = "invalid";
    /**
     * Second name in a one-file comparison, passed as the origin for decrypt errors on the
     * running-system side and shown as policy name 2.
     */
    private static final String CURRENT_SYSTEM = "Current System";


    /**
     * Handles the export page actions selected by the mapping parameter.
     */
    @Override
    public final ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
        {
        // The errors object is taken from the request, so every helper below adds to one
        // collection and WebUtils.findForward can decide between the input page and success from
        // it; the export path only continues while it stays empty.
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ExportForm exportForm = (ExportForm)form;

        // A null parameter or one not matched below falls through to the export path after the
        // switch.
        String parameter = mapping.getParameter();

        GdmManager gdmManager = GdmManager.getInstance();

        // Flags and passwords are copied to locals first, because the form's password fields are
        // cleared just below and the export path uses these copies.
        boolean useFile = exportForm.isUseFile();
        boolean useDatabase = exportForm.isUseDatabase();

        String exportPassword = exportForm.getExportPassword();
        String confirmExportPassword = exportForm.getConfirmExportPassword();

		/*
		 * Clear the passwords held by the form.
		 */
        exportForm.setExportPassword(null);
        // From here on only the local copies hold the passwords, so the form object no longer
        // carries them for the rest of the request.
        exportForm.setConfirmExportPassword(null);

        // Runs before the dispatch, so every forward, including a redisplay with errors, has the
        // agent, group, policy type, policy and machine lists filled.
        populateDropdowns(exportForm);

        if (parameter != null)
            {
            switch (parameter)
                {
                // Resets the defaults and empties both chosen configuration names, so a previous
                // choice does not survive a fresh visit.
                case "populate":      populateForm(exportForm);
                                        exportForm.setFsxConfigurationName("");
                                        exportForm.setGdmConfigurationName("");
                                        return mapping.findForward("success");
                // Both listings fill the same configuration list; they differ only in the search
                // used and in the fsx flag that later tells choose and compare which kind of
                // record is listed.
                case "listFsx":       populateFsxList(exportForm);
                                        return mapping.findForward("success");
                case "listFsg":       populateGdmList(exportForm);
                                        return mapping.findForward("success");
                // choose, compare, refresh, details, delete and apply only change the form or the
                // database, then let WebUtils.findForward pick the page from the collected errors.
                case "choose":        choose(exportForm, errors);
                                        return WebUtils.findForward(request, mapping, errors);
                case "compare":       compare(exportForm, errors);
                                        return WebUtils.findForward(request, mapping, errors);
                case "refresh":       refresh(exportForm, errors);
                                        return WebUtils.findForward(request, mapping, errors);
                // compareFiles leaves the differences null unless it reached comparePolicies, so a
                // non-null list shows the success page even if pairing errors were recorded, and a
                // null list uses the error-aware forward.
                case "compareFiles":  compareFiles(exportForm, errors);
                                    return (exportForm.getDifferences() == null)
                                            ? WebUtils.findForward(request, mapping, errors)
                                            : mapping.findForward("success");
                case "details":       details(exportForm);
                                        return WebUtils.findForward(request, mapping, errors);
                case "delete":        delete(exportForm, errors);
                                        return WebUtils.findForward(request, mapping, errors);
                // Catalog and bootstrap write the document straight into the response, so null is
                // returned to tell Struts the response is already complete.
                case "catalog":       exportCatalog(response, errors);
                                        return null;
                // A BootstrapExportException thrown while building the document becomes a page
                // error and the page is shown again through the success forward.
                case "bootstrap":     try
                                            {
                                            exportBootstrap(response, errors);
                                            return null;
                                            }
                                        catch (BootstrapExportException ex)
                                            {
                                            WebUtils.addError(errors, ex);
                                            return mapping.findForward("success");
                                            }
                // Saves the object of the DiffEntry at the form's index and then rebuilds the
                // differences.
                case "apply":         applyCompareChange(exportForm, errors);
                                        return WebUtils.findForward(request, mapping, errors);
                default:              // do nothing
                }
            }

        // An export needs at least one destination; this error is collected together with the
        // password and agent errors below.
        if ((!useFile) && (!useDatabase))
            {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.error.nothingSelected"));
            }

        // Runs even when no destination is chosen, so all field errors appear on one redisplay.
        validate(errors, exportPassword, confirmExportPassword, exportForm);

        // The record name is only needed when saving to the database.
        if (useDatabase) validateDatabase(exportForm, errors);

        String agent = exportForm.getAgent();

        if (errors.isEmpty())
            {
            try
                {
                ManagedMachinePolicy currentAgent = null;
                EditableField[] features = null;

                // With an agent chosen, its selected editable fields decide between a partial
                // export for that agent and a full one; without an agent the export is always
                // full.
                if (!StringUtils.isEmpty(agent))
                    {
                    currentAgent = gdmManager.getManagedMachinePolicy(agent);
                    features = currentAgent.getSelectedEditables();
                    }

                // The export is buffered in memory because the same bytes may be written both to
                // the database and to the download.
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();

                try
                    {
                    // The password cannot be empty here, because validate reported an empty one
                    // and the export only runs with no errors.
                    char[] exportPasswordChars = exportPassword.toCharArray();

                    // A null or zero-length feature array means the whole configuration is
                    // exported with the password.
                    if ((features == null) || (features.length <= 0))
                        {
                        // No selected features means the full configuration.
                        ConfigurationManager.getInstance().exportConfiguration(outStream, exportPasswordChars);
                        }
                    else
                        {
                        // Partial export limited to the chosen agent's policy, encrypted with the
                        // same password.
                        MachinePolicyExporter exporter = new MachinePolicyExporter(currentAgent);

                        exporter.exportTo(outStream, exportPasswordChars);
                        }
                    }
                catch (ConfigurationManagerException | ValidationException ex)
                    {
                    WebUtils.addError(errors, ex);
                    }
                finally
                    {
                    if (errors.isEmpty()) outStream.close();
                    }

                // The bytes are taken whether or not the export failed, but they are only used
                // when no error was added.
                byte[] fsx = outStream.toByteArray();

                if (errors.isEmpty())
                    {
                    // The database save comes before the download, so choosing both destinations
                    // stores the record and then streams the same bytes.
                    if (useDatabase)
                        {
                        // A null database policy skips the database save without adding an error.
                        DatabasePolicy policy = SystemManager.getConfigurationDatabasePolicy();
                        if (policy != null)
                            {
                            try
                                {
                                // The record is stored with type FSX and the trimmed name; the
                                // agent is passed as a one-element array, or null when the agent
                                // is blank, and the two null arguments are passed as they are.
                                GdmExportAction.saveToDatabase(
                                        FSX,
                                        exportForm.getName().trim(),
                                        (StringUtils.isBlank(agent)
                                                ? null
                                                : Collections.singletonList(agent).toArray(new String[1])),
                                        null,
                                        null,
                                        fsx,
                                        policy);
                                }
                            catch (DatabaseException ex)
                                {
                                WebUtils.addError(errors, ex);
                                }
                            }
                        }

                    // The download writes the buffered bytes and returns null because the response
                    // now holds the file; a database-only export continues to the success message.
                    if (useFile)
                        {
                        // The suggested file name is built from the base "config" and the FSX
                        // extension.
                        OutputStream os = WebUtils.getResponseOutputStream(
                                WebUtils.getSuggestedFileName("config", FSX, ""),
                                response);

                        os.write(fsx);
                        os.flush();

                        return null;
                        }

                    WebUtils.addMessage(WebUtils.getOrCreateMessages(request),
                               "export.successful");

                    return mapping.findForward("success");
                    }
                }
            catch (IOException ex)
                {
                WebUtils.addError(errors, ex);
                }
            }

        // Reached after validation errors, an export error or an IOException; the page is shown
        // again with the collected errors.
        return WebUtils.findForward(request, mapping, null, errors);
        }


    /**
     * Recomputes the differences of a one-file comparison after a change, comparing the stored
     * first side (objects1) with a freshly built running-system side; applyCompareChange calls it
     * after each save.
     */
    private void refresh(
            ExportForm form,
            ActionErrors errors)
        {
        // The literal password only protects an in-memory round trip: getObjectMap encrypts with
        // it and getManagedObjectMap decrypts with the same value, and the empty origin is the
        // name shown in a decrypt error.
        Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> map =
            getObjectMap(form, errors, form.isFsx(), "password", "");

        if (errors.isEmpty())
            {
            List<DiffEntry> differences = null;

            Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> localPolicy = form.getObjects1();
            // With no stored first side, or with no running-system map, the differences become
            // null.
            if ((localPolicy != null) && (map != null))
                {
                differences = comparePolicies(localPolicy, map, errors);
                }
            form.setDifferences(differences);
            }
        }


    /**
     * Builds the running-system side of a one-file comparison. For a full configuration it exports
     * everything encrypted with the password and decodes it again; otherwise it packages the live
     * counterparts of the objects in objects1 through getLocalFsg and decodes that package. Decode
     * errors are recorded under the field "password2", any other exception becomes a page error,
     * and the result is then null.
     */
    private static Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject>
            getObjectMap(
                    ExportForm form,
                    ActionErrors errors,
                    boolean fsx,
                    String password,
                    String origin)
        {
        Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> localPolicy = form.getObjects1();

        Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> map = null;

        try
            {
            if (fsx)
                {
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                
                // In compareFiles this password is the one typed for the uploaded file; in refresh
                // it is the fixed literal.
                ConfigurationManager.getInstance().exportConfiguration(outStream, password.toCharArray());

                map = getManagedObjectMap(outStream.toByteArray(), password, "password2", errors, true, origin);
                }
            else
                {
                // Without objects1 there is nothing to look up, so the map stays null for a
                // package comparison.
                if (localPolicy != null)
                    {
                    map = getManagedObjectMap(
                            getLocalFsg(localPolicy, password.toCharArray()),
                            password,
                            "password2",
                            errors,
                            false,
                            origin);
                    }
                }
            }
        catch (Exception ex)
            {
            WebUtils.addError(errors, ex);
            }
        return map;
        }


    /**
     * Applies one DiffEntry: it checks that every object the entry's object depends on exists,
     * saves the object into the store for its class, then calls refresh so the differences show
     * the saved state. An index at or beyond the list size, or a null list, does nothing.
     */
    private void applyCompareChange(
            ExportForm form,
            ActionErrors errors)
        {
        List<DiffEntry> list = form.getDifferences();

        if (list == null) return;

        int index = form.getIndex();

        if (index < list.size())
            {
            DiffEntry diffEntry = list.get(index);
            ManagedObject managedObject = diffEntry.getManagedObject();

            try
                {
                // validateDependencies stops its loop by throwing a RuntimeException that wraps a
                // ManagerException; that exception is dropped here because its message is already
                // recorded, while any other runtime exception is thrown on.
                validateDependencies(errors, managedObject);
                }
            catch (RuntimeException ex)
                {
                if (!(ex.getCause() instanceof ManagerException)) throw ex;
                }

            // A missing dependency or a failed lookup blocks the save.
            if (!errors.isEmpty()) return;

            // The store is chosen by the runtime class of the object, the same rule getLocalFsg
            // uses to load it.
            ManagedObjectStore store = ManagedObjectRegistry.getInstance().getStore(managedObject.getClass());

            try
                {
                store.save(managedObject);
                refresh(form, errors);
                }
            catch (ManagerException | ValidationException ex)
                {
                WebUtils.addError(errors, ActionErrors.GLOBAL_MESSAGE, ex);
                }
            }
        }


    /**
     * For each dependency descriptor of the object, looks up the store of the referenced class and
     * fetches the object by reference name. A null result adds a dependencyMissing error and
     * checking goes on; a ManagerException adds an error naming the descriptor and the message,
     * then ends the loop through the wrapped exception.
     */
    private static void validateDependencies(
            ActionErrors errors,
            ManagedObject managedObject)
        {
        ManagedObjectRegistry registry = ManagedObjectRegistry.getInstance();

        ManagedObjectUtil.getDependencies(managedObject).forEach(mord ->
            {
            ManagedObjectStore store = registry.getStore(mord.getManagedObjectClass());

            try
                {
                ManagedObject dependency = store.get(mord.getManagedObjectReferenceName());

                if (dependency == null)
                    {
                    errors.add(
                            ActionErrors.GLOBAL_MESSAGE,
						    new ActionMessage(
									"importCompareDetails.dependencyMissing",
									ManagedObjectUtil.describeDescriptor(mord)));
                    }
                }
            catch (ManagerException ex)
                {
                errors.add(
                        ActionErrors.GLOBAL_MESSAGE,
                        new ActionMessage("importCompareDetails.error", ManagedObjectUtil.describeDescriptor(mord), ex.getMessage()));
                // The lambda cannot throw the checked exception, so it is wrapped. This ends the
                // remaining checks; applyCompareChange catches it and shows the collected error.
                throw new RuntimeException(ex);
                }
            });
        }


    /**
     * Builds the bootstrap document as a string, encodes it as UTF-8, names the attachment
     * "bootstrap.fsb" and streams it; a BootstrapExportException from building the document
     * reaches execute, which shows it as a page error.
     */
    private void exportBootstrap(
            HttpServletResponse response,
            ActionErrors errors)
            throws BootstrapExportException
        {
        byte[] bytes = StringUtils.getUtf8Bytes(BootstrapExporter.buildDocument());
        String fileName = "bootstrap.fsb";

        WebUtils.setContentDisposition(response, fileName, "text/xml; charset=\"utf-8\"");

        WebUtils.streamToBrowser(bytes, response, errors, "text/xml");
        }


    /**
     * Streams the process catalog as an XML attachment named "catalog.xml", using the same header
     * and streaming calls as the bootstrap export.
     */
    private void exportCatalog(
            HttpServletResponse response,
            ActionErrors errors)
        {
        byte[] bytes = ProcessCatalogWriter.buildCatalog();
        String fileName = "catalog.xml";

        WebUtils.setContentDisposition(response, fileName, "text/xml; charset=\"utf-8\"");

        WebUtils.streamToBrowser(bytes, response, errors, "text/xml");
        }


    /**
     * Password checks stop at the first failure, in this order: required, confirmation match,
     * PasswordValidator. At most one password error is shown. Whether an agent is required comes from
     * the stored user preferences.
     */
    private final void validate(
            ActionErrors errors,
            String exportPassword,
            String confirmExportPassword,
            ExportForm exportForm)
        {
        // Required is tested before the confirmation match, so a missing password never also
        // reports a mismatch.
        if (StringUtils.isEmpty(exportPassword))
            {
            errors.add("exportPassword", new ActionMessage("common.error.required"));
            }
        else if (!exportPassword.equals(confirmExportPassword))
            {
            errors.add("confirmExportPassword", new ActionMessage("import.error.confirmPasswordWrong"));
            }
        else
            {
            char[] exportPasswordChars = exportPassword.toCharArray();
            try
                {
                PasswordValidator.validate(exportPasswordChars);
                }
            catch (ValidationException ex)
                {
                WebUtils.addError(errors, "exportPassword", ex);
                }
            }

        // The agent rule is checked regardless of the password result, so an agent error and a
        // password error can appear together.
        UserPreferences preferences = UserPreferencesManager.getInstance().getUserPreferences("UserPreferences");

        if (preferences.isAgentRequired() && StringUtils.isEmpty(exportForm.getAgent()))
            {
            errors.add("agent", new ActionMessage("common.error.required"));
            }
        }


    /**
     * Blank covers an all-whitespace name, which matches the trim applied when the record is
     * saved.
     */
    private final void validateDatabase(
            ExportForm exportForm,
            ActionErrors errors)
        {
        if (StringUtils.isBlank(exportForm.getName()))
            {
            errors.add("name", new ActionMessage("common.error.required"));
            }
        }

    /**
     * Called from {@link #execute}.
     * @param form ExportForm.
     */
    private static final void populateForm(ExportForm form)
        {
        // The defaults depend only on whether the database is disabled: exactly one destination is
        // switched on, the database when it is available and otherwise the file, and both list
        // sources follow the same choice.
        boolean useDatabase = !form.isDatabaseDisabled();

        form.setUseFile(!useDatabase);
        form.setUseDatabase(useDatabase);

        // The default record name is only filled in when the database destination is on.
        if (useDatabase == true) form.setName(getDefaultName());

        if (form.isDatabaseDisabled())
            {
            form.setFsxSource("file");
            }
        else
            {
            form.setFsxSource("database");
            }

        if (form.isDatabaseDisabled())
            {
            form.setGdmSource("file");
            }
        else
            {
            form.setGdmSource("database");
            }

        // A new Pager resets the paging state to MAX_RESULTS entries per page.
        form.setConfigPager(new Pager<>(MAX_RESULTS));

        UserPreferences preferences = UserPreferencesManager.getInstance().getUserPreferences("UserPreferences");

        // The agent is prefilled from the stored preferences, and agentRequired reflects the rule
        // that validate enforces.
        form.setAgent(preferences.getDefaultAgent());
        form.setAgentRequired(preferences.isAgentRequired());
        }


    /**
     * Populate drop-down menus.
     * Called from {@link #execute}.
     *
     * @param form ExportForm
     */
    private static final void populateDropdowns(ExportForm form)
        {
        // Each list is made of label and value pairs and all except the policy types are sorted
        // ascending by label, so the drop-downs do not depend on the order the managers return.
        GdmManager gdmManager = GdmManager.getInstance();
        ManagedMachinePolicy[] agentPolicy = gdmManager.getManagedMachinePolicies();
        AgentGroup[] agentGroups = gdmManager.getAgentGroups();
        List<? extends Node> projects = NamespaceManager.getInstance().getAllProjectNodes();
        List<Agent> agents = new ArrayList<>();
        List<Pair<String, String>> agentGroupList = new ArrayList<>();
        List<Pair<String, String>> policyTypes = new ArrayList<>();
        List<Pair<String, String>> policies = new ArrayList<>();
        List<Pair<String, String>> machines = new ArrayList<>();

        // Machine names come from the configuration database and serve both as label and as value.
        String[] machineList = GdmDatabaseAdapter.getMachines();

        // Agents are built as form beans and then sorted by display name.
        createUiAgents(agentPolicy, agents);
        WebUtils.sortByProperty(agents, Agent.class, "displayName", true);
        form.setAgents(agents);

        for (AgentGroup agentGroup : agentGroups)
            {
            // A group's label is its display name and its value its reference name; sorting on
            // "first" orders by display name.
            agentGroupList.add(new Pair<>(agentGroup.getDisplayName(), agentGroup.getReferenceName()));
            }
        WebUtils.sortByProperty(agentGroupList, Pair.class, "first", true);
        form.setAgentGroups(agentGroupList);

        // Policy types keep the declared order of GDM_POLICY_TYPES and are not sorted; the first
        // element of each pair is a message key.
        for (String type : GDM_POLICY_TYPES)
            {
            String name = "export.policyType." + type;

            policyTypes.add(new Pair<>(name, type));
            }
        form.setPolicyTypes(policyTypes);

        for (Node project : projects)
            {
            // Aggregate WSDL project nodes are left out of the policy list; every other project
            // node is offered by display name with its reference name as the value.
            if (!(project instanceof FSAggregateWsdlNode))
                {
                policies.add(new Pair<>(project.getDisplayName(), project.getReferenceName()));
                }
            }
        WebUtils.sortByProperty(policies, Pair.class, "first", true);
        form.setPolicies(policies);

        for (String name : machineList)
            {
            machines.add(new Pair<>(name, name));
            }
        WebUtils.sortByProperty(machines, Pair.class, "first", true);
        form.setMachines(machines);
        }


    /**
     * Package-visible helper that appends one Agent per policy, in array order, copying reference
     * name, display name and host; it does not clear the list first, so callers pass an empty one.
     */
    static void createUiAgents(
            ManagedMachinePolicy[] agentPolicy,
            List<AgentGroupForm.Agent> agents)
        {
        for (ManagedMachinePolicy policy : agentPolicy)
            {
            AgentGroupForm.Agent agent = new AgentGroupForm.Agent();

            agent.setReferenceName(policy.getReferenceName());
            agent.setDisplayName(policy.getDisplayName());
            agent.setHost(policy.getHostName());
            agents.add(agent);
            }
        }


    /**
     * Lists records of any type that match the machine, agent and group filters. SortBy and
     * SortOrder come from Enum.valueOf, so a form value that names no constant throws
     * IllegalArgumentException and a null one throws NullPointerException.
     */
    private static final void populateFsxList(ExportForm form)
        {
        ConfigurationRecord[] records = GdmDatabaseAdapter.searchAnyType(
                form.getMachine(),
                form.getAgent(),
                form.getAgentGroup(),
                SortBy.valueOf(form.getSortBy()),
                SortOrder.valueOf(form.getSortOrder()));

        populateConfigList(form, records);

        // The fsx flag tells choose, compare and the one-file comparison that the listed records
        // are full configuration exports.
        form.setFsx(true);
        }


    /**
     * Same as populateFsxList but also filters by policy type and policy name, and marks the
     * listed records as non-full.
     */
    private static final void populateGdmList(ExportForm form)
        {
        ConfigurationRecord[] records = GdmDatabaseAdapter.search(
                form.getPolicyType(),
                form.getPolicyName(),
                form.getMachine(),
                form.getAgent(),
                form.getAgentGroup(),
                SortBy.valueOf(form.getSortBy()),
                SortOrder.valueOf(form.getSortOrder()));

        populateConfigList(form, records);

        form.setFsx(false);
        }


    /**
     * @param form ExportForm
     * @param records ConfigurationRecord[]
     */
    private static final void populateConfigList(
            ExportForm form,
            ConfigurationRecord[] records)
        {
        // Turns each record into a ConfigInfo whose type is a message key and whose time is
        // formatted text; the form then holds the list returned by pager.apply, not the complete
        // list built here.
        List<ExportForm.ConfigInfo> configInfos = new ArrayList<>();
        // A new SimpleDateFormat is made per call because that class is not thread-safe and one
        // Struts action instance serves concurrent requests.
        DateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        Pager<ExportForm.ConfigInfo> pager = form.getConfigPager();

        for (ConfigurationRecord configRecord : records)
            {
            ExportForm.ConfigInfo configInfo = new ExportForm.ConfigInfo();

            configInfo.setId(configRecord.getId());
            configInfo.setName(configRecord.getName());
            configInfo.setVersion(configRecord.getVersion());
            String type = configRecord.getType();
            // An empty type counts as a full export: a record with type "" gets the label
            // "export.policyType.fsx", while one with type "wsdl" gets "export.policyType.wsdl".
            if (StringUtils.isEmpty(type))
                {
                type = FSX;
                }
            String name = "export.policyType." + type;
            configInfo.setType(name);
            configInfo.setMachine(configRecord.getMachine());
            configInfo.setModel(configRecord.getModel());
            configInfo.setPublisher(configRecord.getPublisher());
            // created is treated as milliseconds since the epoch when the Date is built.
            configInfo.setTime(sdf.format(new Date(configRecord.getCreated())));

            configInfos.add(configInfo);
            }

        configInfos = pager.apply(configInfos, ExportForm.ConfigInfo.class, "name", "name", true);
        form.setConfigurations(configInfos);
        }


    /**
     * Records exactly one selected configuration as the chosen full or non-full configuration,
     * depending on which listing was shown last; zero or several selected ids only add an error.
     */
    private static void choose(
            ExportForm form,
            ActionErrors errors)
        {
        String[] checkedCollection = form.getSelected();

        if ((checkedCollection == null) || (checkedCollection.length != 1))
            {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("export.error.selectOneItem"));

            return;
            }

        String checked = checkedCollection[0];
        // The name comes from the currently listed configurations and is "" when the id is not
        // among them.
        String configurationName = getNameFromId(form, checked);

        if (form.isFsx())
            {
            form.setFsxConfigurationName(configurationName);
            form.setFsxConfigurationId(checked);
            }
        else
            {
            form.setGdmConfigurationName(configurationName);
            form.setGdmConfigurationId(checked);
            }
        }


    /**
     * Get the file type from the extension of the uploaded file's name.
     * @param formFile  org.apache.struts.upload.FormFile.
     * @return String
     */
    private static String getFileType(FormFile formFile)
        {
        // The check is case-insensitive: "Backup.FSX" gives FSX, "a.fsg" gives FSG, and "a.zip" or
        // a name without extension gives INVALID.
        String fileName = formFile.getFileName().toLowerCase();
        if (fileName.endsWith(".fsx")) return FSX;
        if (fileName.endsWith(".fsg")) return FSG;
        return INVALID;
        }


    /**
     * Called from {@link #execute(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse)}.
     * @param form ExportForm
     * @param errors ActionErrors
     */
    final static void compareFiles(
            ExportForm form,
            ActionErrors errors)
        {
        // The password is read and cleared at once, so the form does not keep it even when the
        // comparison fails early.
        String password1 = form.getPassword1();
        form.setPassword1(null);

        // Earlier results are reset first; execute relies on differences being null after any
        // failure to choose the error forward.
        form.setLocalCompare(false);
        form.setObjects1(null);
        form.setDifferences(null);

        FormFile file1 = form.getFile();
        FormFile file2 = form.getFile2();

        // A missing or zero-length second file means the first file is compared with the running
        // system.
        boolean oneFileCompare = ((file2 == null) || (file2.getFileSize() <= 0));

        // The comparison mode comes from the first file only: isFsx is false for both FSG and
        // INVALID, and INVALID is rejected by validateInput.
        String extension = getFileType(file1);
        String file1Name = file1.getFileName();
        String file2Name = (oneFileCompare ? CURRENT_SYSTEM : file2.getFileName());
        boolean isFsx = extension.equals(FSX);

        // An empty first file only reports "required"; fileEmpty also suppresses the invalid type
        // error for it.
        boolean fileEmpty = (file1.getFileSize() == 0);
        if (fileEmpty)
            {
            errors.add("file", new ActionMessage("common.error.required"));
            }

        validateInput(
                password1,
                "password1",
                extension,
                file1Name,
                fileEmpty,
                errors);

        String password2 = form.getPassword2();
        form.setPassword2(null);

        if (oneFileCompare == false)
            {
            String extension2 = getFileType(file2);

            // The second file is never empty here, because an empty one already made
            // oneFileCompare true.
            validateInput(
                    password2,
                    "password2",
                    extension2,
                    file2Name,
                    false,
                    errors);

            // both files must be of the same type.
            if (!extension2.equals(extension))
                {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("compare.incompatibleFiles"));
                }
            }

        if (errors.isEmpty())
            {
            try
                {
                // A bad password or a decrypt failure is recorded as an error, and the returned
                // map is then null; other decode exceptions reach the catch below.
                Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> localPolicy =
                    getManagedObjectMap(StreamUtils.readAll(file1.getInputStream()), password1, "password1", errors, isFsx, file1Name);

                Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> remotePolicy;

                if (oneFileCompare == false)
                    {
                    remotePolicy = getManagedObjectMap(StreamUtils.readAll(file2.getInputStream()), password2, "password2", errors, isFsx, file2Name);
                    }
                else
                    {
                    // objects1 is stored before the running-system side is built, because
                    // getObjectMap reads it to find the live counterparts and refresh reads it
                    // again after an apply.
                    form.setObjects1(localPolicy);

                    // The first file's password is reused for the in-memory round trip, and
                    // CURRENT_SYSTEM names this side in decrypt errors.
                    remotePolicy = getObjectMap(form, errors, isFsx, password1, file2Name);

                    if (errors.isEmpty())
                        {
                        // Only a successful load marks the result as a comparison against the
                        // running system and records its mode for the next refresh.
                        form.setLocalCompare(true);
                        form.setFsx(isFsx);
                        }
                    }

                if (errors.isEmpty())
                    {
                    List<DiffEntry> differences = null;

                    if (localPolicy != null)
                        {
                        differences = comparePolicies(localPolicy, remotePolicy, errors);
                        }

                    // Both names are shown as the titles of the two sides, and fileComparison
                    // marks the result as coming from uploads rather than stored records.
                    form.setDifferences(differences);

                    form.setPolicyName1(file1Name);
                    form.setPolicyName2(file2Name);
                    form.setFileComparison(true);
                    }
                }
            catch (Exception ex)
                {
                WebUtils.addError(errors, ex);
                }
            }
        }


    /**
     * Adds a required error under the given field for a blank password, and a global error naming
     * the file for an unknown extension unless the file is empty; both can be added together.
     */
    private static void validateInput(
            String password,
            String field,
            String extension,
            String fileName,
            boolean fileEmpty,
            ActionErrors errors)
        {
        if (StringUtils.isBlank(password))
            {
            errors.add(field, new ActionMessage("common.error.required"));
            }

        if ((fileEmpty == false) && (INVALID.equals(extension)))
            {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("compare.invalidFileType", fileName));
            }
        }


    /**
     * Collects the current version of each object on the first side and packages the found ones,
     * encrypted with the password, so they decode the same way as the uploaded file. Objects whose
     * class has no store, that are not found, or that fail to load are left out and then show as
     * present only on the first side.
     */
    private static byte[] getLocalFsg(
            Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> localPolicy,
            char[] password)
            throws ManagerException
        {
        ManagedObjectRegistry registry = ManagedObjectRegistry.getInstance();

        List<ManagedObject> list = new ArrayList<>();

        for (ManagedObject managedObject : localPolicy.values())
            {
            Class<? extends ManagedObject> cls = managedObject.getClass();

            ManagedObjectStore store = registry.getStore(cls);

            // Some ManagedObjects do not have an associated
            // ManagedObjectStore.
            if (store != null)
                {
                try
                    {
                    String refName;

                    // Project nodes are looked up by the id found
                    // from their display name.
                    if ((store instanceof NodeStore) && (managedObject instanceof FSProjectNode))
                        {
                        // A project node's reference name is the text form of its id, looked up by
                        // class and display name; when no id is found the text "-1" is used, for
                        // example a renamed project gets refName "-1".
                        int type = -1;
                        Integer integer = NodeStore.findProjectNodeId(((FSProjectNode) managedObject).getClass(), managedObject.getDisplayName());
                        if (integer != null) type = integer;
                        refName = Integer.toString(type);
                        }
                    else
                        {
                        refName = managedObject.getReferenceName();
                        }

                    ManagedObject mo = store.get(refName);
    
                    if (mo != null) list.add(mo);
                    }
                catch (Exception ex)
                    {
                    // objects that cannot be loaded are skipped
                    }
                }
            }

        // The package holds only the objects found above, in the iteration order of the map; the
        // null second argument is passed as it is.
        ManagedObject[] mos = list.toArray(new ManagedObject[0]);

        return ManagedObjectPackager.createPackage(mos, null, password);
        }


    /**
     * Called from methods in this class.
     * @param bytes byte[]
     * @param password String
     * @param passwordField String
     * @param errors ActionErrors
     * @param isFsx true means it is Full Sentry Config (FSX)
     * @param errorName String
     * @return Map<ManagedObjectDescriptor&lt;ManagedObject&gt;, ManagedObject>
     * @throws Exception BadPadding IO
     */
    private static final
    Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject>
            getManagedObjectMap(
                    byte[] bytes,
                    String password,
                    String passwordField,
                    ActionErrors errors,
                    boolean isFsx,
                    String errorName)
        throws Exception
        {
        // Wraps the char-array overload with error handling. ConfigurationManagerException and
        // ManagerException become a message under passwordField; a BadPaddingException, thrown
        // directly or as the cause of an IOException, becomes a decrypt failure naming errorName;
        // any other IOException is thrown on. In the error cases null is returned.
        Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> map = null;
        try
            {
            map = getManagedObjectMap(bytes, password.toCharArray(), isFsx);
            }
        catch (ConfigurationManagerException | ManagerException ex)
            {
            errors.add(passwordField, new ActionMessage("common.msg", ex.getMessage()));
            }
        catch (BadPaddingException | IOException ex)
            {
            /*
             * A decryption failure shows as a BadPaddingException, either directly
             * or as the cause of an IOException.
             */
            if (((ex instanceof IOException) && (ex.getCause() instanceof BadPaddingException)) ||
                (ex instanceof BadPaddingException))
                {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("compare.failedToDecrypt", errorName));
                }
            else
                {
                throw ex;
                }
            }
        return map;
        }


    /**
     * Called from {@link #execute}.
     *
     * @param form ExportForm
     * @param errors ActionErrors
     */
    private static final void compare(
            ExportForm form,
            ActionErrors errors)
        {
        // Compares two selected database records, each decoded with its own password typed in that
        // record's row, and stores the differences and the two names on the form. Any other number
        // of selected ids only adds an error.
        String[] idCollection = form.getSelected();

        if ((idCollection == null) || (idCollection.length != 2))
            {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("export.error.selectTwoItems"));

            return;
            }

        if (!errors.isEmpty()) return;

        String id1 = idCollection[0];

        String origin1 = getNameFromId(form, id1);
        String password1 = (String)form.getConfigPassword(id1);

        String id2 = idCollection[1];

        String origin2 = getNameFromId(form, id2);
        String password2 = (String)form.getConfigPassword(id2);

        // The field name matches the form's indexed password property, so id "42" gives
        // "configPassword(42)" and the error appears beside that row.
        String field1 = "configPassword(" + id1 + ")";

        if (StringUtils.isBlank(password1))
            {
            errors.add(field1, new ActionMessage("importFind.passwordRequired"));
            }

        String field2 = "configPassword(" + id2 + ")";

        if (StringUtils.isBlank(password2))
            {
            errors.add(field2, new ActionMessage("importFind.passwordRequired"));
            }

        if (errors.isEmpty())
            {
            try
                {
                // Both records are decoded in the mode of the last listing; an id that is not a
                // number throws NumberFormatException, which the catch below turns into a page
                // error.
                boolean fsx = form.isFsx();

                byte[] data = GdmDatabaseAdapter.getData(Long.parseLong(id1));

                Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> localPolicy =
                    getManagedObjectMap(data, password1, field1, errors, fsx, origin1);

                data = GdmDatabaseAdapter.getData(Long.parseLong(id2));

                Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> remotePolicy =
                    getManagedObjectMap(data, password2, field2, errors, fsx, origin2);

                // A password or decrypt error on either side leaves the differences from any
                // earlier comparison in place.
                if (errors.isEmpty())
                    {
                    List<DiffEntry> differences = comparePolicies(localPolicy, remotePolicy, errors);

                    form.setDifferences(differences);

                    form.setPolicyName1(origin1);
                    form.setPolicyName2(origin2);
                    }
                }
            catch (Exception ex)
                {
                WebUtils.addError(errors, ex);
                }
            }
        }


    /**
     * Selects the entry at the form's index for the detail view; an index at or beyond the list
     * size leaves the previously shown entry.
     */
    private static final void details(ExportForm form)
        {
        List<DiffEntry> differences = form.getDifferences();
        int index = form.getIndex();

        if (index < differences.size())
            {
            DiffEntry entry = differences.get(index);
            form.setDiffEntry(entry);
            }
        }


    /**
     * Deletes each selected record by numeric id; a non-numeric id is skipped after printing its
     * stack trace, and the remaining ids are still processed.
     */
    private static final void delete(
            ExportForm form,
            ActionErrors errors)
        {
        String[] checkedCollection = form.getSelected();

        if ((checkedCollection == null) || (checkedCollection.length == 0))
            {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.error.nothingSelected"));

            return;
            }

        for (String checked : checkedCollection)
            {
            try
                {
                GdmDatabaseAdapter.deleteConfiguration(Long.parseLong(checked));
                }
            catch (NumberFormatException ex)
                {
                ex.printStackTrace();
                }
            }
        }


    /**
     * Linear search over the configurations held on the form; the first matching id wins and "" is
     * returned when none matches.
     */
    private static final String getNameFromId(
            ExportForm form,
            String id)
        {
        String name = "";

        for (ConfigInfo configInfo : form.getConfigurations())
            {
            if (configInfo.getId().equals(id))
                {
                name = configInfo.getName();
                break;
                }
            }
        return name;
        }


    /**
     * @param map1 Map&lt;ManagedObjectDescriptor&lt;ManagedObject&gt;, ManagedObject>.
     * @param map2 Map&lt;ManagedObjectDescriptor&lt;ManagedObject&gt;, ManagedObject>.
     * @param errors ActionErrors.
     * @return List&lt;DiffEntry&gt;
     */
    static final List<DiffEntry> comparePolicies(
            Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> map1,
            Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> map2,
            ActionErrors errors)
        {
        // Pairs objects of map1 with objects of map2 and lists what differs. First each map1 entry
        // is matched by identical descriptor, then tasks by class, display name and task list, and
        // unmatched nodes are kept in nodeMap. A second pass pairs map2 nodes with nodeMap by
        // display name plus type. Paired entries appear only when their parameters differ;
        // whatever stays unpaired is listed as present on one side. Paired rows come first, then
        // first-side-only rows, then second-side-only rows.
        List<DiffEntry> differences = new ArrayList<>();

        /*
         * Work on copies so entries can be removed without touching the maps passed in.
         */
        Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> copy1 = new LinkedHashMap<>(map1);
        Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> copy2 = new LinkedHashMap<>(map2);

        /*
         * Descriptors of objects that were paired up; removed from both copies afterwards.
         */
        List<ManagedObjectDescriptor<ManagedObject>> toRemove = new ArrayList<>();

        /*
         * Nodes in map1 with no matching descriptor in map2, keyed by display name and type.
         */
        Map<String, ManagedObjectDescriptor<ManagedObject>> nodeMap = new LinkedHashMap<>();

        // The key sets are live views of the copies, so the remove from copy2 in the first pass is
        // seen by the second pass.
        Set<ManagedObjectDescriptor<ManagedObject>> keySet1 = copy1.keySet();
        Set<ManagedObjectDescriptor<ManagedObject>> keySet2 = copy2.keySet();

        for (ManagedObjectDescriptor<ManagedObject> key1 : keySet1)
            {
            ManagedObject mo1 = copy1.get(key1);

            if (copy2.containsKey(key1))
                {
                ManagedObject mo2 = copy2.get(key1);

                addDifference(errors, key1, mo1, mo2, toRemove, differences);
                }
            else if (mo1 instanceof AbstractTask)
                {
                // no task with the same descriptor, so match on the type,
                // display name and tasklist reference name.
                ManagedObject mo2 = getMatchingTask(copy2, mo1);

                if (mo2 != null)
                    {
                    addDifference(errors, key1, mo1, mo2, toRemove, differences);

                    // The matched task is taken out of copy2 at once, so no later map1 task can
                    // pair with it and it does not appear as second-side only.
                    copy2.remove(ManagedObjectDescriptor.create(mo2));
                    }
                }
            else if (mo1 instanceof Node)
                {
                /*
                 * If we cannot pair up the node fallback to pairing on the
                 * display name and type by putting it in a map.
                 */
                Node node1 = (Node)mo1;

                // The key is the display name followed by the display type, for example "Orders"
                // and "Project" give "OrdersProject"; if two map1 nodes share a key, the later one
                // replaces the earlier, which then stays unpaired.
                nodeMap.put(node1.getDisplayName() + node1.getDisplayType(), key1);
                }
            }

        for (ManagedObjectDescriptor<ManagedObject> key2 : keySet2)
            {
            final ManagedObject mo2 = copy2.get(key2);

            if (mo2 instanceof Node)
                {
                Node node2 = (Node)mo2;

                String name = node2.getDisplayName() + node2.getDisplayType();

                if (nodeMap.containsKey(name))
                    {
                    final ManagedObjectDescriptor<ManagedObject> key1 = nodeMap.get(name);
					ManagedObject mo1 = copy1.get(key1);
                    // Unlike addDifference, an exception here is not caught and leaves
                    // comparePolicies; compare and compareFiles turn it into a page error.
                    List<ManagedObjectUtil.Difference> diffs =
                        ManagedObjectUtil.getParameterDifferences(mo1, mo2);
                    nodeMap.remove(name);
                    toRemove.add(key1);
                    toRemove.add(key2);
                    addDiffEntry(differences, mo1, mo2, diffs);
                    }
                }
            }

        // Removal waits until both passes are done, because removing from copy1 while iterating
        // over its key set would throw ConcurrentModificationException.
        for (ManagedObjectDescriptor<ManagedObject> managedObjectDescriptor : toRemove)
            {
            copy1.remove(managedObjectDescriptor);
            copy2.remove(managedObjectDescriptor);
            }
        /*
         * What remains in the two copies is found on one side only.
         */
        Collection<ManagedObject> c1 = copy1.values();
        Collection<ManagedObject> c2 = copy2.values();

        // Leftovers of copy1 are flagged present on the first side only, and leftovers of copy2 on
        // the second side only.
        for (ManagedObject mo : c1)
            {
            DiffEntry entry = makeDiffEntry(mo, true, false);
            differences.add(entry);
            }

        for (ManagedObject mo : c2)
            {
            DiffEntry entry = makeDiffEntry(mo, false, true);
            differences.add(entry);
            }

        return differences;
        }

    /**
     * Add to List toRemove the ManagedObjectDescriptor and to List differences
     * the difference between the two ManagedObjects.
     *
     * @param errors ActionErrors.
     * @param key ManagedObjectDescriptor&lt;ManagedObject&gt;
     * @param mo1  ManagedObject
     * @param mo2 ManagedObject
     * @param toRemove List&lt;ManagedObjectDescriptor&lt;ManagedObject&gt;&gt;
     * @param differences List&lt;DiffEntry&gt;
     */
    private static void addDifference(ActionErrors errors,
                                      ManagedObjectDescriptor<ManagedObject> key,
                                      ManagedObject mo1,
                                      ManagedObject mo2,
                                      List<ManagedObjectDescriptor<ManagedObject>> toRemove,
                                      List<DiffEntry> differences)
        {
        // On success the shared descriptor goes to toRemove and a row is added if parameters
        // differ; on failure the error is logged and shown, and the descriptor is not added, so
        // mo1 stays in copy1 and later shows as first-side only.
        try
            {
            List<ManagedObjectUtil.Difference> diffs =
                ManagedObjectUtil.getParameterDifferences(mo1, mo2);
            toRemove.add(key);
            addDiffEntry(differences, mo1, mo2, diffs);
            }
        catch (Exception ex)
            {
            String cls = mo1.getDisplayString();
            LogUtils.currentSink().error("WEB_ADMIN_COMPARE_ERROR", cls, ex);

            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("WEB_ADMIN_COMPARE_ERROR", cls));
            }
        }


    /**
     * Returns the first object in copy2's order whose descriptor has exactly mo1's class and
     * display name and whose task list reference name equals mo1's; null when none does. Only
     * called with an AbstractTask as mo1, which the casts below rely on.
     */
    private static ManagedObject getMatchingTask(
            final Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> copy2,
            final ManagedObject mo1)
        {
        return copy2.keySet()
                    .stream()
                    .filter(mord ->
                        {
                        Class<? extends ManagedObject> cls = mo1.getClass();

                        return mord.getManagedObjectClass().equals(cls) &&
                                mord.getManagedObjectDisplayName().equals(mo1.getDisplayName());
                        })
                    .map(copy2::get)
                    .filter(mo2 ->
                        {
                        AbstractTask t1 = (AbstractTask)mo1;
                        AbstractTask t2 = (AbstractTask)mo2;

                        return t1.getTaskListReferenceName().equals(t2.getTaskListReferenceName());
                        })
                    .findFirst()
                    // null when no task matches
                    .orElse(null);
        }


    /**
     * Adds a row only when the parameter difference list is non-empty; the row carries mo1, mo1's
     * name with context as name1 and mo2's name with context as name2.
     */
    private static void addDiffEntry(
			List<DiffEntry> diffs,
            ManagedObject mo1,
            ManagedObject mo2,
            List<ManagedObjectUtil.Difference> differences)
        {
        if (!differences.isEmpty())
            {
            DiffEntry e = makeDiffEntry(mo1, true, true);
            e.setName2(getDisplayNameWithContext(mo2, ManagedObjectUtil.getNameOrReference(mo2)));
            e.setDifferences(differences);
            diffs.add(e);

            if (mo1 instanceof Node && mo2 instanceof Node)
                {
                Node n1 = (Node)mo1;
                Node n2 = (Node)mo2;

                // mo1 takes the id of mo2, and mo1 is the object a later apply saves; the copies
                // in comparePolicies are shallow, so this also changes the object in the caller's
                // map, such as the form's objects1.
                n1.setId(n2.getId());
                }
            }
        }


    /**
     * name1 carries the task list context while name2 keeps the bare name: a task "Send" in task
     * list "Main" gives name1 "Send (Main)" and name2 "Send".
     */
    private static final DiffEntry makeDiffEntry(
            ManagedObject mo,
            boolean onPolicy1,
            boolean onPolicy2)
        {
        DiffEntry diffEntry = new DiffEntry();
        String bareName = ManagedObjectUtil.getNameOrReference(mo);
        String name = getDisplayNameWithContext(mo, bareName);

        diffEntry.setName1(name);
        diffEntry.setName2(bareName);
        diffEntry.setType(mo.getDisplayType());
        diffEntry.setOnPolicy1(onPolicy1);
        diffEntry.setOnPolicy2(onPolicy2);
        diffEntry.setManagedObject(mo);

        return diffEntry;
        }

    /**
     * Only tasks get context appended; every other object keeps its bare name.
     */
    private static String getDisplayNameWithContext(
            ManagedObject mo,
            String bareName)
        {
        String name = bareName;

        if (mo instanceof AbstractTask)
            {
            AbstractTask at = (AbstractTask)mo;

            name = bareName + " (" + at.getTaskListReferenceName() + ")";
            }
        return name;
        }


    /**
     * Called from {@link #getManagedObjectMap(byte[], String, String, ActionErrors, boolean, String)}.
     * @param bytes byte[]
     * @param password char[]
     * @return Map<ManagedObjectDescriptor&lt;ManagedObject&gt;, ManagedObject>
     */
    private static final
    Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject>
            getManagedObjectMap(
                    byte[] bytes,
                    char[] password,
                    boolean isFsx)
            throws JaxenException,
                   GeneralSecurityException,
                   IOException,
                   ParserConfigurationException,
                   SAXException,
                   BackingStoreException,
                   InvalidPreferencesFormatException,
                   PreferencesWrapperException,
                   ConfigurationManagerException,
                   ManagerException,
                   ValidationException
        {
        // Full configurations are decrypted and loaded by the configuration manager; packages are
        // read from the bytes with the password and keyed through makeMap.
        Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> policy;

        if (isFsx)
            {
            policy = ConfigurationManager.getInstance().loadManagedObjects(bytes, password);
            }
        else
            {
            try (ByteArrayInputStream inStream = new ByteArrayInputStream(bytes))
                {
                List<ManagedObject> managedObjects = ManagedObjectPackager.readPackage(inStream, password).getObjects();
    
                policy = makeMap(managedObjects);
                }
            }
        return policy;
        }


    /**
     * Called from
     * {@link #getManagedObjectMap(byte[], char[], boolean)}.
     * @param managedObjects List&lt;ManagedObject&gt;.
     * @return Map&lt;ManagedObjectDescriptor&lt;ManagedObject&gt;, ManagedObject&gt;
     */
    private static final
    Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject>
            makeMap(List<ManagedObject> managedObjects)
        {
        // The LinkedHashMap keeps package order; if two objects produce equal descriptors, the
        // later object replaces the earlier but keeps the earlier position.
        Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> map;
        map = new LinkedHashMap<>(managedObjects.size());

        for (ManagedObject managedObject : managedObjects)
            {
            map.put(ManagedObjectDescriptor.create(managedObject), managedObject);
            }
        return map;
        }


    /**
     * The default record name is "Full_Sentry_Config_" plus the system name, so a system named
     * "node1" gives "Full_Sentry_Config_node1".
     */
    public static String getDefaultName()
        {
        return "Full_Sentry_Config_" + SystemUtil.getSystemName();
        }

    }
