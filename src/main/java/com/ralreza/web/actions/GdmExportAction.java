/*
 * Handles the export step of a configuration wizard. It turns the submitted selection (plain
 * names, serialized descriptors, menu descriptors or JSON menu specs) into managed object
 * descriptors and checks menu access and existence for each. It then packages the objects with a
 * password and optional agent, and writes the package to the configuration database, to a file in
 * the HTTP response, or both. execute runs these steps in order: normalize the selection, expand
 * the descriptors, check access, export, fill the form and pick a forward. Errors collected in the
 * request's ActionErrors decide whether the action returns null, redirects to a menu page, or
 * hands messages to a Tapestry page as URL parameters.
 */
package com.ralreza.web.actions;

import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.GlobalVariablesPolicy;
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
import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.server.gdm.GdmDatabaseAdapter;
import com.ralreza.server.gdm.GdmManager;
import com.ralreza.server.gdm.ConfigurationRecord;
import com.ralreza.server.gdm.ManagedMachinePolicy;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSWebServiceProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.system.ApplianceDetector;
import com.ralreza.util.JsonUtil;
import com.ralreza.util.ClassScanner;
import com.ralreza.util.UrlEncoder;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.Version;
import com.ralreza.util.PasswordValidator;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.AgentGroupForm;
import com.ralreza.web.forms.GdmExportForm;
import com.ralreza.web.forms.GdmOutputForm;
import com.ralreza.web.forms.MenuForm;
import com.ralreza.web.menus.Menu;
import com.ralreza.web.menus.MenuDescriptor;
import com.ralreza.web.menus.MenuId;
import com.ralreza.web.menus.MenuManager;
import com.ralreza.web.tapestry.pages.system.configuration.Overview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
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
import org.apache.tapestry5.json.JSONObject;

/**
 * Export configuration wizard.
 */
public final class GdmExportAction extends Action {

    /**
     * Compared with the action mapping's parameter. Only a mapping whose parameter equals this
     * value performs the export; any other mapping just prepares the form.
     */
    private static final String EXPORT_PARAM          = "export";
    /**
     * Fallback base name. It is used for the file name when more than one object is exported, and
     * for the configuration name when none can be derived from a single selection.
     */
    private static final String DEFAULT_FILE_NAME     = "policies";

    /**
     * The constant names are the keys that getDescriptorIds reads from a JSON selection value.
     */
    public static enum AttributeName {
        TOPMENU, MENU, SUBMENU, POLICYDATA, POLICY;
    }

