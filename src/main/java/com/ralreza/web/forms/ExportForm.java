/*
 * Holds the state shared by the policy import, export and compare pages: uploaded files and their
 * passwords, export passwords, agent choice, database configuration searches with sort settings
 * and a pager, option lists, and the differences found between two sets of managed objects. Struts
 * calls reset before it copies request parameters in, so the flags cleared there start false on
 * each submit, while other fields keep their values if the same instance is reused. getReloadUrl
 * and getImportFindAction turn the current flags into an action path. The nested ConfigInfo and
 * DiffEntry beans carry one configuration row and one difference row each.
 */
package com.ralreza.web.forms;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.SystemManager;
import com.ralreza.server.gdm.GdmDatabaseAdapter;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.Pair;
import com.ralreza.web.Pager;
import com.ralreza.web.WebUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Form for importing or exporting a policy file.
 *
 */
@SuppressWarnings({"IfMayBeConditional"})
public final class ExportForm extends AdminForm
{
    // Every instance field of this form and its nested classes is serialized with it, so a field
    // whose type is not Serializable will make serializing the form fail.
    private static final long serialVersionUID = 1L;

    // Whether to use a file.
    private boolean _useFile;

    // The password for the exported file.
    private String _exportPassword;

    // The confirmation password.
    private String _confirmExportPassword;

    // The agent.
    private String _agent;

    // The agents to pick from.
    private List<AgentGroupForm.Agent> _agents;

    // Whether to use the database.
    private boolean _useDatabase;

    // The name of the policy object.
    private String _name;

    // The source for an FSX policy
    private String _fsxSource = "file";

    // The source for an FSG policy
    private String _gdmSource = "file";

    // The name of the FSX configuration in a database.
    private String _fsxConfigurationName;

    // The name of the FSG configuration in a database.
    private String _gdmConfigurationName;

    // The configuration ID to import from a database.
    private String _fsxConfigurationId;

    // The configuration ID to import from a database.
    private String _gdmConfigurationId;

    // The configuration sort by order.
    private String _sortBy = GdmDatabaseAdapter.SortBy.ID.name();

    // The configuration sort order.
    private String _sortOrder = GdmDatabaseAdapter.SortOrder.ASCENDING.name();

    // Whether the item being compared is an FSX.
    private boolean _fsx;

    // All the configurations found.
    private List<ConfigInfo> _configurations;

    // The pager to use.
    private Pager<ConfigInfo> _configPager = new Pager<>();

    // The configurations selected.
    private String[] _selected;

    // The search type to use.
    private String _policyType;

    // The search name to use.
    private String _policyName;

    // The first search name to use.
    private String _policyName1;

    // The second search name to use.
    private String _policyName2;

    // The search machine to use.
    private String _machine;

    // The search agent group.
    private String _agentGroup;

    // These four lists of string pairs are never built here; they are stored by their setters and
    // handed back unchanged, so whatever fills them decides their content and order.
    private List<Pair<String, String>> _policyTypes;

    private List<Pair<String, String>> _policies;

    private List<Pair<String, String>> _machines;

    private List<Pair<String, String>> _agentGroups;

    // The differences found.
    private List<DiffEntry> _differences;

    // The index to install from if there are several policies.
    private int _index;

    // A mapping from configuration ids to passwords.
    private final Map<String, String> _configIdToPassword = new LinkedHashMap<>();

    // Whether we are comparing one file to another file.
    private boolean _fileComparison;

    // The first file to compare.
    private FormFile _file;

    // The second file to compare.
    private FormFile _file2;

    // The first file password.
    private String _password1;

    // The second file password.
    private String _password2;

    // The differences to view.
    private DiffEntry _diffEntry;

    // Whether to import the selected difference.
    private boolean _import;

    // Whether to compare a single local managed object.
    private boolean _localCompare;

    // A map of objects to compare.
    private Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> _objects1;

    // Whether the user must confirm the agent.
    private boolean _agentRequired;

    // Chooses the page to go back to after a submit.
    public String getReloadUrl()
    {
        // Only a file-to-file comparison that is not also an import returns to the compare page;
        // an import, or any comparison that is not between files, goes to the import page. For
        // example, fileComparison true and import true gives "showImport.do".
        if (isFileComparison() && !isImport()) {
            return "showCompare.do";
        } else {
            return "showImport.do";
        }
    }

    public boolean isFileComparison()
    {
        return _fileComparison;
    }

    public void setFileComparison(boolean fileComparison)
    {
        _fileComparison = fileComparison;
    }

    public FormFile getFile()
    {
        return _file;
    }

    public void setFile(FormFile file)
    {
        _file = file;
    }

    public FormFile getFile2()
    {
        return _file2;
    }

    public void setFile2(FormFile file)
    {
        _file2 = file;
    }

    public String getPassword1()
    {
        return _password1;
    }

    public void setPassword1(String password1)
    {
        _password1 = password1;
    }

    public String getPassword2()
    {
        return _password2;
    }

    public void setPassword2(String password2)
    {
        _password2 = password2;
    }

    public boolean isUseFile() { return _useFile; }

    public void setUseFile(boolean useFile) { _useFile = useFile; }

    public String getExportPassword() {
        return _exportPassword;
    }

    public void setExportPassword(String exportPassword) {
        _exportPassword = exportPassword;
    }

    public String getConfirmExportPassword() {
        return _confirmExportPassword;
    }

    public void setConfirmExportPassword(String confirmExportPassword) {
        _confirmExportPassword = confirmExportPassword;
    }

    public final String getAgent()
    {
        return _agent;
    }

    public final void setAgent(String agent)
    {
        _agent = agent;
    }

    public final List<AgentGroupForm.Agent> getAgents()
    {
        return _agents;
    }

    public final void setAgents(List<AgentGroupForm.Agent> agents)
    {
        _agents = agents;
    }

    public boolean isUseDatabase() { return _useDatabase; }

    public void setUseDatabase(boolean useDatabase) { _useDatabase = useDatabase; }

    public boolean isDatabaseDisabled()
    {
        // Gives true when SystemManager has no configuration database policy; any non-null policy,
        // whatever its settings, counts as enabled.
        return SystemManager.getConfigurationDatabasePolicy() == null;
    }

    // Asks AccessManager on every call instead of caching, so the answer follows the current user
    // of the request being served.
    public boolean isSuperUser() { return AccessManager.getInstance().isCurrentUserSuperUser(); }