    /**
     * Process the specified HTTP request, and create the corresponding HTTP
     * response (or forward to another web component that will create it), with
     * provision for handling exceptions thrown by the business logic.  Return
     * an <code>ActionForward</code> instance describing where and how control
     * should be forwarded, or <code>null</code> if the response has already
     * been completed.
     *
     * @param aMapping The ActionMapping used to select this instance
     * @param aForm This form controls wizard workflow
     * @param aRequest The HTTP request we are processing
     * @param aResponse The HTTP response we are creating
     *
     * @exception Exception if business logic throws an exception
     */
    public final ActionForward execute(ActionMapping aMapping, ActionForm aForm,
        HttpServletRequest aRequest, HttpServletResponse aResponse)
        throws Exception {
        GdmExportForm form = (GdmExportForm)aForm;
        ActionErrors errors = WebUtils.getOrCreateErrors(aRequest);
        String param = aMapping.getParameter();
        // 1. process page data
        processAndUpdateSelectedPolicyValues(form);
        // 2. verify policy ids
        List<ManagedObjectDescriptor<?>> descSet =
            getManagedObjectDescriptorList(form.getSelected());
        // 3. Check menu access and policy visibility
        try {
            // A denied menu, a missing store or a missing object ends the request here with that
            // error, so no export and no form population happen.
            checkAccess(descSet);
        } catch (Exception e) {
            WebUtils.addError(errors, e);
            return WebUtils.findForward(aRequest, aMapping, errors);
        }
        Class<? extends ManagedObject> cls = null;
        // An empty descriptor list, for example from a null selection, gives the nothing-selected
        // error and skips the export. The form is still populated below.
        if (descSet.isEmpty()) {
            errors.add(ActionMessages.GLOBAL_MESSAGE,
                new ActionMessage("common.error.nothingSelected"));
        }
        else if (EXPORT_PARAM.equals(param)) {
            ActionMessages messages = WebUtils.getOrCreateMessages(aRequest);
         // 4. retrieve policy objects
            Set<ManagedObject> objs = getManagedObjectSet(descSet);
         // 5. export policies
            export(objs, form, aResponse, errors, messages);
            // Struts treats a null forward as a completed response. With file output and no
            // errors, the package has already been handed to WebUtils.saveToFile together with the
            // response, so nothing else is rendered.
            if (errors.isEmpty() && form.isUseFile()) {
             // return NULL only if ALL requirments were met and FILE is needed
                return null;
            }
            // cls is only set after an export attempt, so the menu redirect below can happen only
            // on the export mapping.
            cls = getRootManagedObjectClass(objs);
        }
        else {
            // Records whether the request carries a t:formdata parameter. The flag stays on the
            // form and, on a later successful export, makes the configuration overview the
            // redirect target.
            form.setNeedOverviewRedirect(
                aRequest.getParameterMap().containsKey("t:formdata"));
        }
        // 6. prepare data for response form
        populateDropdowns(form);
        // Runs after the export so that, on a clean pass, the output choice and the configuration
        // name are reset for the next page.
        populateForm(form, errors);
        String forwardName = "success";
        ActionForward forward =
            WebUtils.findForward(aRequest, aMapping, forwardName,
                errors);
        String path = forward.getPath();
        // special case when we return from tapestry page with error
        if (!errors.isEmpty() && WebUtils.isTapestry(path)) {
            forward.setRedirect(true);
            // we need to pass error message as request parameters
            Iterator<?> it = errors.get();
            StringBuilder builder = new StringBuilder(path);
            builder.append("?");
            while (it.hasNext()) {
                Object object = it.next();
                if (object instanceof ActionMessage) {
                    ActionMessage message = (ActionMessage)object;
                    builder.append("error=");
                    String key = message.getKey();
                    Object[] objects = message.getValues();
                    builder.append(UrlEncoder.encodeUtf8(
                        ResourceBundleWrapper.WEBADMIN
                            .getString(key, objects)));
                    if (it.hasNext()) {
                        builder.append("&");
                    }
                }
                // The path is reset on every pass, so after the loop it holds the full query
                // string.
                forward.setPath(builder.toString());
            }
            return forward;
        }
        // A menu redirect needs a clean export whose objects resolved to a root class; otherwise
        // the success forward is returned as found.
        if (errors.isEmpty()
            && DeepObjects.deepEquals("success", forwardName)
            && cls != null) {
        // redirect only if all requirments were met and we return only
        // 'success' forward
            MenuManager menuManager = MenuManager.getInstance();
            MenuId menuId = null;
            // The overview flag takes precedence over the menu that owns the exported objects'
            // root class.
            if (form.isNeedOverviewRedirect()) {
                menuId = MenuId.CONFIG_OVERVIEW;
            }
            else {
                menuId = menuManager.getMenuId(cls);
            }
            // Without a menu id, or with a blank URL path, the plain success forward is returned
            // unchanged.
            if (menuId != null) {
                // The copy carries the new path and redirect flag, leaving the forward returned by
                // findForward untouched.
                ActionForward newForward = new ActionForward(forward);
                Menu menu = menuManager.getMenu(menuId);
                String urlPath = menu.getUrlPath();
                if (!StringUtils.isBlank(urlPath)) {
                    String forwardPath = null;
                    // Ensures a leading slash, e.g. config/overview becomes /config/overview.
                    if (urlPath.startsWith("/")) {
                        forwardPath = urlPath;
                    }
                    else {
                        forwardPath = "/" + urlPath;
                    }
                    // The overview is reached by redirect with /true appended, e.g.
                    // /config/overview becomes /config/overview/true.
                    if (menuId == MenuId.CONFIG_OVERVIEW) {
                        newForward.setRedirect(true);
                        forwardPath += "/true";
                    }
                    newForward.setPath(forwardPath);
                    forward = newForward;
                }
            }
        }
        return forward;
    }

    /**
     * Picks the class whose menu is shown after an export: the first entry of
     * ClassScanner.commonSupertypes for all non-null objects' classes that is assignable to
     * ManagedObject. If that entry is AbstractManagedObject, the class of the first non-null
     * object is used instead. Example: objects of classes A and B whose first shared ManagedObject
     * supertype is AbstractManagedObject give A.
     */
    private final
        Class<? extends ManagedObject> getRootManagedObjectClass(Set<ManagedObject> objs)
    {
        // Insertion order follows the iteration order of objs, and repeated classes collapse so
        // each class is passed once.
        Set<Class<?>> classes =
            new LinkedHashSet<Class<?>>();
        Class<? extends ManagedObject> firstClass = null;
        for (ManagedObject object : objs) {
            if (object != null) {
                Class<? extends ManagedObject> cls = object.getClass();
                classes.add(cls);
                if (firstClass == null) {
                    firstClass = cls;
                }
            }
        }
        Set<Class<?>> commons = ClassScanner.commonSupertypes(classes);
        Class<? extends ManagedObject> result = null;
        for (Class<?> candidate : commons) {
            if (ManagedObject.class.isAssignableFrom(candidate)) {
                result =
                    (Class<? extends ManagedObject>)candidate;
                break;
            }
        }
        if (result == AbstractManagedObject.class) {
            result = firstClass;
        }
        return result;
    }

    /**
     * Converts the selected values of the form into serialized descriptor strings.
     *
     * @param aForm - the form with the selected policies
     */
    protected static final void
        processAndUpdateSelectedPolicyValues(GdmOutputForm aForm) {
        String[] values =
            aForm.getSelected();
        String type = aForm.getManagedObjectClassName();
        List<String> ids = getManagedObjectDescriptorStringSelectedList(type, values);
        // execute reads the selection back from the form right after this call. The replacement
        // must therefore happen before getManagedObjectDescriptorList. A null selection becomes an
        // empty array.
        aForm.setSelected(ids.toArray(new String[0]));
    }

    /**
     * Returns the Managed Object Descriptors.
     *
     * @param aSelectedArray - array of the selected policies IDs in String format
     */
    protected static final List<ManagedObjectDescriptor<?>>
        getManagedObjectDescriptorList(String[] aSelectedArray) {
        // Menu descriptors expand into every policy found under that menu, and other strings are
        // decoded as single descriptors, keeping input order. The same object can appear twice,
        // for example when a menu and one of its policies are both selected.
        List<ManagedObjectDescriptor<?>> descriptors =
            new ArrayList<ManagedObjectDescriptor<?>>();
        Map<String, ?> menuDescMap = null;
        for (String idString : aSelectedArray) {
            if (MenuDescriptor.isMenuDescriptor(idString)) {
                // The menu map is fetched lazily, once, and only when the first menu descriptor
                // appears.
                if (menuDescMap == null) {
                    menuDescMap = MenuAction.getPolicyMenus();
                }
                addDescriptorsFromMenu(descriptors,
                    MenuDescriptor.getMenuDescriptor(idString).getName(),
                    menuDescMap);
            }
            else {
                descriptors.add(ManagedObjectDescriptor
                    .fromSerializedString(idString));
            }
        }
        return descriptors;
    }

    private static void addDescriptorsFromMenu(
        List<ManagedObjectDescriptor<?>> descriptors, String menuName,
        Map<String, ?> menuDescMap) {
        // Names missing from the map, and entries of any other type, add nothing. A MenuGroup
        // expands through each SubMenuGroup to its menus, so every path ends in the per-menu
        // overload below.
        if (menuDescMap.containsKey(menuName)) {
            Object o = menuDescMap.get(menuName);
            if (o instanceof MenuForm.MenuGroup) {
                for (MenuForm.SubMenuGroup sg :((MenuForm.MenuGroup)o).getSubMenuGroups()) {
                    addDescriptorsFromSubMenuGroup(descriptors, sg);
                }
            }
            else if (o instanceof MenuForm.SubMenuGroup) {
                addDescriptorsFromSubMenuGroup(descriptors, (MenuForm.SubMenuGroup)o);
            }
            else if (o instanceof MenuForm.Menu) {
                addDescriptorsFromMenu(descriptors, (MenuForm.Menu)o);
            }
        }
    }

    private static void addDescriptorsFromSubMenuGroup(
        List<ManagedObjectDescriptor<?>> descriptors, MenuForm.SubMenuGroup sg) {
        for (MenuForm.Menu menu : sg.getMenus()) {
            addDescriptorsFromMenu(descriptors, menu);
        }
    }

    private static void addDescriptorsFromMenu(
        List<ManagedObjectDescriptor<?>> descriptors, MenuForm.Menu menu) {
        ManagedObjectRegistry registry = ManagedObjectRegistry.getInstance();
        // Handles every policy type of the menu. Types without a store add nothing, and every name
        // in a found store becomes a descriptor of that type.
        for (Class<? extends ManagedObject>  type : menu.getPolicyTypes()) {
            String menuName = menu.getName();
            // This branch does not depend on the type, so a namespace menu adds its Overview
            // policies once for each listed policy type.
            if (Overview.isNamespaceMenu(menuName)) {
                for (ManagedObject mObj :
                         Overview.retrieveNamespacePolicies(menuName)) {
                    descriptors.add(ManagedObjectDescriptor.create(mObj));
                }
            }
            else {
                ManagedObjectStore adapter = registry.getStore(type);
                if (adapter != null) {
                    String[] names = adapter.getNames();
                    for (String name : names) {
                        descriptors.add(
                            ManagedObjectDescriptor.create(type, name));
                    }
                }
            }
        }
    }