    public List<String> getDomainDropdown()
    {
        // Copies the returned names into a new list so the sort below works on this copy and not
        // on the collection AccessManager returned.
        List<String> ret = new ArrayList<>(AccessManager.getInstance().getAdminDomainNamesFor(2));
        // Sorts with NaturalOrderComparator.NATURAL, the same comparator ConfigInfo uses for
        // names, so the domain list and the configuration rows follow one ordering rule.
        Collections.sort(ret, NaturalOrderComparator.NATURAL);
        return ret;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getFsxSource() {
        return _fsxSource;
    }

    public void setFsxSource(String fsxSource) {
        _fsxSource = fsxSource;
    }

    public String getGdmSource() {
        return _gdmSource;
    }

    public void setGdmSource(String gdmSource) {
        _gdmSource = gdmSource;
    }

    public boolean isFsx() {
        return _fsx;
    }

    public void setFsx(boolean fsx) {
        _fsx = fsx;
    }

    public String getImportFindAction()
    {
        // The action depends only on the fsx flag, which reset clears, so unless the request sets
        // fsx again the GDM search action is returned.
        return _fsx ? "importFindFsx.do" : "importFindFsg.do";
    }

    public String getFsxConfigurationName() {
        return _fsxConfigurationName;
    }

    public void setFsxConfigurationName(String fsxConfigurationName) {
        _fsxConfigurationName = fsxConfigurationName;
    }

    public String getFsxConfigurationId() {
        return _fsxConfigurationId;
    }

    public void setFsxConfigurationId(String fsxConfigurationId) {
        _fsxConfigurationId = fsxConfigurationId;
    }

    public List<ConfigInfo> getConfigurations() {
        return _configurations;
    }

    public void setConfigurations(List<ConfigInfo> configurations) {
        _configurations = configurations;
    }

    public String getGdmConfigurationName() {
        return _gdmConfigurationName;
    }

    public void setGdmConfigurationName(String gdmConfigurationName) {
        _gdmConfigurationName = gdmConfigurationName;
    }

    public String getGdmConfigurationId() {
        return _gdmConfigurationId;
    }

    public void setGdmConfigurationId(String gdmConfigurationId) {
        _gdmConfigurationId = gdmConfigurationId;
    }

    // The pager is created with the form, so this never returns null unless setConfigPager is
    // called with null.
    public Pager<ConfigInfo> getConfigPager()
    {
        return _configPager;
    }

    public void setConfigPager(final Pager<ConfigInfo> configPager)
    {
        _configPager = configPager;
    }

    public String[] getSelected()
    {
        return _selected;
    }

    public void setSelected(final String[] selected)
    {
        _selected = selected;
    }

    public String getPolicyType()
    {
        return _policyType;
    }

    public void setPolicyType(final String typeId)
    {
        _policyType = typeId;
    }

    public String getPolicyName()
    {
        return _policyName;
    }

    public void setPolicyName(final String policyName)
    {
        _policyName = policyName;
    }

    public String getPolicyName1()
    {
        return _policyName1;
    }

    public void setPolicyName1(final String policyName)
    {
        _policyName1 = policyName;
    }

    public String getPolicyName2()
    {
        return _policyName2;
    }

    public void setPolicyName2(final String policyName)
    {
        _policyName2 = policyName;
    }

    public String getMachine()
    {
        return _machine;
    }

    public void setMachine(final String machine)
    {
        _machine = machine;
    }

    public String getAgentGroup()
    {
        return _agentGroup;
    }

    public void setAgentGroup(final String agentGroup)
    {
        _agentGroup = agentGroup;
    }

    public final List<Pair<String, String>> getPolicyTypes()
    {
        return _policyTypes;
    }

    public final void setPolicyTypes(final List<Pair<String, String>> policyTypes)
    {
        _policyTypes = policyTypes;
    }

    public final List<Pair<String, String>> getPolicies()
    {
        return _policies;
    }

    public final void setPolicies(final List<Pair<String, String>> policies)
    {
        _policies = policies;
    }

    public final List<Pair<String, String>> getMachines()
    {
        return _machines;
    }

    public final void setMachines(final List<Pair<String, String>> machines)
    {
        _machines = machines;
    }

    public final List<Pair<String, String>> getAgentGroups()
    {
        return _agentGroups;
    }

    public final void setAgentGroups(final List<Pair<String, String>> agentGroups)
    {
        _agentGroups = agentGroups;
    }

    public List<DiffEntry> getDifferences()
    {
        return _differences;
    }

    public void setDifferences(final List<DiffEntry> differences)
    {
        _differences = differences;
    }

    public final int getIndex()
    {
        return _index;
    }

    public final void setIndex(final int index)
    {
        _index = index;
    }

    // This getter and the setter below form a keyed property: one password is held per
    // configuration id, and an id with no stored password yields null.
    public final Object getConfigPassword(final String configId)
    {
        return _configIdToPassword.get(configId);
    }

    public final void setConfigPassword(final String configId, final Object password)
    {
        // The value is cast to String, so passing any other non-null type throws
        // ClassCastException; null is stored as is. A second call with the same id replaces the
        // earlier password, and the LinkedHashMap keeps ids in the order they were first added.
        _configIdToPassword.put(configId, (String)password);
    }

    public DiffEntry getDiffEntry()
    {
        return _diffEntry;
    }

    public void setDiffEntry(final DiffEntry diffEntry)
    {
        _diffEntry = diffEntry;
    }

    public String getSortBy()
    {
        return _sortBy;
    }

    public void setSortBy(final String sortBy)
    {
        _sortBy = sortBy;
    }

    public List<Pair<String, String>> getSortByOptions()
    {
        // Builds the sort-by choices from every GdmDatabaseAdapter.SortBy constant with the
        // message prefix "importFind.sortBy."; the stored _sortBy holds a constant's name and
        // starts as SortBy.ID.name().
        return WebUtils.getDropdown(GdmDatabaseAdapter.SortBy.values(), "importFind.sortBy.");
    }

    public String getSortOrder()
    {
        return _sortOrder;
    }

    public void setSortOrder(final String sortOrder)
    {
        _sortOrder = sortOrder;
    }

    public List<Pair<String, String>> getSortOrderOptions()
    {
        // Same as the sort-by list, but over SortOrder constants with the prefix
        // "importFind.sortOrder."; _sortOrder starts as ASCENDING.name().
        return WebUtils.getDropdown(GdmDatabaseAdapter.SortOrder.values(), "importFind.sortOrder.");
    }

    /**
     * Reset the form to its default values.
     *
     * @param unused1  Unused.
     * @param unused2  Unused.
     *
     */
    @Override
    public final void reset(ActionMapping unused1, HttpServletRequest unused2) {
        // Boolean fields fed by checkboxes have to be cleared here because a browser submits
        // nothing for an unchecked box, so without this a box once ticked would stay true.
        _useFile = false;
        _useDatabase = false;
        // Dropping the selection means an earlier request's chosen configuration ids are not
        // carried into the next one when nothing is selected.
        _selected = null;
        _fsx = false;
        // Passwords keyed by configuration id are discarded on every reset, so they must be
        // resubmitted with each request that needs them; the map itself is final and is only
        // emptied, never replaced.
        _configIdToPassword.clear();
    }

    /**
     * Perform additional form validation if necessary.
     *
     * @param unused  Unused.
     * @param request  The servlet request.
     * @param errors   The currently found errors.
     *
     * @return  Any updated errors.
     */
    @Override
    public ActionErrors validateHook(final ActionMapping unused, HttpServletRequest request, ActionErrors errors)
    {
        // Adds no checks of its own and hands back the errors it was given unchanged, so all rules
        // for this form's input live elsewhere.
        return errors;
    }

    public boolean isImport()
    {
        return _import;
    }

    public void setImport(boolean aImport)
    {
        _import = aImport;
    }

    public boolean isLocalCompare()
    {
        return _localCompare;
    }

    public void setLocalCompare(boolean localCompare)
    {
        _localCompare = localCompare;
    }

    // The map is stored by reference, so changes made to it by the caller after this call are
    // visible through getObjects1.
    public void setObjects1(final Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> objects)
    {
        _objects1 = objects;
    }

    public Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> getObjects1()
    {
        return _objects1;
    }

    public void setAgentRequired(final boolean required)
    {
        _agentRequired = required;
    }

    public boolean isAgentRequired()
    {
        return _agentRequired;
    }

    /**
     * Configuration information.
     */
    public static final class ConfigInfo
        implements Comparable<ConfigInfo>
    {
        /**
         * All fields are plain strings, including time and version, so any formatting is done
         * before they are set and they sort only as text.
         */
        private String _id;
        private String _name;
        private String _type;
        private String _machine;
        private String _model;
        private String _publisher;
        private String _time;
        private String _version;

        public String getId()
        {
            return _id;
        }

        public void setId(String id)
        {
            _id = id;
        }

        public String getName()
        {
            return _name;
        }

        public void setName(String name)
        {
            _name = name;
        }

        public String getType()
        {
            return _type;
        }

        public void setType(String type)
        {
            _type = type;
        }

        public String getMachine()
        {
            return _machine;
        }

        public void setMachine(String machine)
        {
            _machine = machine;
        }

        public String getModel()
        {
            return _model;
        }

        public void setModel(String model)
        {
            _model = model;
        }

        public String getPublisher()
        {
            return _publisher;
        }

        public void setPublisher(String publisher)
        {
            _publisher = publisher;
        }

        public String getTime()
        {
            return _time;
        }

        public void setTime(String time)
        {
            _time = time;
        }

        public String getVersion()
        {
            return _version;
        }

        public void setVersion(String version)
        {
            _version = version;
        }

        @Override
        public int compareTo(@Nonnull final ConfigInfo that)
        {
            // Orders rows by name alone; the id and the other fields play no part, so two rows
            // with the same name compare as equal and their relative order after a sort comes from
            // the sort, not from this method.
            return NaturalOrderComparator.NATURAL.compare(_name, that._name);
        }
    }

    /**
     * Entry that describes a difference between two managed objects.
     */
    public static class DiffEntry
    {
        /**
         * The first and second name describe the same object as it appears in the first and second
         * source being compared.
         */
        private String _name1;
        private String _name2;
        private String _type;
        /**
         * These two flags record on which side of the comparison the object is present; one may be
         * false when the object exists only on the other side.
         */
        private boolean _onPolicy1;
        private boolean _onPolicy2;
        /**
         * Holds the individual differences found for this object, as produced through
         * ManagedObjectUtil.Difference; it stays null until setDifferences is called.
         */
        private List<ManagedObjectUtil.Difference> _differences;
        /**
         * Keeps a reference to the managed object itself, which is what an import of the selected
         * difference would act on.
         */
        private ManagedObject _managedObject;

        public final String getType()
        {
            return _type;
        }

        public final void setType(final String entityKey)
        {
            // The parameter is named entityKey but is stored as the entry type, so whatever key
            // the caller passes is what getType returns.
            _type = entityKey;
        }

        public final List<ManagedObjectUtil.Difference> getDifferences()
        {
            return _differences;
        }

        public final void setDifferences(final List<ManagedObjectUtil.Difference> differences)
        {
            _differences = differences;
        }

        public final String getName1()
        {
            return _name1;
        }

        public final void setName1(final String name)
        {
            _name1 = name;
        }

        public final String getName2()
        {
            return _name2;
        }

        public final void setName2(final String name)
        {
            _name2 = name;
        }

        public final boolean isOnPolicy1()
        {
            return _onPolicy1;
        }

        public final void setOnPolicy1(final boolean onPolicy)
        {
            _onPolicy1 = onPolicy;
        }

        public final boolean isOnPolicy2()
        {
            return _onPolicy2;
        }

        public final void setOnPolicy2(final boolean onPolicy)
        {
            _onPolicy2 = onPolicy;
        }

        public void setManagedObject(ManagedObject object)
        {
            _managedObject = object;
        }

        public ManagedObject getManagedObject()
        {
            return _managedObject;
        }
    }
}