    /**
     * Check menu permissions and reference names for existence.
     * Items that do not exist or permission failures cause an exception.
     *
     * @param aList - list of the Managed Object Descriptors
     * @throws ManagerException
     */
    protected static final void checkAccess(List<ManagedObjectDescriptor<?>>
        aList) throws ManagerException {
        // Checking stops at the first failing descriptor, and an empty list passes. Menu access is
        // checked before existence, so a denied menu is reported even for a missing object.
        for (ManagedObjectDescriptor<?> d : aList) {
            Class<? extends ManagedObject> cls = d.getManagedObjectClass();
            checkMenuAccess(cls);
            String refName = d.getManagedObjectReferenceName();
            // For Node classes the reference name is read as a numeric node id, which also checks
            // the project-specific menu.
            if (Node.class.isAssignableFrom(cls)) {
                checkNodeMenuAccess(refName);
            }
            ManagedObjectStore store = ManagedObjectRegistry.getInstance()
                .getStore(cls);
            // A missing store raises IllegalArgumentException rather than ManagerException.
            // execute catches both the same way.
            if (store == null) {
                throw new IllegalArgumentException("No adapter found for class: "
                    + cls.getName());
            }
            if (store.get(d.getManagedObjectReferenceName()) == null) {
                throw new ManagerException(ResourceBundleWrapper.LOGGING
                    .getString("GD_MANAGED_OBJECT_NOT_FOUND",
                        d.getDisplayString()));
            }
        }
    }

    /**
     * Return Set of Managed Object derived from Managed Object Descriptors.
     *
     * @param aList - list of the Managed Object Descriptors
     * @throws ManagerException
     */
    protected static final Set<ManagedObject>
        getManagedObjectSet(List<ManagedObjectDescriptor<?>> aList)
            throws ManagerException {
        // The descriptors pass through a LinkedHashSet first, so equal duplicates collapse and
        // each keeps its first position.
        return ManagedObjectRegistry.getInstance()
            .getObjects(new LinkedHashSet<ManagedObjectDescriptor<?>>(aList));
    }

    /**
     * Returns list of serialized descriptors from the list of ids.
     *
     * @param aType - the type of all objects in the list
     * @param aArray - list of ids
     */
    protected static final List<String>
        getManagedObjectDescriptorStringSelectedList(String aType, String[] aArray) {
        // Each value is classified in a fixed order: JSON, then menu descriptor, then serialized
        // managed object descriptor, and otherwise a bare reference name of aType. A bare name is
        // accepted only when none of the earlier forms match. Example: with aType naming a
        // registered class, value web1 becomes that class's serialized descriptor for web1.
        List<String> descriptors = new ArrayList<String>();
        if (aArray != null) {
            for (String value : aArray) {
                // One blank entry rejects the whole selection, not just that entry.
                if (StringUtils.isBlank(value)) {
                    throw new IllegalArgumentException("Empty selected!");
                }
                if (JsonUtil.looksLikeJsonString(value)) {
                    try {
                        JSONObject jsonObj = new JSONObject(value);
                        Collection<String> mdSet = getDescriptorIds(jsonObj);
                        descriptors.addAll(mdSet);
                    }
                    catch(RuntimeException e) {
                        throw new IllegalArgumentException(
                            "Invalid JSON format:" + e.getMessage());
                    }
                }
                else if (MenuDescriptor.isMenuDescriptor(value)) {
                    descriptors.add(value);
                }
                else if (ManagedObjectDescriptor.isValidSerializedString(value)) {
                    descriptors.add(value);
                }
                else {
                    // Bare names need a type to be resolved, so a blank type rejects them.
                    if (StringUtils.isBlank(aType)) {
                        throw new IllegalArgumentException("Unknown element type " + value);
                    }
                    String id = getDescriptorId(value, aType);
                    descriptors.add(id);
                }
            }
        }
        return descriptors;
    }

    /**
     * Reads four comma-separated fields. TOPMENU, MENU and SUBMENU parts become serialized menu
     * descriptors, while POLICYDATA parts are added as given. Example: TOPMENU a,b, empty MENU and
     * SUBMENU, and POLICYDATA x,y give menu a, menu b, x, y, in that order.
     */
    private final static Collection<String> getDescriptorIds(JSONObject json) {
        String topMenu = json.getString(AttributeName.TOPMENU.name());
        Collection<String> ids = new ArrayList<String>(getMenuDescriptorIds(topMenu));

        String menu = json.getString(AttributeName.MENU.name());
        ids.addAll(getMenuDescriptorIds(menu));
        String subMenu = json.getString(AttributeName.SUBMENU.name());
        ids.addAll(getMenuDescriptorIds(subMenu));
        String digestPolicies =
            json.getString(AttributeName.POLICYDATA.name());
        // POLICYDATA parts are not checked here. getManagedObjectDescriptorList later treats each
        // one as a menu descriptor or decodes it as a serialized descriptor.
        if (!StringUtils.isEmpty((CharSequence) digestPolicies)) {
            Collections.addAll(ids, digestPolicies.split(","));
        }
        return ids;
    }

    /**
     * An empty csv gives an empty list. split drops trailing empty parts, but a blank part between
     * two commas, as in a,,b, is wrapped as a MenuDescriptor too.
     */
    private final static Collection<String> getMenuDescriptorIds(String csv) {
        Collection<String> result = new ArrayList<String>();
        if (!StringUtils.isEmpty((CharSequence) csv)) {
            for(String menuIdStr : csv.split(",")) {
                MenuDescriptor md = new MenuDescriptor(menuIdStr);
                result.add(md.toSerializedString());
            }
        }
        return result;
    }

    private final static String getDescriptorId(String value, String type) {
        ManagedObjectRegistry registry = ManagedObjectRegistry.getInstance();
        // The type string is resolved through the registry. An unknown type throws, with the
        // offending value in the message.
        Class<?> cls = registry.findClass(type);
        if (cls == null) {
             throw new IllegalArgumentException("Unknown element type " + value);
        }
        ManagedObjectDescriptor<?> mod = ManagedObjectDescriptor
            .create((Class<? extends ManagedObject>)cls, value);
        return mod.toSerializedString();
    }

    /**
     * Populate the DropDown boxes on the pages.
     */
    private static final void populateDropdowns(GdmExportForm aForm) {
        // Rebuilds the agent list from all managed machine policies on every request.
        // ExportAction.createUiAgents fills the list passed in, which is then sorted by display
        // name.
        GdmManager manager = GdmManager.getInstance();
        ManagedMachinePolicy[] policies = manager.getManagedMachinePolicies();
        // Add agents with Agent Groups
        ArrayList<AgentGroupForm.Agent> agents = new ArrayList<AgentGroupForm.Agent>();
        ExportAction.createUiAgents(policies, agents);
        WebUtils.sortByProperty(agents, AgentGroupForm.Agent.class, "displayName", true);
        aForm.setAgents(agents);
    }

    /**
     * Populate the form.
     * @param aForm
     */
    private static final void populateForm(GdmExportForm aForm, ActionErrors aErrors) {
        boolean hasDB = !aForm.isDatabaseDisabled();
        // Only a clean pass resets the output choice: file when the database is disabled, database
        // otherwise. With errors, the user's choices are kept.
        if (aErrors.isEmpty()) {
            String[] selected = aForm.getSelected();
            aForm.setUseFile(!hasDB);
            aForm.setUseDatabase(hasDB);
            // The name is suggested only for database output. Example: one selected descriptor
            // with display name Orders gives Orders, and several selections give policies.
            if (hasDB && selected != null) {
                // initialize configuration name
                aForm.setName(getConfigurationName(selected, DEFAULT_FILE_NAME));
            }
        }
        // Password fields are cleared on every pass, errors or not, so they are never sent back to
        // the page.
        aForm.setPassword(null);
        aForm.setConfirmPassword(null);
        UserPreferencesManager prefMngr =
            UserPreferencesManager.getInstance();
        UserPreferences prefs =
            prefMngr.getUserPreferences("UserPreferences");
        // Agent and agent-required flag are taken from the stored user preferences on every pass,
        // replacing whatever agent the form held.
        aForm.setAgent(prefs.getDefaultAgent());
        aForm.setAgentRequired(prefs.isAgentRequired());
    }

    /**
     * Export
     * @param aSet - policies to be exported
     * @param aForm - form that defines export parameters
     * @param aResponse - HTTP response used when saving to file
     * @param aErrors - errors collection
     * @param aMessages - messages collection
     */
    private static final void export(Set<ManagedObject> aSet, GdmExportForm aForm,
        HttpServletResponse aResponse, ActionErrors aErrors,
        ActionMessages aMessages) {
        // Verify that one of the export options (DB or File) was selected
        boolean isFile = aForm.isUseFile();
        boolean isDB = aForm.isUseDatabase();
        // Choosing neither output adds an error, but the checks below still run so that all
        // problems are reported together.
        if (!isFile && !isDB) {
            aErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(
                "common.error.nothingSelected"));
        }
        // do not ignore case when password validation fails
        // even if no item was selected
        validatePassword(aForm, aErrors);

        ManagedObject[] objs = aSet.toArray(new ManagedObject[0]);

        String agent = aForm.getAgent();
        UserPreferences prefs =
            UserPreferencesManager.getInstance()
            .getUserPreferences("UserPreferences");
        // The agent is mandatory only when the user preferences say so.
        if (prefs.isAgentRequired() && StringUtils.isEmpty((CharSequence) agent)) {
            aErrors.add("agent", new ActionMessage("common.error.required"));
        }

        GdmManager mngr = GdmManager.getInstance();
        byte[] data = null;
        try {
            // Packaging runs even when errors were already added, and a ManagerException from it
            // is recorded as an error. The data is used only if the error list is still empty.
            data = mngr.packageObjectsFor(objs, agent, aForm.getPassword());
        }
        catch (ManagerException e) {
            WebUtils.addError(aErrors, e);
        }

        if (aErrors.isEmpty()) {
         // save to DB only if password and Managed Objects are correct
            if (isDB) {
                // A blank agent is stored as null rather than as a one-element array.
                String[] agents = StringUtils.isBlank(agent)
                    ? null : new String[]{agent};
                validateDatabase(aForm, aErrors);
                if (aErrors.isEmpty()) {
                 // store in the configuration database
                    DatabasePolicy cfgPolicy =
                        SystemManager.getConfigurationDatabasePolicy();
                    // Without a configuration database policy, nothing is stored and no success
                    // message is added.
                    if (cfgPolicy != null) {
                        try {
                            // Record type and stored policy names come from the packaged objects.
                            // The name is trimmed and the description is left null.
                            saveToDatabase(getPolicyType(objs),
                                aForm.getName().trim(), agents, null,
                                getPolicyNames(objs), data, cfgPolicy);
                            aMessages.add(ActionMessages.GLOBAL_MESSAGE,
                                new ActionMessage(
                                "gdmExport.exportToDbSuccessful"));
                        }
                        catch (DatabaseException e) {
                            WebUtils.addError(aErrors, e);
                        }
                    }
                }
            }

            // When both outputs are chosen, the file is written after the database step.
            if (isFile) {
             // save data to file when flag is true
                WebUtils.saveToFile(data, getFileName(objs), aResponse,
                    aErrors);
            }
        }
    }

    /**
     * Validates password.
     *
     * @param aForm - the form with password
     * @param aErrors - the errors collection
     */
    final static void validatePassword(GdmOutputForm aForm,
        ActionErrors aErrors) {
        String password =
            aForm.getPassword();
        String confirmPassword =
            aForm.getConfirmPassword();
        // At most one error is added per call, checked in order: missing password, then mismatch,
        // then strength as judged by PasswordValidator. The confirmation must match exactly.
        if (StringUtils.isEmpty((CharSequence) password)) {
            aErrors.add("password",
                new ActionMessage("common.error.required"));
        }
        else if (!password.equals(confirmPassword)) {
            aErrors.add("confirmPassword", new ActionMessage(
                "common.error.confirmPasswordWrong"));
        }
        else {
            try {
                PasswordValidator.validate(password.toCharArray());
            }
            catch (ValidationException e) {
                WebUtils.addError(aErrors, "password", e);
            }
        }
    }

    /**
     * Validates database name.
     *
     * @param aForm - the form with database name
     * @param aErrors - the errors collection
     */
    final static void validateDatabase(GdmOutputForm aForm,
        ActionErrors aErrors) {
        // A blank name is reported on the name field as required.
        if(StringUtils.isBlank(aForm.getName())) {
            aErrors.add("name", new ActionMessage("common.error.required"));
        }
    }

    /**
     * Save data to database.
     *
     * @throws DatabaseException
     */
    public static final void saveToDatabase(String aType, String aName,
        String[] aAgents, String aDesc, String[] aPolicyName,
        byte[] aData, DatabasePolicy aPolicy) throws DatabaseException {
        // Fills a ConfigurationRecord from the current domain, system name, appliance model,
        // system version and publisher, stamps it with the current time in milliseconds, and
        // inserts it with the default process state. aPolicy only supplies the reference name. A
        // new GdmDatabaseAdapter both performs the insert and is set as the record's processor.
        String domain = AccessSessionUtil.getCurrentDomainName();
        String system = SystemUtil.getSystemName();
        String app = ApplianceDetector.getApplianceModel().getName();
        ConfigurationRecord rec = new ConfigurationRecord();
        GdmDatabaseAdapter adapter = new GdmDatabaseAdapter();
        String user = WebUtils.getLoggedUsername();
        // A request without a logged-in user is published as System.
        if (StringUtils.isEmpty((CharSequence) user)) {
            user = "System";
        }
        rec.setProcessor(adapter);
        rec.setReferenceName(aPolicy.getReferenceName());
        rec.setName(aName);
        rec.setVersion(Version.SYSTEM_VERSION.getVersion());
        rec.setType(aType);
        rec.setDomain(domain);
        rec.setMachine(system);
        rec.setModel(app);
        rec.setPublisher(user);
        rec.setPolicies(aPolicyName);
        rec.setAgents(aAgents);
        rec.setDescription(aDesc);
        rec.setCreated(System.currentTimeMillis());
        rec.setData(aData);
        adapter.insert(rec, ProcessState.DEFAULT);
    }

    /**
     * Return the file name to use when returning the file.
     *
     * @param aArray - the exported objects
     */
    private static final String getFileName(ManagedObject[] aArray) {
        String fileName = null;
        // Only a single object gives its own name, with spaces turned to underscores, e.g. My
        // Policy gives My_Policy.fsg. Zero or several objects give policies.fsg.
        if (aArray.length == 1) {
            ManagedObject mo = aArray[0];
            fileName = mo.getDisplayName().replaceAll(" ", "_");
            // GlobalVariablesPolicy names go through WebUtils.getSuggestedFileName instead of
            // getting the plain .fsg suffix below.
            if (mo instanceof GlobalVariablesPolicy) {
                return WebUtils.getSuggestedFileName(fileName,
                    "fsg", fileName);
            }
        }
        if (fileName == null) {
            fileName = DEFAULT_FILE_NAME;
        }
        StringBuilder buf = new StringBuilder(fileName);
        buf.append(".fsg");
        return buf.toString();
    }

    /**
     * Return the default configuration name.
     * @param aSelected the selected policy IDs
     * @param aDefaultValue the name used when none can be derived
     */
    protected static final String getConfigurationName(String[] aSelected,
        String aDefaultValue) {
        String name = null;
        NamespaceManager nm = NamespaceManager.getInstance();
        // A name is derived only for exactly one non-blank entry; anything else gives
        // aDefaultValue.
        if (aSelected.length == 1 && !StringUtils.isBlank(aSelected[0])) {
            String selected = aSelected[0];
            String refName;
         // selectedArray contains String that represent ManagedObjectDescriptor
            if (ManagedObjectDescriptor.isValidSerializedString(selected)) {
                ManagedObjectDescriptor<?> mod = ManagedObjectDescriptor
                    .fromSerializedString(selected);
                refName = mod.getManagedObjectReferenceName();
                name = refName;
                String s = mod.getManagedObjectDisplayName();
                // A non-blank display name wins over the reference name. Global variables names
                // then pass through getSuggestedFileName.
                if (!StringUtils.isBlank(s)) {
                    name = s;
                }
                if (isGlobalVariables(mod)) {
                    name = WebUtils.getSuggestedFileName(name,
                        "fsg",
                        name);
                }
            }
         // selected attribute contains policy name
            else {
                // A plain string serves as both the name and the reference name.
                name = refName = selected;
            }
            // isNumber already guards the parse, so the catch below only covers a failure inside
            // getNodeById.
            if (isNumber(refName)) {
             // selectedArray contains NodeIdentifiers
                try {
                    Node node =
                        nm.getNodeById(new Integer(refName), false);
                    if (node instanceof FSProjectNode) {
                        name = node.getDisplayName();
                        name = name.replaceAll(" ", "_");
                    }
                }
                catch (NumberFormatException e) {
                    // ignore
                }
            }
        }
        if (name == null) {
            name = aDefaultValue;
        }
        return name;
    }

    public static boolean isGlobalVariables(
        ManagedObjectDescriptor<?> aDescriptor) {
        Class<?> policyClass = aDescriptor.getManagedObjectClass();
        // The class is compared exactly, so subclasses of GlobalVariablesPolicy do not match.
        return policyClass == GlobalVariablesPolicy.class;
    }


    private static boolean isNumber(String aValue) {
        // Accepts what Integer.parseInt accepts, including a sign. Null, blank or out-of-range
        // text such as 2147483648 gives false.
        try {
            Integer.parseInt(aValue);
            return true;

        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns the Type of the selected objects.
     *
     * @param aArray - array of selected object
     */
    protected static final String getPolicyType(ManagedObject[] aArray) {
        // Only the first object decides the type, so a mixed selection takes the type of whichever
        // object comes first. Example: a REST project node gives rest, an unlisted project node
        // type gives xml, a network policy gives network, and anything else gives fsg.
        ManagedObject mo = aArray[0];
        String type = "fsg";
        if (mo instanceof FSProjectNode) {
            NodeType nodeType = ((Node)mo).getType();
            switch (nodeType) {
            case FS_WEB_SERVICE_PROJECT_NODE:
                type = "sts";
                break;
            case FS_WSDL_PROJECT_NODE:
                type = "wsdl";
                break;
            case FS_PROJECT_NODE:
                type = "xml";
                break;
            case JSON_PROJECT_NODE:
                type = "json";
                break;
            case HTML_PROJECT_NODE:
                type = "html";
                break;
            case REST_PROJECT_NODE:
                type = "rest";
                break;
            case FS_STS_PROJECT_NODE:
                type = "sts";
                break;
            case OAUTH_PROJECT_NODE:
                type = "oauth";
                break;
            case OPENAPI_PROJECT_NODE:
                type = "openapi";
                break;
            default:
                type = "xml";
                break;
            }
        }
        else if (mo instanceof AbstractNetworkPolicy) {
            type = "network";
        }
        return type;
    }

    /**
     * Returns the names of the selected object.
     *
     * @param aArray - array of selected objects
     */
    protected static final String[] getPolicyNames(ManagedObject[] aArray) {
        // Display names are returned in array order, one per object.
        List<String> names = new ArrayList<String>();
        for (ManagedObject mo : aArray) {
            names.add(mo.getDisplayName());
        }
        return names.toArray(new String[0]);
    }

    /**
     * Check access to the menu of the given managed object class.
     *
     * @param aTypeCls     the managed object class
     * @exception ManagerException if access is denied
     */
    private static final void checkMenuAccess(Class<? extends ManagedObject> aTypeCls)
        throws ManagerException {
        MenuManager mgr = MenuManager.getInstance();
        // A class without a menu id passes unchecked. Otherwise AccessManager decides for that
        // menu.
        MenuId menuId = mgr.getMenuId(aTypeCls);
        if(menuId!=null){
            Menu menu = mgr.getMenu(menuId);
            AccessManager.getInstance().checkMenuAccess(menu);
        }
    }

    private static final void checkNodeMenuAccess(String aIdentifier)
        throws ManagerException {
        NamespaceManager nm = NamespaceManager.getInstance();
        // The identifier is parsed as an integer node id, so non-numeric text throws
        // NumberFormatException. Only project nodes get the menu check; other nodes and a null
        // lookup result pass.
        Integer identifier = new Integer(aIdentifier);
        Node node = nm.getNodeById(identifier, false);
        if (node instanceof FSProjectNode) {
            checkNodeMenuAccess(node);
        }
    }

    private static final void checkNodeMenuAccess(Node aNode)
        throws ManagerException {
        // The web service and WSDL tests come before the general project-type test, so those node
        // types get their own menus even if isProjectType also accepts them. Node types matching
        // no branch leave menu null and pass unchecked.
        NodeType nodeType = aNode.getType();
        Menu menu = null;
        MenuManager manager = MenuManager.getInstance();
        if (nodeType == NodeType.FS_WEB_SERVICE_PROJECT_NODE) {
            menu = ((FSWebServiceProjectNode)aNode).getWebServiceType()
                .getAccessMenu();
        }
        else if (nodeType == NodeType.FS_WSDL_PROJECT_NODE) {
            menu = manager.getMenu(MenuId.WSDL_POLICIES);
        }
        else if (NamespaceManager.isProjectType(nodeType)){
            menu = manager.getMenu(MenuId.XML_POLICIES);
        }
        else if (nodeType == NodeType.FS_STS_PROJECT_NODE) {
            menu = manager.getMenu(MenuId.STS_XML_POLICIES);
        }
        else if (nodeType == NodeType.OAUTH_PROJECT_NODE) {
            menu = manager.getMenu(MenuId.OAUTH_POLICIES);
        }
        else if (nodeType == NodeType.OPENAPI_PROJECT_NODE) {
            menu = manager.getMenu(MenuId.OPEN_API_POLICIES);
        }

        if (menu != null) {
            AccessManager.getInstance().checkMenuAccess(menu);
        }
    }
}
